/*
 * Serializable top-level record holding strings ls, sn, bg and ed and a ws list that starts empty
 * rather than null.
 */
package com.syletia.jhbfh.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZaiXianShiBieBean implements Serializable {

	public String ls;
	public String sn;
	public String bg;
	public String ed;
	public List<ZaiXianShiBieWSBean> ws = new ArrayList<ZaiXianShiBieWSBean>();
}
