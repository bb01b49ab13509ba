/*
 * Asynchronous-service status codes; SEND stores "send", which marks log entry rows.
 */
package kd.fi.fcc.common.enums;

/**
 * 异步服务状态
 */
public enum AsynchronousStatusEnum {
    SEND("send");

    private final String type;

    AsynchronousStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
