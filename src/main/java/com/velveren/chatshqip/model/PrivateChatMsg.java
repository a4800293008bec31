/*
 * Private message bean for Jackson: the no-argument constructor serves reading, the three-argument
 * one stamps kur for sending, and unknown fields in stored data are skipped.
 */
package com.velveren.chatshqip.model;

import com.velveren.chatshqip.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Mesazh privat, nen privatemsg/id_marresi/id_derguesi. Prioriteti vjen nga nyja, nuk ruhet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivateChatMsg {

	private String message;
	private String from_name;
	private String from_fb_id;
	private Date kur;
	/**
	 * False in both constructors.
	 */
	private boolean lexuar;
	/**
	 * Boxed, so it stays null until a priority has been set.
	 */
	private Double priority;

	public PrivateChatMsg() {
	}

	public PrivateChatMsg(String message, String from_name, String from_fb_id) {
		this.message = message;
		this.from_name = from_name;
		this.from_fb_id = from_fb_id;
		this.kur = Utils.getNow();
	}

	public String getMessage() {
		return message;
	}

	public String getFrom_name() {
		return from_name;
	}

	public String getFrom_fb_id() {
		return from_fb_id;
	}

	public Date getKur() {
		return kur;
	}

	public boolean isLexuar() {
		return lexuar;
	}

	@JsonIgnore
	public Double getPriority() {
		return priority;
	}

	@JsonIgnore
	public void setPriority(Double priority) {
		this.priority = priority;
	}
}
