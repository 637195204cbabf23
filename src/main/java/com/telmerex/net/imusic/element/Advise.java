package com.telmerex.net.imusic.element;

/**
 * Plain holder; flag is a boxed Integer whose values are not defined here.
 */
public class Advise {
    public Integer id;
    public String time;
    public String content;
    public Integer flag;
}
