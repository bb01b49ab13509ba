/*
 * Stand-in for the host platform's AbstractTask: a scheduler job, with the running task's id, the
 * progress and custom data it feeds back, and its stop flag.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public String taskId;
    public final List<Map<String, Object>> progress = new ArrayList<>();
    public Map<String, Object> customData;
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        Map<String, Object> step = new HashMap<>();
        step.put("percent", percent);
        step.put("desc", desc);
        progress.add(step);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
