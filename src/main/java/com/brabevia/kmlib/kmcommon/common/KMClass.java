/*
 * Static reflection helpers plus lookups of the calling code's location. getField and getMethod
 * search the given class and then each superclass in turn, making the member accessible. The
 * getField* readers build on getField and return a caller-supplied default when no class can be
 * found or the read fails. invokeMethod runs a looked-up method, logging and returning null on
 * failure. The last group reads the caller's file, class, method or line from the stack trace of a
 * freshly created exception.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 对 Java 的类操作进行了一些封装
 */
public abstract class KMClass {

    public static final KMLog Log = KMLog.getLog("KMClass");


    public KMClass() {
    }

    /**
     * 取扩展名部分并去掉开头的分隔符，比如 com.example.app 返回 app
     *
     * @param className 类名
     * @return 去掉开头分隔符的扩展名；没有扩展名时返回原字符串
     */
    public static String getSimpleName(String className) {
        // Null and empty names come back as they are.
        if (TextUtils.isEmpty(className)) {
            return className;
        }
        // When getExtName gives nothing, the whole name is returned unchanged.
        String ext = KMFile.getExtName(className);
        if (!TextUtils.isEmpty(ext)) {
            className = ext.substring(1);
        }
        return className;
    }

    /**
     * 对类的简单名再按 getSimpleName(String) 处理
     *
     * @param cls Class
     * @return 处理后的类名，cls 为 null 时返回 null
     */
    public static String getSimpleName(Class<?> cls) {
        return cls == null ? null : getSimpleName(cls.getSimpleName());
    }

    /**
     * Declared fields include private ones. The search climbs superclasses until it runs past the
     * top of the hierarchy, where cls becomes null and null is returned.
     */
    public static Field getField(Class<?> cls, String fieldName) {
        if (cls == null) {
            return null;
        }
        try {
            Field field = cls.getDeclaredField(fieldName);
            // Made accessible so private fields can be read by the getField* methods.
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            return getField(cls.getSuperclass(), fieldName);
        }
    }

    public static int getFieldInt(Object obj, String name) {
        return getFieldInt(null, obj, name, 0);
    }

    public static int getFieldInt(Object obj, String name, int def) {
        return getFieldInt(null, obj, name, def);
    }

    public static int getFieldInt(Class<?> cls, Object obj, String name) {
        return getFieldInt(cls, obj, name, 0);
    }

    public static int getFieldInt(Class<?> cls, Object obj, String name, int def) {
        // A null cls is taken from obj; to read a static field, pass cls with a null obj.
        if (obj != null && cls == null) {
            cls = obj.getClass();
        }
        // With both cls and obj null there is nothing to search, so def is returned.
        if (cls == null) {
            return def;
        }
        Field field = getField(cls, name);
        if (field != null) {
            try {
                // Any failure returns def, e.g. a long or String field read through getInt, or a
                // null obj for an instance field.
                return field.getInt(obj);
            } catch (Throwable e) {
                return def;
            }
        }


        return def;
    }

    public static boolean getFieldBoolean(Object obj, String name) {
        return getFieldBoolean(null, obj, name, false);
    }

    public static boolean getFieldBoolean(Object obj, String name, boolean def) {
        return getFieldBoolean(null, obj, name, def);
    }

    public static boolean getFieldBoolean(Class<?> cls, Object obj, String name) {
        return getFieldBoolean(cls, obj, name, false);
    }

    public static boolean getFieldBoolean(Class<?> cls, Object obj, String name, boolean def) {
        if (obj != null && cls == null) {
            cls = obj.getClass();
        }
        if (cls == null) {
            return def;
        }
        Field field = getField(cls, name);
        if (field != null) {
            try {
                // Same rules as getFieldInt; only boolean fields read without falling back to def.
                return field.getBoolean(obj);
            } catch (Throwable e) {
                return def;
            }
        }


        return def;
    }

    public static float getFieldFloat(Object obj, String name) {
        return getFieldFloat(null, obj, name, 0.0F);
    }

    public static float getFieldFloat(Object obj, String name, float def) {
        return getFieldFloat(null, obj, name, def);
    }

    public static float getFieldFloat(Class<?> cls, Object obj, String name) {
        return getFieldFloat(cls, obj, name, 0.0F);
    }

    public static float getFieldFloat(Class<?> cls, Object obj, String name, float def) {
        if (obj != null && cls == null) {
            cls = obj.getClass();
        }
        if (cls == null) {
            return def;
        }
        Field field = getField(cls, name);
        if (field != null) {
            try {
                // getFloat also widens narrower numeric fields such as int, while a double field
                // falls back to def.
                return field.getFloat(obj);
            } catch (Throwable e) {
                return def;
            }
        }


        return def;
    }

    public static Object getFieldObject(Object obj, String name) {
        return getFieldObject(null, obj, name, null);
    }

    public static Object getFieldObject(Object obj, String name, Object def) {
        return getFieldObject(null, obj, name, def);
    }

    public static Object getFieldObject(Class<?> cls, Object obj, String name) {
        return getFieldObject(cls, obj, name, null);
    }

    public static Object getFieldObject(Class<?> clazz, Object obj, String name, Object def) {
        if (obj != null && clazz == null) {
            clazz = obj.getClass();
        }
        if (clazz == null) {
            return def;
        }
        Field field = getField(clazz, name);
        if (field != null) {
            try {
                // Primitive values come back boxed; a field that holds null returns null, not def.
                return field.get(obj);
            } catch (Throwable e) {
                return def;
            }
        }


        return def;
    }

    /**
     * Parameter types must match the declaration exactly; on NoSuchMethodException the search
     * moves to the superclass and ends with null past the top.
     */
    public static Method getMethod(Class<?> cls, String methodName, Class... params) {
        if (cls == null) {
            return null;
        }
        try {
            Method method = cls.getDeclaredMethod(methodName, params);
            if (method != null) {
                method.setAccessible(true);
                return method;
            }
        } catch (Exception e) {
        }
        return getMethod(cls.getSuperclass(), methodName, params);
    }

    /**
     * Null is returned both for a void method and on failure, so null alone does not signal an
     * error; an exception thrown by the method itself arrives as InvocationTargetException.
     */
    public static Object invokeMethod(Method method, Object obj, Object... params) {
        if (method == null) {
            return null;
        } else {
            try {
                return method.invoke(obj, params);
            } catch (IllegalArgumentException e) {
                Log.e("KMClass.invokeMethod(%s, %s, ..) failed for IllegalArgumentException %s", method.getName(), obj, e.toString());
            } catch (IllegalAccessException e) {
                Log.e("KMClass.invokeMethod(%s, %s, ..) failed for IllegalAccessException %s", method.getName(), obj, e.toString());
            } catch (InvocationTargetException e) {
                Log.e("KMClass.invokeMethod(%s, %s, ..) failed for InvocationTargetException %s", method.getName(), obj, e.toString());
            }

            return null;
        }
    }

    public static String getFileLineMethod() {
        // Frame 0 is this method, so frame 1 is its caller; e.g. a call inside Foo.bar gives
        // "[Foo.java | 42 | bar]".
        StackTraceElement ste = (new Exception()).getStackTrace()[1];
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(ste.getFileName());
        sb.append(" | ");
        sb.append(ste.getLineNumber());
        sb.append(" | ");
        sb.append(ste.getMethodName());
        sb.append("]");
        return sb.toString();
    }

    public static String getClassLineMethod() {
        // Same frame as getFileLineMethod, but with the fully qualified class name in place of the
        // file name.
        StackTraceElement ste = (new Exception()).getStackTrace()[1];
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(ste.getClassName());
        sb.append(" | ");
        sb.append(ste.getLineNumber());
        sb.append(" | ");
        sb.append(ste.getMethodName());
        sb.append("]");
        return sb.toString();
    }

    public static String clazz() {
        return (new Exception()).getStackTrace()[1].getClassName();
    }

    public static String clazzName() {
        String name = (new Exception()).getStackTrace()[1].getClassName();
        // lastIndexOf returns -1 for a name without dots, so the whole name is kept; a nested
        // class keeps its $ part, e.g. "a.b.Outer$Inner" gives "Outer$Inner".
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public static String file() {
        return (new Exception()).getStackTrace()[1].getFileName();
    }

    public static String func() {
        return (new Exception()).getStackTrace()[1].getMethodName();
    }

    public static int line() {
        return (new Exception()).getStackTrace()[1].getLineNumber();
    }
}
