/*
 * String-only carrier for a payment exchange: result fields, member and merchant ids, amounts,
 * order and goods text, card binding data, signing fields, URLs and terminal info.
 */
package com.syletia.jhbfh.bean;

public class PayCheckBean {
	public String result_code;
	public String result_msg;
	public String member_no;
	public String cust_mem_id;
	public String remark;
	public String token_id;
	public String from_member_no;
	public String to_object_no;
	public String trans_time;
	/**
	 * amount and total_fee are strings, so any number formatting or parsing happens in the caller.
	 */
	public String amount;
	public String total_fee;
	public String title;
	public String body;
	public String sign_type;
	/**
	 * sign and sign_type are plain fields; nothing here computes or checks them.
	 */
	public String sign;
	public String charset;
	public String version;
	public String return_url;
	public String notify_url;
	public String seller_email;
	public String time_expire;
	public String bind_id;
	public String bank_code;
	public String bank_name;
	public String phone_vcode;
	public String business_type;
	public String merchant_id;
	public String merchant_order_no;
	public String goods_name;
	public String goods_desc;
	public String currency;
	public String terminal_type;
	public String terminal_info;
	public String member_ip;
}
