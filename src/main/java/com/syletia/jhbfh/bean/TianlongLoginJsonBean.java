/*
 * Serializable read-only record of the member-card login reply with ten string fields exposed only
 * through getters; having no setters or constructor arguments, it is filled by reflection-based
 * deserialization, and being Serializable it can travel in an Intent or Bundle.
 */
package com.syletia.jhbfh.bean;

import java.io.Serializable;

/**
 * 天龙会员卡登录返回的数据
 */
public class TianlongLoginJsonBean implements Serializable {
    private String uid;
    private String mem_id;
    private String password;
    private String name;
    private String contact;
    private String address;
    private String vip;
    private String cardname;
    private String cardnum;
    private String tel;

    public String getUid() {
        return uid;
    }

    public String getMem_id() {
        return mem_id;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getContact() {
        return contact;
    }

    public String getAddress() {
        return address;
    }

    public String getVip() {
        return vip;
    }

    public String getCardname() {
        return cardname;
    }

    public String getCardnum() {
        return cardnum;
    }

    public String getTel() {
        return tel;
    }
}
