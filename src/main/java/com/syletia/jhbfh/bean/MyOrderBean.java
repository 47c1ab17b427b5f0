/*
 * Serializable order record, so it can be passed as a Serializable extra between screens. It mixes
 * int ids, float prices and string text fields.
 */
package com.syletia.jhbfh.bean;

import java.io.Serializable;

/**
 * 所有订单页面Bean
 *
 */

public class MyOrderBean implements Serializable {
	public int uid;// 用户ID
	public String code;// 订单编号
	public String nowstatus;// 状态
	public float freightPrice;// 运费
	public String goodsType;// 包裹类型
	public String goodDescribe;
	public String goodsName;
	public String consigneeName;
	public String consigneePhone;
	public String phone2;
	public String city;
	public String pickupAddress;
	public String kfremark;
	public String wlid;// 物流代码
	public String wlcode;
	public String wltel;
	public String tmsid;
	public String logisticsName;// 物流名字
	public String oldcode;// 原单号
	public int mData;// 0为自己作为发件人；1为自己作为收件人
	public float collectionPrice;// 代收金额
	public String createTime;
	/**
	 * Held as a String, so callers must parse it before counting with it.
	 */
	public String logimgcount;//  单子的次数
	/**
	 * Kept as a String, so a check for zero must compare with "0", not the number.
	 */
	public String num;//  0 是代下单

	public String uidtype;// 角色
	public String name;// 物流简写名称
}
