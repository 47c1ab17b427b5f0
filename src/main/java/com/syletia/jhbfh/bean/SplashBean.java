package com.syletia.jhbfh.bean;

/**
 * 开屏界面Bean
 */
public class SplashBean
{
    /**
     * 开屏图片地址
     */
    public String splashurl;

    /**
     * 开屏ID
     */
    public String splashid;
}
