/*
 * Declares a runtime-retained, field-only annotation whose members carry a column name, a primary
 * flag, an autoincrement flag and a default value for reflection to read.
 */
package com.telmerex.globalLibrary.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 本注解用于标注数据库表根据JavaModel实例化和反射逻辑所使用的一些字段属性。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface Column {

    String name() default "";

    boolean primary() default false;

    /**
     * 此字段是否自增长，默认false.
     */
    boolean autoincrement() default false;

    /**
     * 获取一个默认值， 默认值为 String defaultValue = "null";
     */
    String defaultValue() default "null";
}
