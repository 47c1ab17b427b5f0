package com.syletia.jhbfh.bean;

/**
 * 判断推送的东西是什么类型。
 */

public class PushInfo {
	/**
	 * type and oid are strings, so compare them with equals, not ==.
	 */
	public String type;// 推送主订单消息：
	public String oid;// id=1
}
