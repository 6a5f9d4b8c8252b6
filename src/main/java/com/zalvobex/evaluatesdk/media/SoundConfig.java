/*
 * Audio constants for recording and playback: 8000 Hz mono PCM, a 44-byte WAV header, a minimum of
 * 20 * 1024 * 1024 = 20971520 bytes of free storage, and mono input and output channel masks.
 */
package com.zalvobex.evaluatesdk.media;

import android.media.AudioFormat;

public class SoundConfig {
	/** 采樣率 */
	public final static int SAMPLE_RATE = 8000;
	/** 一分钟的秒数 */
	public final static int _1MINUTE = 60;
	/** 单通道  */
	public final static int NUM_CHANNEL = 1;
	/** wav的文件头长度 */
	public final static int WAV_HEADER_LENGTH = 44;
	/** sdcard最小保留空间 大小为20M */
	public static final long LEAST_SDCARD_SPARE_SIZE = 20l*1024l*1024;
	/** 录制 */
	public static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
	/** 播放 */
	public static final int CHANNEL_OUT= AudioFormat.CHANNEL_OUT_MONO;
}
