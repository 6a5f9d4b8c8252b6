/*
 * Parses the JSON reply of the token endpoint into an error code, a message and a TokenInfo. A
 * null or empty string leaves every field null, so getTokenInfo then returns null. errcode,
 * errmsg, result, access_token and active_time are required, and a missing one raises
 * JSONException; the other settings default to 0 or the empty string.
 */
package com.velvalix.frame.token;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class TokenResponse {
	private String errCode;
	private String errMsg;
	private TokenInfo tokenInfo;

	public TokenResponse(String response) throws JSONException {
		if (response != null) {
			if (!response.equalsIgnoreCase("")) {
				JSONObject json = NBSJSONObjectInstrumentation.init(response);
				errCode = json.getString("errcode");
				errMsg = json.getString("errmsg");
				JSONObject resultJson = json.getJSONObject("result");
				if (resultJson != null) {
					tokenInfo = new TokenInfo();
					tokenInfo.accessToken = resultJson.getString("access_token");
					// Callers compare this with System.currentTimeMillis, so it is treated as
					// epoch milliseconds.
					tokenInfo.activeTime = resultJson.getLong("active_time");
					tokenInfo.uploadInterval = resultJson
							.optLong("uploadInterval");
					tokenInfo.acks = resultJson.optInt("acks");
					tokenInfo.batchSize = resultJson.optInt("batchSize");
					tokenInfo.batchCount = resultJson.optInt("batchCount");
					tokenInfo.url = resultJson.optString("url");
				}
			}
		}
	}

	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	public String getErrCode() {
		return errCode;
	}

	/**
	 * The enclosing constructor sets the fields directly; there are no setters.
	 */
	public static class TokenInfo {
		private long activeTime;
		private String accessToken;
		private long uploadInterval;
		private int acks;
		private int batchSize;
		private int batchCount;
		private int batchInterval;
		private String url;

		public long getActiveTime() {
			return activeTime;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public String getUrl() {
			return url;
		}

		public long getUploadInterval() {
			return uploadInterval;
		}

		public int getAcks() {
			return acks;
		}

		public int getBatchCount() {
			return batchCount;
		}
		
		public int getBatchInterval(){
			return batchInterval;
		}
	}
}
