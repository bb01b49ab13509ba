/*
 * Stand-in for a sibling app's ThrowableHelper: the full stack trace as text.
 */
package kd.fi.iep.util;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ThrowableHelper {

    public static String toString(Throwable e) {
        return ExceptionUtils.getFullStackTrace(e);
    }
}
