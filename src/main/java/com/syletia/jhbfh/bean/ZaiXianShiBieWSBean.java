/*
 * Middle level, holding a bg string and a cw list that starts empty.
 */
package com.syletia.jhbfh.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ZaiXianShiBieWSBean implements Serializable {

	public String bg;
	public ArrayList<ZaiXianShiBieCWBean> cw = new ArrayList<ZaiXianShiBieCWBean>();
}
