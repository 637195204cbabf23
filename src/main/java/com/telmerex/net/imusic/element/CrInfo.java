/*
 * Holds colour ring details as public fields. crList is itself a list of CrInfo, so instances can
 * nest into a tree of any depth, and every field can be null.
 */
package com.telmerex.net.imusic.element;

import java.util.List;

/**
 * 彩铃信息
 */
public class CrInfo {
    public String price;
    public String validity;
    public String desc;
    public String pic;
    public Integer type;
    public Integer ringId;
    public Short rowCount;
    public Boolean isDefault;
    public List<CrInfo> crList;
    public String name;
    public String singger;

}
