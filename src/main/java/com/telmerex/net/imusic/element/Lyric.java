package com.telmerex.net.imusic.element;

/**
 *  歌词
 * 
 */
public class Lyric {

    /**
     * Plain holder with no JSON methods; all three fields start null.
     */
    public String song; //歌名
    public String singer; //歌手
    public String lyric;  //歌词
}
