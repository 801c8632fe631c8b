// Stand-in for Bamboo's API.
package com.atlassian.bamboo.util;

public class Narrow {
    public static <T> T downTo(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static <T> T reinterpret(Object object, Class<T> type) {
        return downTo(object, type);
    }
}
