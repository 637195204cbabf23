package com.telmerex.net.imusic.element;

/**
 *  <pre>
 *  
 *  评价信息
 *  
 *  <b>应用场景</b>
 *  1.评价信息元素
 *  
 *  </pre>
 * 
 */
public class CommentInfo {

    public Integer id;
    /**
     * Time is kept as a String; score is boxed and may stay null.
     */
    public String time;   //评论时间
    public String content;  //评论内容
    public Integer score;   //评论分数
}
