/*
 * Declares the two calls that start and stop a recording.
 */
package com.zalvobex.evaluatesdk.media;

public interface RecordInterface {

	void startRecorde();
	void stopRecord();
}
