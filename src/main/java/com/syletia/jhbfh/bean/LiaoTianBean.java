/*
 * Mutable item holding a who string, text, the int yuyinTime, the path yuyinLujing, an int cishu,
 * an image path and two flags. Every field is public and also has a getter and setter, so direct
 * access and accessor access reach the same value. Neither the boolean getters nor the setters
 * check or convert anything.
 */
package com.syletia.jhbfh.bean;

public class LiaoTianBean {
	public String who;
	public String news;
	public int yuyinTime;
	public String yuyinLujing;
	public int cishu;
	public boolean isOK;

	public String imagePath;
	/**
	 * Explicitly starts false; isOK gets the same false default from Java.
	 */
	public boolean isShiBai = false;
	
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	/**
	 * The method and the field share the name isShiBai, which Java allows.
	 */
	public boolean isShiBai() {
		return isShiBai;
	}
	public void setShiBai(boolean isShiBai) {
		this.isShiBai = isShiBai;
	}
	public int getCishu() {
		return cishu;
	}
	public void setCishu(int cishu) {
		this.cishu = cishu;
	}
	public boolean isOK() {
		return isOK;
	}
	public void setOK(boolean isOK) {
		this.isOK = isOK;
	}
	public String getWho() {
		return who;
	}
	public void setWho(String who) {
		this.who = who;
	}
	public String getNews() {
		return news;
	}
	public void setNews(String news) {
		this.news = news;
	}
	public int getYuyinTime() {
		return yuyinTime;
	}
	public void setYuyinTime(int yuyinTime) {
		this.yuyinTime = yuyinTime;
	}
	public String getYuyinLujing() {
		return yuyinLujing;
	}
	public void setYuyinLujing(String yuyinLujing) {
		this.yuyinLujing = yuyinLujing;
	}
}
