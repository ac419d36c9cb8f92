/*
 * Retained at runtime so XmlBinder can read it by reflection from public fields. Besides name,
 * type and def, it has name2, an alias that setFieldValue also accepts as a key.
 */
package app.zennovan;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//用于类中的字段和对应的XML节点的标签，可带别名
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface XmlFieldAlias {
    String name();   //字段名称

    String name2() default "";   //字段别名

    String type() default "String";   //字段类型

    // 默认值
    String def() default "";
}
