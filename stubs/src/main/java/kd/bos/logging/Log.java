/*
 * Stand-in for the host platform's Log: writes to standard error; error fills each {} with the
 * next argument and adds the stack trace of a last Throwable argument.
 */
package kd.bos.logging;

import org.apache.commons.lang.exception.ExceptionUtils;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " - " + message);
    }

    public void error(String pattern, Object... args) {
        StringBuilder message = new StringBuilder();
        int from = 0;
        int used = 0;
        for (int at; used < args.length && (at = pattern.indexOf("{}", from)) >= 0; used++) {
            message.append(pattern, from, at).append(args[used]);
            from = at + 2;
        }
        message.append(pattern.substring(from));
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            message.append(System.lineSeparator()).append(ExceptionUtils.getFullStackTrace((Throwable) args[args.length - 1]));
        }
        System.err.println("ERROR " + name + " - " + message);
    }
}
