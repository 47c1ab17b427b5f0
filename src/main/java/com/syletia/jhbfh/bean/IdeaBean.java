/*
 * Plain holder for a reply's state, message and data strings.
 */
package com.syletia.jhbfh.bean;

/**
 * 对话Bean
 */
public class IdeaBean
{
	public String state;
	public String msg;
	public String data;// 客服UID
}
