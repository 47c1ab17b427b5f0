package com.syletia.jhbfh.bean;

/**
 * 登录信息Bean
 */

public class LoginBean {
    public String address;// 地址
    public String contact;// 连系人
    /**
     * uid and mem_id are separate ids, both kept as strings.
     */
    public String uid;// Uid
    public String name;// 姓名
    public String result;// 跳转界面
    public String mem_id;// 会员ID
    public String password;// 密码

}
