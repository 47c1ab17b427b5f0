package com.syletia.jhbfh.bean;

public class InitialBean {
	/**
	 * Balances and flags are strings; convert them before any arithmetic or numeric comparison.
	 */
	public String bond_bal;//保证金
	public String prepayment_bal;//预付款,
	public String cash_bal;//冻结保证金
	public String freeze_bal;//冻结预付款
	public String membervaules;//会员值
	public String memberstatus;//会员值
	public String bindcardvalues;//可添加银行卡数额
	public String bindcardstatus;//会员值
	public String issetpwd;//是否设置提现密码
	public String adverturl;//广告地址
	public String advert;//分享广告
	public String bindvipvalues;//可添加会员数
	public String bindvip;//是否可以添加会员。
	public String advertid;
}
