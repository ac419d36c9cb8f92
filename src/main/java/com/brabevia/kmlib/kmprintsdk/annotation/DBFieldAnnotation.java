/*
 * Runtime-retained annotation for fields and methods with the same four members as
 * LabelAnnotation; FieldValue reads only LabelAnnotation, so it ignores this one.
 */
package com.brabevia.kmlib.kmprintsdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBFieldAnnotation {
    //参数的名字
    String name();

    //参数的备用名字
    String name2() default "";

    //参数的类型
    String type() default "String";

    //参数的默认值,默认参数不存储
    String def() default "";

}
