/*
 * Plan status codes RELEASE and PARTRELEASE, each exposing its lower-case stored text through
 * getType.
 */
package kd.fi.fcc.common.enums;

/**
 * 台账计划状态
 */
public enum CheckoutPlanStatusEnum {
    RELEASE("release"),
    PARTRELEASE("partrelease");

    private final String type;

    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
