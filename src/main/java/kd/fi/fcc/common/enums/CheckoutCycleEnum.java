/*
 * Checkout cycle codes; MONTH_END carries the stored value "monthend", read through getValue.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账周期
 */
public enum CheckoutCycleEnum {
    MONTH_END("monthend");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
