/*
 * Runtime-retained annotation that links a field or method to an XML element name, a type string
 * for the value's encoding, and a default value.
 */
package app.zennovan;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于类中的字段和对应的XML节点的标签
 */


@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface XmlField {
    String name();

    String type() default "String";

    // 默认值
    String def() default "";
}
