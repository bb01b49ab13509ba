/*
 * Maps task states to one-letter codes A to E; NOT_START is "A" and FAILED is "E".
 */
package kd.fi.fcc.common.enums;

/**
 * 任务状态：ftaskstatus 列的代码
 */
public enum TaskStatusEnum {
    NOT_START("A"),
    DOING("B"),
    DONE("C"),
    WARN("D"),
    FAILED("E");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
