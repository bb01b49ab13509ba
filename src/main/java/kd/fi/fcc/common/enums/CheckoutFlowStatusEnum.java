/*
 * Flow status codes with a single lower-case constant, release, whose getType returns "release".
 */
package kd.fi.fcc.common.enums;

/**
 * 台账流程状态
 */
public enum CheckoutFlowStatusEnum {
    release("release");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
