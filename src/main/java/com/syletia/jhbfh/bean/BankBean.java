/*
 * Plain string-only holder for a card record with its owner uid, order id and timestamps.
 */
package com.syletia.jhbfh.bean;

/**
 * 身份证信息Bean
 *
 */
public class BankBean
{
    public String id;
    public String cardtype;
    public String cardname;
    public String cardnum;
    public String vip;
    public String uid;
    public String orderid;
    public String createtime;
    public String updatetime;
}
