/*
 * Pairs a method name with a map of names to values; LinkedHashMap keeps insertion order when
 * iterated.
 */
package com.syletia.jhbfh.bean;

import java.util.LinkedHashMap;

/**
 * @ClassName: InternetBean
 * @Description:网络Bean
 */
public class InternetBean {
	public String methodName;
	public LinkedHashMap<String, String> proName;
	public InternetBean(String methodName,
			LinkedHashMap<String, String> proName) {
		super();
		this.methodName = methodName;
		this.proName = proName;
	}
}
