/*
 * Holds one server notice: a numeric kind taken from the constants below, its text, link and
 * expiry string, and the resource fields that go with certain kinds. It is a plain field holder
 * with no parsing or checks.
 */
package com.telmerex.net.imusic.element;

public class Notification {
	/**
	 * The kind field is compared against these codes 1 to 10. It is a boxed Integer and stays null
	 * until a value is set.
	 */
	public static final int KIND_COMMEND_CR = 1;//推荐彩铃提示
	public static final int KIND_COMMEND_Ring = 2;//推荐铃声提示
	public static final int KIND_COMMEND_SONG = 3;//推荐歌曲提示
	public static final int KIND_PRESENT_CR = 4;//赠送彩铃提示
	public static final int KIND_PRESENT_RING = 5;//赠送铃声提示
	public static final int KIND_PRESENT_SONG = 6;//赠送歌曲提示
	public static final int KIND_TEXT = 7;//纯文字提示
	public static final int KIND_DAILY_COMMEND = 8;//每日推荐
	public static final int KIND_COMMEND_RINGBOX = 9;//推荐铃盒
	public static final int KIND_PRESENT_RINGBOX = 10;//赠送铃盒提示
	/**
	 * 消息Id
	 */
	public Integer          id;
	/**
	 * 消息类型，具体见上面的常量,例如1 推荐彩铃提示
	 */
	public Integer             kind;
	/**
	 * 提示内容
	 */
	public String        message;
	/**
	 * 提示URL
	 */
	public String         url;
	/**
	 * 消息过期时间
	 */
	public String        expireDate;
	/**
	 * 资源ID[当Kind=2,3,5,6时有效]
	 */
	public Long resId;
	/**
	 * 资源名称[当Kind=2,3,5,6时有效]
	 */
	public String      resName;
	/**
	 * 资源类型[当Kind=2,3,5,6时有效]
	 */
	public Integer        resType;
}
