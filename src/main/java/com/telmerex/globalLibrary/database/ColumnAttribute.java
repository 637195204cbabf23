/*
 * Turns one @Column field into the column description used to build table SQL: name, SQLite type
 * and size, key and autoincrement flags, and default value. The constructor tests the field's Java
 * type against floating, integer-like and string groups in that order, and leaves every value
 * unset when no annotation is given.
 */
package com.telmerex.globalLibrary.database;

import com.telmerex.globalLibrary.database.annotation.Column;

import java.lang.reflect.Field;
import java.util.Date;

public class ColumnAttribute {
    /**
     * 在类中的字段反射对象
     */
    public Field field;
    /**
     * 字段对应Table列的名称
     */
    public String name;
    /**
     * 字段的在Table列的长度
     */
    public int length;
    /**
     * 字段在Table列中对应的类型
     */
    public String type;
    /**
     * 字段在table中是否标识列
     */
    public boolean primary;

    /**
     * 字段在table中是否自增长
     */
    public boolean autoincrement;
    /**
     * 字段在table中的默认值
     */
    public String defaultValue;

    public ColumnAttribute(Field field, Column columnAno) {
        this.field = field;
        this.field.setAccessible(true);
        if (columnAno != null) {
            name = columnAno.name();
            // A blank annotation name falls back to the field name, so a field age with
            // @Column(name = "") becomes column age.
            if (name.trim().length() <= 0) {
                name = field.getName();
            }
            field.setAccessible(true);
            Class<?> type = field.getType();

            if (isSQLFloat(type) > 0) {
                this.type = "REAL";
                this.length = 0;
            } else {
                // The helper returns a byte size (boolean 1, int 4, long and both Date classes 8)
                // kept as length; a type in no group leaves type null and length 0.
                int sqlLenght = isSQLInteger(type);
                if (sqlLenght > 0) {
                    this.type = "INTEGER";
                    this.length = sqlLenght;
                } else if (isSQLString(type) > 0) {
                    this.type = "TEXT";
                    this.length = 0;
                }
            }
            this.primary = columnAno.primary();
            this.autoincrement = columnAno.autoincrement();

            // Only INTEGER columns get a length above zero, so an int field named id or _id is
            // forced to primary and autoincrement whatever the annotation says.
            if (("id".equalsIgnoreCase(name) || "_id".equalsIgnoreCase(name)) && this.length > 0) {
                primary = true;
                autoincrement = true;
            }
            defaultValue = columnAno.defaultValue();
            // The literal text null in the annotation means no default, which keeps the default
            // clause out of the CREATE statement.
            if(defaultValue.equals("null")){
                defaultValue=null;
            }
        }
    }

    private int isSQLFloat(Class<?> type) {
        if (Double.class.equals(type) || double.class.equals(type) || Float.class.equals(type) || float.class.equals(type)) {
            return 1;
        }
        return 0;
    }

    private int isSQLInteger(Class<?> type) {
        int result = 0;
        if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            result = 1;
        } else if (Integer.class.equals(type) || int.class.equals(type)) {
            result = 4;
        } else if (Long.class.equals(type) || long.class.equals(type)) {
            result = 8;
        } else if (Date.class.equals(type) || java.sql.Date.class.equals(type)) {
            result = 8;
        }

        return result;
    }

    private int isSQLString(Class<?> type) {
        if (String.class.equals(type) || char.class.equals(type)) {
            return 1;
        }
        return 0;
    }
}
