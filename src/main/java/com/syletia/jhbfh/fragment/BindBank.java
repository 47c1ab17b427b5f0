/*
 * Same bank card list page as BankList, with its own factory method.
 */
package com.syletia.jhbfh.fragment;

/**
 * 绑定银行卡（充值、支付时没有卡），与BankList相同
 */
public class BindBank extends BankList {

    public static BindBank newInstance() {
        return new BindBank();
    }
}
