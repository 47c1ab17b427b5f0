/*
 * Innermost level of the nesting, holding strings gm and w and an int sc.
 */
package com.syletia.jhbfh.bean;

import java.io.Serializable;

public class ZaiXianShiBieCWBean implements Serializable {

	public String gm;
	public int sc;
	public String w;
}
