/*
 * Holds a resource id, type, name and message as public fields, with no behaviour.
 */
package com.telmerex.net.imusic.element;

public class CommendInfo {

    public Long resId;
    public Integer resType;
    public String resName;
    public String message;
}
