/*
 * Title and state pair for one settings row, both set by the constructor.
 */
package com.syletia.jhbfh.bean;

//设置界面Bean
public class PaySettingBean {
	
	public String title;//标题
	public String state;//状态
	
	public PaySettingBean(String title, String state) {
		super();
		this.title = title;
		this.state = state;
	}
}
