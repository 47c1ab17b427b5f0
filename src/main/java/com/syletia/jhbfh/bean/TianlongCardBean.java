/*
 * Plain string fields for name, two phones, bank, bank number and VIP.
 */
package com.syletia.jhbfh.bean;

public class TianlongCardBean {
	
	public String Name;
	public String Tel;
	public String Bank;
	public String BankNum;
	public String VIP;
	public String Tel2;
}
