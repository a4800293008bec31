/*
 * Plain holder for one inbox row, with a getter and a setter per field and no logic; unlike the
 * other models it carries no Jackson annotations.
 */
package com.velveren.chatshqip.model;

import java.util.Date;

/**
 * Nje rresht ne inbox: biseda me nje dergues, me mesazhin e fundit dhe sa jane pa lexuar.
 */
public class InboxMsg {

	private String from_fb_id;
	private String from_name;
	private String last_message;
	private Date kur;
	/**
	 * A count, so zero means the conversation is fully read.
	 */
	private int palexuar;

	public String getFrom_fb_id() {
		return from_fb_id;
	}

	public void setFrom_fb_id(String from_fb_id) {
		this.from_fb_id = from_fb_id;
	}

	public String getFrom_name() {
		return from_name;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public String getLast_message() {
		return last_message;
	}

	public void setLast_message(String last_message) {
		this.last_message = last_message;
	}

	public Date getKur() {
		return kur;
	}

	public void setKurVal(Date kur) {
		this.kur = kur;
	}

	public int getPalexuar() {
		return palexuar;
	}

	public void setPalexuar(int palexuar) {
		this.palexuar = palexuar;
	}
}
