/*
 * String-only user record; type, tel and vip are strings even when numeric.
 */
package com.syletia.jhbfh.bean;

public class UserTyprBean {
	
	public String type;//		0客户，1会员,
	public String tel;//电话
	public String vip;//：vip值
	public String cardnum;//:第一张身份证号码
	public String uid;
	public String name;
}
