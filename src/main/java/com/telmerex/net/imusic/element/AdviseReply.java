package com.telmerex.net.imusic.element;

/**
 * 意见反馈
 * 
 */
public class AdviseReply {
    public Integer id; // 意见反馈ID
    public String time; // 回复时间
    public String content; // 回复内容
    /**
     * feedback and type are boxed, so an unset value is null, not 0.
     */
    public Integer feedback; // 0没有回复1有回复
    public Integer adviseId; // 意见反馈ID
    public Integer type; // 1短信2只在客户端
    public String flag; // 成功或失败
}
