/*
 * Runs one pass of token refresh and upload on a background thread. On its first pass it fetches a
 * fresh token and notifies the handler. It then takes pending report data from ReportSender, adds
 * the access key and a token, posts everything to the upload URL from settings, and clears the
 * pending data when the server accepts it or acks are disabled. If SettingsStore cannot be
 * obtained, run does nothing.
 */
package com.velvalix.frame.token;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.velvalix.frame.analytics.SettingsStore;
import com.velvalix.frame.collect.report.ReportSender;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class TokenRefreshThread extends Thread {
	private SettingsStore settings;
	private boolean enabled = true;
	private Context context;
	private Handler handler;
	private boolean tokenRequested = false;
	private TokenResponse tokenResponse;
	private boolean forceRefresh;
	public TokenRefreshThread(Context ctx, Handler handler) {
		this.context = ctx;
		this.handler = handler;
		try {
			settings = SettingsStore.getInstance(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			enabled = false;
		}
	}
	/**
	 * Affects only the next pending-data read; run resets it to false afterwards.
	 */
	public void setForceRefresh(boolean forceRefresh){
		this.forceRefresh = forceRefresh;
	}
	@Override
	public void run() {
		if (enabled) {
			try {
				if (!tokenRequested) {
					// Forces a network token fetch whatever is cached, which also refreshes the
					// upload settings in SettingsStore before any data is read.
					TokenManager.getInstance().requestToken(context, true);
					tokenRequested = true;
					Message msg = new Message();
					// Sends a message with what=1 and then a second one with what=0.
					this.handler.sendEmptyMessage(1);
					this.handler.sendMessage(msg);
				}
				String data = ReportSender.getInstance(context).getPendingData(forceRefresh);
				forceRefresh = false;
				if (!data.equalsIgnoreCase("")) {
					// Uses the cached token while it is still active; a null result makes the
					// encoding block throw, so the pass returns without posting.
					tokenResponse = TokenManager.getInstance().requestToken(
							context, false);
					String key = "";
					try {
						key = "key="
								+ URLEncoder.encode(settings.getAccessKey(), "UTF-8")
								+ "&token="
								+ URLEncoder.encode(tokenResponse.getTokenInfo()
										.getAccessToken(), "UTF-8")
								+ "&data="
								+ URLEncoder.encode(data, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					String response = HttpHelper.getInstance().post(settings.getUploadUrl(),
							key, settings.getRequestOption());
					boolean devicexist = false;
					try {
						JSONObject json = NBSJSONObjectInstrumentation.init(response);
						String errcode = json.getString("errcode");
						json.getString("errmsg");
						if ((errcode.equalsIgnoreCase("500110"))
								|| settings.getAcks() == 0) {
							devicexist = true;
							ReportSender.getInstance(context).clearData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that cannot be parsed discards the pending data only when acks is 0,
						// so it is sent again otherwise.
						if (devicexist || (settings.getAcks() == 0)) {
							ReportSender.getInstance(context).clearData();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
