/*
 * Holds a comment's id, user, source, content and creation time as public fields, with no
 * behaviour.
 */
package com.telmerex.net.imusic.element;

/**
 * 评论
 * 
 */
public class Comment {

    public Integer id;
    public String user;
    public String source;
    public String content; // 评论内容
    public String createdDate; // 评论时间
}
