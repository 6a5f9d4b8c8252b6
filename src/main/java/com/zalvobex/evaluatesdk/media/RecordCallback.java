/*
 * Callback contract reporting recording start, end with file path and duration, and errors.
 */
package com.zalvobex.evaluatesdk.media;

import java.io.File;

public interface RecordCallback {

	//录音开始回调
	void recordStart();
	//录音结束回调
	File recordEnd(String wavFilePath, long second);
	//录音异常    在ErrorEvent类中出现错误代码
	void recordError();
}
