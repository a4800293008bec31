/*
 * Plain Jackson-mapped bean for a user entry; unknown fields in read data are skipped rather than
 * failing the read.
 */
package com.velveren.chatshqip.model;

import com.velveren.chatshqip.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Useri ashtu si ruhet ne online/ dhe ne listen e te bllokuarve.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseUser {

	private String username;
	private String fb_id;
	private boolean publik;
	/**
	 * Null until set; ChatUser.parse reads it as epoch milliseconds.
	 */
	private Date lastLogin;
	/**
	 * Celesi i nyjes ne firebase, vetem per app-in: nuk ruhet.
	 */
	private String tmp_baba;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFb_id() {
		return fb_id;
	}

	public void setFb_id(String fb_id) {
		this.fb_id = fb_id;
	}

	public boolean isPublik() {
		return publik;
	}

	public void setPublik(boolean publik) {
		this.publik = publik;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	/**
	 * Stamps the login time with Utils.getNow, the current device time.
	 */
	public void setLastLogin() {
		this.lastLogin = Utils.getNow();
	}

	@JsonIgnore
	public String getTmp_baba() {
		return tmp_baba;
	}

	@JsonIgnore
	public void setTmp_baba(String tmp_baba) {
		this.tmp_baba = tmp_baba;
	}
}
