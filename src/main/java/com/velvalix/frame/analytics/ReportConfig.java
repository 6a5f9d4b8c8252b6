/*
 * Plain holder of the text fields of one record. Every field starts as "", so no getter returns
 * null unless code in this package sets one to null. The fields are package-private, so
 * AnalyticsLogger fills them directly and other code can only read them.
 */
package com.velvalix.frame.analytics;

/**
 * The event fields of one analytics record (see ReportData(Context, ReportConfig)).
 */
public class ReportConfig {

	String systemCode = "";
	String userId = "";
	String sessionId = "";
	String pageId = "";
	String channel = "";
	String eventType = "";
	String eventName = "";
	String eventLabel = "";
	String eventData = "";
	String eventValue = "";

	public String getSystemCode() { return systemCode; }

	public String getUserId() { return userId; }

	public String getSessionId() { return sessionId; }

	public String getPageId() { return pageId; }

	public String getChannel() { return channel; }

	public String getEventType() { return eventType; }

	public String getEventName() { return eventName; }

	public String getEventLabel() { return eventLabel; }

	public String getEventData() { return eventData; }

	public String getEventValue() { return eventValue; }
}
