/*
 * Holds a single result string and has only the default constructor.
 */
package com.syletia.jhbfh.bean;

public class ResultState {
	public String result;
}
