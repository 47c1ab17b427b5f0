/*
 * Serializable reply with msg, state and a data list that starts empty rather than null.
 */
package com.syletia.jhbfh.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TianlongLoginBean implements Serializable {

	public String msg;
    public String state;
    public ArrayList<TianlongLoginJsonBean> data = new ArrayList<TianlongLoginJsonBean>();
}
