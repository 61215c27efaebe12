/*
 * Reads a field of an object by reflection, private ones included, and returns null when the field
 * is missing or unreadable, logging the error instead of throwing.
 */
package com.yy.mobile.perf.executor;

import android.util.Log;

import java.lang.reflect.Field;

public final class ReflectionHelper {
    
    public static Object getFieldValue(Object object, String fieldName) {
        Object result = null;
        Class<?> aClass = object.getClass();
        try {
            // getDeclaredField searches only the object's own runtime class, so a field declared
            // in a superclass ends in NoSuchFieldException and a null result.
            Field field = aClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(object);
        } catch (NoSuchFieldException e) {
            Log.e("ReflectionHelper", "Empty Catch on getFieldValue", e);
        } catch (Exception e) {
            Log.e("ReflectionHelper", "Empty Catch on getFieldValue", e);
        }

        return result;
    }
}
