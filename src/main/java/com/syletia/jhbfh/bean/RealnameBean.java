package com.syletia.jhbfh.bean;

public class RealnameBean {
	
	/**
	 * isbindcard and issetpwd hold the text 0 or 1; compare them as strings, not as numbers or
	 * booleans.
	 */
	public String isbindcard;//是否已经绑定提现银行卡0表示否 ，1表示是
	public String result_code;//返回码
	public String result_msg;//返回信息
	public String cust_mem_id;//商户内部会员id
	public String member_ip;//会员ip
	public String member_no;//智度会员号
	public String cert_type;//证件类型 
	public String cert_no;//证件号码
	public String person_name;//自然人姓名 
	public String mobile;//手机号码
	public String email;//邮箱
	public String xy_level;//信用级别
	public String xy_level_name;//信用级别名称
	public String remark;//补充说明
	public String status;//状态
	public String create_date_time;//交易请求时间
	public String charset;//编码
	public String issetpwd;//是否已经设置提现密码0表示未设置 ，1表示已经设置
	/**
	 * Balances are strings; parse them before any arithmetic.
	 */
	public String bond_bal;//保证金账户金额
	public String cash_bal;//可提现金额
	public String freeze_bal;//冻结金额

}
