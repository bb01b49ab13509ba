/*
 * Stand-in for the host platform's ExecutorService: only the task store's setStop, reached through
 * the same chain of calls, recording the ids of the stopped tasks in STOPPED.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExecutorService {
    public static final List<String> STOPPED = Collections.synchronizedList(new ArrayList<>());
    private static final ExecutorService INSTANCE = new ExecutorService();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ExecutorService getObjectFactory() {
        return this;
    }

    public ExecutorService getTaskDao() {
        return this;
    }

    public void setStop(String taskId) {
        STOPPED.add(taskId);
    }
}
