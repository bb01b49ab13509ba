/*
 * Five status texts a service answer may carry; each constant's getType returns its own name, so
 * WARN gives "WARN".
 */
package kd.fi.fcc.common.enums;

/**
 * 集成服务执行状态：服务返回的 status
 */
public enum FccExecuteStatusEnum {
    PASS("PASS"),
    WARN("WARN"),
    NOT_START("NOT_START"),
    DOING("DOING"),
    ERROR("ERROR");

    private final String type;

    FccExecuteStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
