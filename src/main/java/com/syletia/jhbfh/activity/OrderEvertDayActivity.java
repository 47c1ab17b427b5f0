package com.syletia.jhbfh.activity;

/**
 * 某天的订单，与订单查询是同一页面
 */
public class OrderEvertDayActivity extends OrderQueryActivity {
}
