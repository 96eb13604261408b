/*
 * Joins the elements of an array or collection into one string with a separator, which is a comma
 * by default. Every overload ends in the Collection and String version, which calls toString on
 * each element. For example, ["a","b","c"] with ';' gives "a;b;c".
 */
package com.lornetor.ifa.mirror;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtils {
    public static String join(String[] array) {
        return join( array, ',' );
    }

    public static String join(String[] array, char c) {
        List<String> al = Arrays.asList(array);
        return join(al, String.valueOf(c));
    }

    public static String join(String[] array, String c) {
        List<String> al = Arrays.asList(array);
        return join(al, c);
    }

    public static String join(Collection<?> objects) {
        return join( objects, ',' );
    }

    public static String join(Collection<?> objects, char c) {
        return join(objects, String.valueOf(c));
    }

    public static String join(Collection<?> objects, String c) {
        // A null collection gives an empty string, and so does an empty one.
        if (objects == null) return "";

        // The flag puts the separator only between elements, never before the first one or after
        // the last.
        boolean start = true;
        StringBuffer sb = new StringBuffer();
        for(Object o : objects) {
            if (!start) {
                sb.append(c);
            } else {
                start = false;
            }

            sb.append(o.toString());
        }
        return sb.toString();
    }
}
