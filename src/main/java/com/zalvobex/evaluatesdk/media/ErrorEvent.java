/*
 * Immutable pair of an int code and a message string, handed to error listeners.
 */
package com.zalvobex.evaluatesdk.media;

/**
 * A recording error as SoundRecorder reports it: the error code the recording was started with and
 * what went wrong.
 */
public class ErrorEvent {

	public final int errorCode;
	public final String message;

	public ErrorEvent(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}
}
