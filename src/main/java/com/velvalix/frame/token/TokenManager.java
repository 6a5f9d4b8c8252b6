/*
 * Obtains an access token for the collection service and applies the upload settings the server
 * sends with it. requestToken returns the cached token while its active time is in the future,
 * unless the caller asks to ignore expiry. Otherwise it posts the access key to the token
 * endpoint, parses the reply, and stores upload interval, acks, batch count, batch interval and
 * upload URL in SettingsStore. The raw reply is cached only when it carries code 500110 and is
 * still active. A single lazily created instance holds the endpoint path.
 */
package com.velvalix.frame.token;

import android.content.Context;

import com.velvalix.frame.analytics.SettingsStore;
import com.velvalix.frame.baseui.R;

import java.net.URLEncoder;

public class TokenManager {
	private static TokenManager instance;
	private String tokenUrl = "/data_collect/collect/service/token.json";

	private TokenManager() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized TokenManager getInstance() {
		if (instance == null) {
			instance = new TokenManager();
		}
		return instance;
	}

	/**
	 * Returns null when the reply cannot be parsed; a cached token that fails to parse falls
	 * through to a network request.
	 */
	public TokenResponse requestToken(Context ctx, boolean ignoreExpire) {
		SettingsStore s = SettingsStore.getInstance(ctx);
		String tokenStr = s.getCachedToken();
		if (tokenStr != null) {
			if (!tokenStr.equalsIgnoreCase("")) {
				try {
					TokenResponse tokenResponse = new TokenResponse(tokenStr);
					if (tokenResponse.getTokenInfo().getActiveTime() > System
							.currentTimeMillis()) {
						// With ignoreExpire true, a valid cached token is skipped and a fresh one
						// is always fetched.
						if (!ignoreExpire) {
							return tokenResponse;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		String app_key = "";
		try {
			// If encoding fails the body stays empty and the request is still sent.
			app_key = "key=" + URLEncoder.encode(s.getAccessKey(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String tokenRsp = HttpHelper.getInstance().post(ctx.getString(R.string.server_url) + tokenUrl, app_key,
				SettingsStore.getInstance(ctx).getRequestOption());
		TokenResponse tokenResponse = null;
		try {
			tokenResponse = new TokenResponse(tokenRsp);
			// Interval values are multiplied by 1000 before storing, e.g. 30 from the server is
			// stored as 30000.
			SettingsStore.getInstance(ctx).setUploadInterval(
					tokenResponse.getTokenInfo().getUploadInterval() * 1000L);
			SettingsStore.getInstance(ctx).setAcks(
					tokenResponse.getTokenInfo().getAcks());
			//数据量多少同步到服务器
			SettingsStore.getInstance(ctx).setBatchCount(
					tokenResponse.getTokenInfo().getBatchCount());
			SettingsStore.getInstance(ctx).setBatchInterval(
					tokenResponse.getTokenInfo().getBatchInterval() * 1000);
			// 设置上传地址
			SettingsStore.getInstance(ctx).setUploadUrl(tokenResponse.getTokenInfo().getUrl());
		} catch (Exception e) {
			e.printStackTrace();
			tokenResponse = null;
		}
		if (tokenResponse != null) {
			// This method persists a reply only with this code and a future active time, so it
			// never caches an error reply or an expired token.
			if (tokenResponse.getErrCode().equalsIgnoreCase("500110")) {
				if (tokenResponse.getTokenInfo().getActiveTime() > System
						.currentTimeMillis()) {
					s.saveToken(tokenRsp);
				}
			}
		}
		return tokenResponse;
	}

	public void setTokenUrl(String url) {
		this.tokenUrl = url;
	}
}
