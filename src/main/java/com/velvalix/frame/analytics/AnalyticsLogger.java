/*
 * All state is static and is set once by init. Records, page visits and uploads all run on the
 * single worker thread, so they never overlap and are handled in the order they were submitted.
 * The periodic upload reschedules itself after it finishes, so each interval is counted from the
 * end of the previous upload.
 */
package com.velvalix.frame.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvalix.frame.collect.report.ReportSender;
import com.velvalix.frame.token.TokenRefreshThread;
import com.velvalix.frame.upload.UploadTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The analytics driver. init starts it: events and page visits become records that ReportSender
 * queues, and one worker thread sends the queue (TokenRefreshThread: a token, then the upload)
 * every upload interval, and at once when a screen pauses. Before init every call is ignored.
 */
public class AnalyticsLogger {

	private static Context context;
	private static String appKey = "";
	private static String userId = "";
	private static ScheduledExecutorService worker;
	private static TokenRefreshThread uploader;

	public static Context getContext() {
		return context;
	}

	public static synchronized void init(Application application, String key, boolean debug) {
		// context doubles as the started flag. It is assigned only after the uploader and the
		// worker exist.
		if (context != null) return;
		Logger.debugEnabled = debug;
		appKey = key == null ? "" : key;
		SettingsStore.getInstance(application).setAppKey(appKey);
		DeviceUtils.init(application);
		uploader = new TokenRefreshThread(application, new Handler(Looper.getMainLooper()));
		worker = Executors.newSingleThreadScheduledExecutor();
		context = application;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				upload(false);
				// The interval is read again each round, so a value stored by a token reply takes
				// effect from the next schedule.
				worker.schedule(this, SettingsStore.getInstance(context).getUploadInterval(), TimeUnit.MILLISECONDS);
			}
		});
	}

	private static void upload(boolean force) {
		uploader.setForceRefresh(force);
		uploader.run();
	}

	public static void setUserId(String id) {
		userId = id == null ? "" : id;
	}

	/**
	 * Records event eventId with its label (a book id, or what was tapped).
	 */
	public static void logEvent(String eventId, String label) {
		if (context == null) return;
		// appKey and userId are captured when the call is made, so a later setUserId does not
		// change this record.
		worker.execute(new UploadTask(appKey, userId, "event", eventId, label, "", ""));
	}

	public static void log(String eventId, String label) {
		logEvent(eventId, label);
	}

	public static void onPageResume(Activity activity) {
		logPage(activity.getClass().getSimpleName(), "resume");
	}

	public static void onPagePause(Activity activity) {
		logPage(activity.getClass().getSimpleName(), "pause");
	}

	/**
	 * Sends what is queued now, whatever the batch count.
	 */
	public static void onPause(Activity activity) {
		if (context == null) return;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				upload(true);
			}
		});
	}

	static void logPage(String pageId, String action) {
		if (context == null) return;
		// The fields are filled on the calling thread and saved by ReportSender on the worker.
		// sessionId, channel and the label stay empty.
		final ReportConfig config = new ReportConfig();
		config.systemCode = appKey;
		config.userId = userId;
		config.pageId = pageId;
		config.eventType = "page";
		config.eventName = action;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				ReportSender.getInstance(context).save(new ReportData(context, config));
			}
		});
	}
}
