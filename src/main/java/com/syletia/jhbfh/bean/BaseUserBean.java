/*
 * Plain string holder for contact name, address, province, city and phone.
 */
package com.syletia.jhbfh.bean;

public class BaseUserBean {
	public String contact;
    public String Address;
    public String Province;
    public String tel;
    public String city;
}
