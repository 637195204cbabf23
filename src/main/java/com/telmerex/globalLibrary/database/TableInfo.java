/*
 * Entity for the exist_table_info table, holding each managed table's name and its recorded
 * version.
 */
package com.telmerex.globalLibrary.database;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

/**
 * 表状态映射实体
 */
@Table(name = "exist_table_info")
public class TableInfo {
    @Column(name = "table_name")
    public String name;
    @Column(name = "table_version")
    public int version;
}
