/*
 * Two task kinds, a task set and a manual task, stored as "taskset" and "manual".
 */
package kd.fi.fcc.common.enums;

/**
 * 任务类型
 */
public enum TaskTypeEnum {
    TASK_SET("taskset"),
    MANUAL_TASKS("manual");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
