/*
 * Stand-in for the host platform's OrmLocaleValue: a multilingual text, here of one language.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private final String localeValue;

    public OrmLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
