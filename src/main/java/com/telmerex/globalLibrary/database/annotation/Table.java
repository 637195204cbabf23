package com.telmerex.globalLibrary.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 本注解用于标注Java属性与数据库字段对应过程中数据库表的一些属性。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface Table {

    /**
     * 数据库表名
     */
    String name() default "";

    /**
     * 表版本号，默认为 1
     */
    int version() default 1;

}
