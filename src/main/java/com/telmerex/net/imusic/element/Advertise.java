package com.telmerex.net.imusic.element;

public class Advertise {

    /**
     * resType is a primitive int, so when unset it reads 0, the link type; entry is boxed and can
     * be null.
     */
    public Long resId;
    public String resName;
    public String resPic;
    
    /**
     *   #资源类型定义：
     * 0：链接
        1：专辑（专辑列表页）
        2：歌曲（列表页）
        3：酷彩（列表页）
     */
    public int resType;
    public String resDesc;
    public String param;
    /*
     * 在有链接时 链接的路径
     */
    public String href;

    /*
     * 入口， 0  新闻入口 、1  音乐入口
     */
    public Integer entry;
}
