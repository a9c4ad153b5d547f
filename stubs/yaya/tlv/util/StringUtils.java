/*
 * Stand-in for the voice SDK's StringUtils.
 */
package yaya.tlv.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
