/*
 * Record with code, id, status, remark and create time.
 */
package com.syletia.jhbfh.bean;

public class MoreInformationTimeBean {
	
	public String code;
	public String id;
	public String status;
	public String remark;
	public String createTime;
	
	/**
	 * Sets only remark, createTime and status; code and id stay null.
	 */
	public MoreInformationTimeBean(String remark, String createTime, String status) {
		super();
		this.remark = remark;
		this.createTime = createTime;
		this.status = status;
	}
}
