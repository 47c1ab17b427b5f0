package com.syletia.jhbfh.bean;

import java.io.Serializable;

public class PushNewsBean implements Serializable {

    /**
     * Serializable with only string fields, so an instance can be put whole into a Bundle.
     */
    public String id;// 编号
    public String mess;// 内容
    public String title;// 分类
    public String stype;// 标题
    public String idxmess;// 推送标题
    public String code;// 订单ID
    public String uid;// 用户ID
    public String mem_id;// 会员ID
    public String createtime;// 创建时间
}
