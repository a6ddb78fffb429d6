/*
 * Casts obj to type, returning null instead of throwing when obj is not an instance.
 */
package sk.beltaro.common;

public class Cast {
    public static <T> T as(Class<T> type, Object obj) {
        return type.isInstance(obj) ? type.cast(obj) : null;
    }
}
