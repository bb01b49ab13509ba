/*
 * Stand-in for the host platform's StringUtils: hands on to commons-lang.
 */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
