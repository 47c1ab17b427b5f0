/*
 * One chat message as the chat list adapter reads it; type 2 picks the send layout, any other
 * value the receive layout.
 */
package com.syletia.jhbfh.bean;

/**
 * 聊天内容Bean
 *
 */
public class ChatBean
{
	public int id;
	public int uid;// 用户id
	public String msg;// 用户发送的信息
	public String time;// 发送时间
	public int type;// 用户发送为2，客服发送为1
	public int kfuid;// 客服的uid
	public int orderstate;// 订单状态

	/**
	 * The parameter order differs from the field order: time comes before msg.
	 */
	public ChatBean(int id, int uid, String time, String msg, int kfuid,
			int type, int orderstate)
	{
		super();
		this.id = id;
		this.uid = uid;
		this.time = time;
		this.msg = msg;
		this.kfuid = kfuid;
		this.type = type;
		this.orderstate = orderstate;
	}

}
