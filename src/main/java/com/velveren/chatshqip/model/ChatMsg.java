/*
 * Public chat message bean: the no-argument constructor lets Jackson build it from stored data,
 * and the three-argument one stamps kur with the current time.
 */
package com.velveren.chatshqip.model;

import com.velveren.chatshqip.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Mesazh ne chat-in publik, nen chat/.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMsg {

	private String message;
	private String author;
	private String facebook_id;
	private Date kur;

	public ChatMsg() {
	}

	public ChatMsg(String message, String author, String facebook_id) {
		this.message = message;
		this.author = author;
		this.facebook_id = facebook_id;
		// kur is the sending time as this device knows it, taken from Utils.getNow.
		this.kur = Utils.getNow();
	}

	public String getMessage() {
		return message;
	}

	public String getAuthor() {
		return author;
	}

	public String getFacebook_id() {
		return facebook_id;
	}

	public Date getKur() {
		return kur;
	}
}
