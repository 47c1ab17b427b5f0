/*
 * Plain string-only holder for a bound bank card: member ids, bind id, bank and card details.
 */
package com.syletia.jhbfh.bean;

public class BankCardBean {
	
	public String member_no;
	public String cust_mem_id;
	public String bind_id;
	public String bank_name;
	public String bank_code;
	public String card_type;
	public String card_info;
	public String phone_no;
	public String bank_card_no;
}
