/*
 * Describes an available download: target os, URL, install version, description and file name.
 */
package com.syletia.jhbfh.bean;

/**
 * 最近下载地址Bean
 */
public class UpdDownloadBean {
    public String os;
    public String downloadUrl;
    public String installVersion;
    public String description;
    public String fileName;
}
