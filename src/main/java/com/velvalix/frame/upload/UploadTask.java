/*
 * Turns one analytics event into a ReportData record and hands it to ReportSender for storage, as
 * a Runnable for a thread or executor. When config is set, the record takes its event fields from
 * it. Otherwise they come from the constructor arguments, with the shorter constructors filling
 * the missing ones with empty strings.
 */
package com.velvalix.frame.upload;

import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.analytics.ReportConfig;
import com.velvalix.frame.analytics.ReportData;
import com.velvalix.frame.collect.report.ReportSender;

import java.util.HashMap;
import java.util.Map;

public class UploadTask implements Runnable{
	private String appKey;
	private String userId;
	private String eventType;
	private String eventName;
	private String eventParam;
	private String eventLabel;
	private String eventValue;
	
	ReportConfig config;
	boolean enabled = true;
	public UploadTask(String appKey, String userId, String eventType,
			String eventName, String eventParam, String eventLabel,
			String eventValue) {
		super();
		this.appKey = appKey;
		this.userId = userId;
		this.eventType = eventType;
		this.eventName = eventName;
		this.eventParam = eventParam;
		this.eventLabel = eventLabel;
		this.eventValue = eventValue;
	}
	public UploadTask(String appKey, String userId, String eventType,
			String eventName) {
		this(appKey, userId, eventType, eventName, "", "", "");
	}

	public UploadTask(String appKey, String userId) {
		this(appKey, userId, "", "");
	}
	
	public UploadTask(String appKey){
		this(appKey,"");
	}
	@Override
	public void run() {
		try {
			ReportData reportData = null;
			// config is package-visible and has no setter here, so it is non-null only if code in
			// this package assigns it before run.
			if (config != null) {
				reportData = new ReportData(AnalyticsLogger.getContext(), config);
			} else {
				reportData = new ReportData(AnalyticsLogger.getContext());
				reportData.setSystemCode(appKey);
				reportData.setUserId(userId);
				reportData.setEventType(eventType);
				reportData.setEventName(eventName);
				reportData.setEventData(eventParam);
				reportData.setEventValue(eventLabel);
				reportData.setChannel(eventValue);
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("message", reportData.toString());
			// Without an analytics context the record is built but not saved.
			if (AnalyticsLogger.getContext() != null) {
				ReportSender.getInstance(
						AnalyticsLogger.getContext())
						.save(reportData);
			}
		} catch (Exception e) {
			// Any failure is only printed; the event is lost and the caller sees a normal
			// completion.
			e.printStackTrace();
		}
	}
}
