/*
 * Reads resource ids by reflection from the nested classes of the class named by the app package
 * plus ".c". It picks the nested class whose name after '$' equals className and reads one static
 * field from it. getIdByName returns an int field, or 0 on any lookup failure. getIdsByName
 * returns an int array field, or null. The caught exceptions are printed and not rethrown.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

import android.content.Context;

public class MResource {

    public static int getIdByName(Context context, String className, String name) {
        int id = 0;
        String packageName = context.getPackageName();
        Class r = null;
        try {
            // getClasses returns only public member classes, whose binary names look like
            // "pkg.c$name", so index 1 of the split is the nested class name.
            Class[] classes = Class.forName(packageName + ".c").getClasses();
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    r = classes[i];
                    break;
                }
            }
            if (r != null) {
                // The field is static, so the object passed to getInt is ignored.
                id = r.getField(name).getInt(r);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static int[] getIdsByName(Context context, String className, String name) {
        int[] ids = null;
        String packageName = context.getPackageName();
        Class r = null;
        try {
            Class[] classes = Class.forName(packageName + ".c").getClasses();
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    r = classes[i];
                    break;
                }
            }
            // A missing class or a null or non-array field leaves ids null.
            if (r != null && r.getField(name).get(r) != null && r.getField(name).get(r).getClass().isArray()) {
                ids = (int[]) r.getField(name).get(r);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return ids;
    }
}
