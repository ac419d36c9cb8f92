/*
 * Declares a marker annotation with no members that is kept at runtime and allowed only on fields,
 * so reflection can detect the fields that carry it.
 */
package com.brabevia.kmeditor.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NodePID {
}
