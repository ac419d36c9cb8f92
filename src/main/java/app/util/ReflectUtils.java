/*
 * Reflection helpers that look up fields and methods declared in a class or any of its
 * superclasses, make them accessible, and read field values with a fallback default. The getters
 * take the class from the target when none is given, then resolve the field through findField.
 */
package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ReflectUtils {
    static {
        // 注册本类使用的Logger
        Logger.getLogger("KMClass");
    }

    /**
     * getDeclaredField sees only the class's own fields, so a miss recurses into the superclass
     * until the chain ends at null, which is then returned.
     */
    public static Field findField(Class<?> clazz, String fieldName) {
        if (null == clazz) return null;
        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            field = findField(clazz.getSuperclass(), fieldName);
        }
        return field;
    }

    public static boolean getBooleanField(Class<?> clazz, Object target, String fieldName, boolean defaultValue) {
        boolean result = defaultValue;
        Field field;
        // A non-null clazz with a null target reads a static field. Any failure of getBoolean,
        // such as a field not of type boolean, yields defaultValue.
        if (null != target && null == clazz) {
            clazz = target.getClass();
        }
        if (null != clazz) {
            field = findField(clazz, fieldName);
            if (null != field) {
                try {
                    result = field.getBoolean(target);
                } catch (Throwable t) {
                    result = defaultValue;
                }
            }
        }
        return result;
    }

    public static boolean getBooleanField(Object target, String fieldName) {
        return getBooleanField(null, target, fieldName, false);
    }

    public static Object getField(Class<?> clazz, Object target, String fieldName, Object defaultValue) {
        Object result = defaultValue;
        Field field;
        if (null != target && null == clazz) {
            clazz = target.getClass();
        }
        if (null != clazz) {
            field = findField(clazz, fieldName);
            if (null != field) {
                try {
                    result = field.get(target);
                } catch (Throwable t) {
                    result = defaultValue;
                }
            }
        }
        return result;
    }

    public static Object getField(Object target, String fieldName) {
        return getField(null, target, fieldName, null);
    }

    /**
     * parameterTypes must match the declaration exactly. Any exception from the lookup sends the
     * search to the superclass, and the search ends with null.
     */
    @SuppressWarnings("rawtypes")
    public static Method findMethod(Class<?> clazz, String name, Class... parameterTypes) {
        if (null == clazz) return null;
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            if (null != method) {
                method.setAccessible(true);
                return method;
            }
        } catch (Exception e) {
            // 未找到时到父类中查找
        }
        return findMethod(clazz.getSuperclass(), name, parameterTypes);
    }
}
