package com.velveren.chatshqip.task;

import org.json.JSONObject;

/**
 * Pergjigjja e ngarkimit te nje fotoje.
 */
public interface OnUploadCallResponse {

	void onCallError();

	void onCallComplete(JSONObject result);
}
