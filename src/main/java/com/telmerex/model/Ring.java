/*
 * Table row for a ringtone entry, either a local file or an online item, stored through its
 * @Column fields with an autoincrement id.
 */
package com.telmerex.model;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

@Table
public class Ring {
    /** 文件名称 */
    @Column
    public String musicName;
    /** 本地音乐的路径  */
    @Column
    public String path;
    /** 文件的本地音乐为文件修改日期，在线的为演唱者 */
    @Column
    public String songerName;
    @Column
    public long resID;
    /** 0：在线的 1：本地的 */
    @Column
    public int type;
    @Column(autoincrement = true)
    public int id;
    /**
     * Prints every column field.
     */
    @Override
    public String toString() {
        return "Ring [musicName=" + musicName + ", path=" + path + ", songerName=" + songerName + ", resID=" +
                resID + ", type=" + type + ", id=" + id + "]";
    }
}
