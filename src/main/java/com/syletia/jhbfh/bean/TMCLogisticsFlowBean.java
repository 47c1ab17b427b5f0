package com.syletia.jhbfh.bean;

/**
 * 物流轨迹Bean
 */
public class TMCLogisticsFlowBean
{
	/**
	 * F_日期
	 */
	public String F_日期;
	/**
	 * F_内容
	 */
	public String F_内容;
	/**
	 * F_类型
	 */
	public String F_类型;
	/**
	 * 第三方轨迹ID
	 */
	public String wyid;
}
