/*
 * String-only record of one money entry: amount, remark, payout, time and balance.
 */
package com.syletia.jhbfh.bean;

public class MoneyMingxiBean {
	
	public String rid;
	public String money;
	public String remark;
	public String payout;
	public String ctime;
	public String balance;

}
