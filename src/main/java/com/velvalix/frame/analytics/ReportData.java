/*
 * Builds one analytics record as a flat set of string fields and serialises it with "~"
 * separators. Both constructors first fill device, network and settings values through initFields.
 * The config constructor then overwrites the event fields from a ReportConfig, while the setters
 * let other callers fill them one at a time. toString writes 24 fields in a fixed order, so
 * anything splitting the text on "~" relies on that order.
 */
package com.velvalix.frame.analytics;

import android.content.Context;

public class ReportData {
	String protocolVersion = "2";
	String sessionId = "";
	String pageId = "";
	String location = "";
	String appKey = "";
	String networkType = "";
	String carrier = "";
	String ipAddress = "";
	String appVersion = "";
	String deviceToken = "";
	String osVersion = "";
	String userId = "";
	String channelCode = "";
	String deviceModel = "";
	String channel = "";
	String imei = "";
	String systemCode = "";
	String eventLabel = "";
	String eventType = "";
	String eventName = "";
	String eventParam = "";
	String osBuild = "";
	String eventData = "";
	String eventValue = "";
	Context context;

	/**
	 * systemCode, userId, event type, name, data, value and channel are always copied from config,
	 * even when empty; sessionId, pageId and eventLabel are copied only when non-empty, so
	 * otherwise the initFields defaults remain.
	 */
	public ReportData(Context ctx, ReportConfig config) {
		this.context = ctx;
		initFields();
		this.setSystemCode(config.getSystemCode());
		this.setUserId(config.getUserId());
		this.setEventType(config.getEventType());
		this.setEventName(config.getEventName());
		this.setEventData(config.getEventData());
		this.setEventValue(config.getEventValue());
		this.setChannel(config.getChannel());
		if (config.getSessionId() != null && config.getSessionId().length() != 0) {
			this.setSessionId(config.getSessionId());
		}
		if (config.getPageId() != null && config.getPageId().length() != 0) {
			this.setPageId(config.getPageId());
		}
		if (config.getEventLabel() != null && config.getEventLabel().length() != 0) {
			this.setEventLabel(config.getEventLabel());
		}
	}

	public ReportData(Context ctx) {
		this.context = ctx;
		initFields();
	}

	private void initFields() {
		SettingsStore settings = SettingsStore
				.getInstance(context);
		// Default session id is the creation time in milliseconds, so two records built in the
		// same millisecond share it unless one is set.
		sessionId = "" + System.currentTimeMillis();
		// Longitude comes before latitude; before any fix this yields ",,".
		location = DeviceUtils.getLongitude() + "," + DeviceUtils.getLatitude()
				+ "," + DeviceUtils.getAddress();
		protocolVersion = settings.getProtocolVersion();
		appKey = settings.getAppKey();
		networkType = NetworkInfo2.getNetworkType(context);
		carrier = NetworkInfo2.getCarrier(context);
		ipAddress = NetworkInfo2.getIpAddress(context);
		appVersion = settings.getAppVersion();
		deviceModel = NetworkInfo2.getDeviceModel(context);
		deviceToken = settings.getDeviceToken();
		imei = settings.getAccessKey();
		channel = CommonUtils.getChannel(context);
		osBuild = settings.getOsBuild();
		// Placeholder that the config constructor or setSystemCode replaces.
		systemCode = "sys_000000";
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public void setEventLabel(String eventLabel) {
		this.eventLabel = eventLabel;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventData(String eventData) {
		this.eventData = eventData;
	}

	public void setEventValue(String eventValue) {
		this.eventValue = eventValue;
	}

	@Override
	public String toString() {
		// Empty fields still keep their slot, so every record has 23 separators and positions stay
		// stable.
		return protocolVersion + "~" + sessionId + "~" + pageId + "~"
				+ location + "~" + appKey + "~" + networkType + "~" + carrier
				+ "~" + ipAddress + "~" + appVersion + "~" + deviceToken + "~"
				+ osVersion + "~" + userId + "~" + channelCode + "~"
				+ deviceModel + "~" + channel + "~" + imei + "~" + systemCode + "~" + eventLabel
				+ "~" + eventType + "~" + eventName + "~" + eventParam + "~"
				+ osBuild + "~" + eventData + "~" + eventValue;
	}

}
