package com.syletia.jhbfh.bean;

public class orderEveryDayBean {

	public String rownumber;
	public String code;// 订单编号
	public String goodsname;// 商品名称
	public String money;// 现金
	public String arriveflag;
	public String lockflag;
	public String city;
	public String logisticsName;// 物流名称
	public String oldcode;
	/**
	 * money and collectionPrice are strings here, while MyOrderBean holds collectionPrice as a
	 * float.
	 */
	public String collectionPrice;//代收金额
	public String consigneeName;// 姓名
	public String stime;// 时间
	public String num;// 微信单号
	public String consigneePhone;// 手机号

}
