/*
 * Drives the shared SoundRecorder. startRecord sets the target path, starts the recorder,
 * registers this object for error and volume/time events, and sets mIsRecording; stopRecord and
 * release stop the recorder and clear that flag. onVolumeAndTime stores the latest volume and time
 * and stops the recording once time reaches TIME_OUT. onRecordStop hands the stored path and the
 * last time to the RecordCallback, then resets the time to 0. startRecord(int) uses the path from
 * setRecordFilePath, so that path must be set first.
 */
package com.zalvobex.evaluatesdk.media;

import android.content.Context;

import com.fennolor.BufferListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class RecordManager implements SoundRecorder.SoundRecordErrorListerner, SoundRecorder.SoundRecordListener{

	private static final String TAG = "RecordManager";
	private static final long TIME_OUT = 60*1000L;
	private static final long NO_VOICE_OUT = 5000L;
	private Context mContext;
	//录音监听
	private RecordCallback mRecordCallback;
	
	private int mRecordTime = 0;
	private long bassVoiceTime = -1;
	private int volume;
	//录音状态
	public AtomicBoolean mIsRecording = new  AtomicBoolean(false);
	private String mRecordFilePath;
	
	private static float NO_VOLUME = 0.25f;
	
	private SoundRecorder mSoundRecorder;
	
	private RecordManager mRecordManager;
	
	public RecordManager(Context context) {
		this.mContext = context;
		mSoundRecorder = SoundRecorder.getInstance();
		mSoundRecorder.setAudioManager(mContext);
	}
	
	/**
	 * Not static: it lazily builds, then reuses, a second RecordManager held by this instance.
	 */
	public RecordManager instance(Context context){
		if (null == mRecordManager) {
			mRecordManager = new RecordManager(context);
		}
		return mRecordManager;
	}
	
	public void setRecordFilePath(String mRecordFilePath){
		this.mRecordFilePath = mRecordFilePath;
	}
	
	public void setRecordListener(BufferListener bufferListener){
		if (null != mSoundRecorder &&  null != bufferListener) {
			mSoundRecorder.setRecordListener(bufferListener);
		}
	}

	public void setRecordCallback(RecordCallback mRecordCallback){
		this.mRecordCallback = mRecordCallback;
	}
	
	public void stopRecord() {
		if (mIsRecording.get()){
			if (null != mSoundRecorder) {
				mSoundRecorder.stopRecording();
			}
			mIsRecording.set(false);
		}
		// Reset even when no recording was running.
		bassVoiceTime = -1;
	}

	public void release() {
		if (null != mSoundRecorder) {
			mSoundRecorder.stopRecording();
		}
		mIsRecording.set(false);

		mSoundRecorder.setRecordListener(null);

	}

	public void startRecord(int errorCode){
		startRecord(mRecordFilePath, errorCode);
	}
	public void startRecord(String path, int errorCode) {
		mSoundRecorder.setmFileURL(path);
		mSoundRecorder.startRecording(mContext, errorCode);
		mSoundRecorder.registerSoundRecordErrorListerner(this);
		mSoundRecorder.registerSoundRecordListener(this);//注册录音时音量的监听
		mIsRecording.set(true);
		// bassVoiceTime records the start moment; stopRecord sets it back to -1.
		bassVoiceTime = System.currentTimeMillis();
	}

	/**
	 * Toggles: stops when recording, otherwise starts with the stored path.
	 */
	public void onClick(int errorCode) {
		if (mIsRecording.get()) {
			stopRecord();
		}else {
			startRecord(errorCode);
		}
	}
	
	public void unRegisterRecordListener(){
		SoundRecorder.getInstance().unRegisterSoundRecordListener(this);
		SoundRecorder.getInstance().unRegisterSoundRecordErrorListerner(this);
	}

	@Override
	public void onRecordError(ErrorEvent event) {
		SoundRecorder.getInstance().unRegisterSoundRecordListener(this);
		if (null != mRecordCallback) {
			mRecordCallback.recordError();
		}
	}

	@Override
	public void onRecordStart() {
		if (null != mRecordCallback) {
			mRecordCallback.recordStart();
		}
	}

	@Override
	public void onRecordStop(String url) {
		SoundRecorder.getInstance().unRegisterSoundRecordListener(this);
		if (null != mRecordCallback) {
			// Reports mRecordFilePath rather than the url argument, together with the last time
			// from onVolumeAndTime.
			mRecordCallback.recordEnd(mRecordFilePath, mRecordTime);
		}
		mRecordTime = 0;
	}

	@Override
	public void onVolumeAndTime(int volume, int time) {
		this.volume = volume;
		this.mRecordTime = time;
		// Example: a time of 60000 or more stops the recording; 59999 does not.
		if (TIME_OUT <= time) { //结束录音
			stopRecord();
		}
		
	}

	public int getVolume() { return volume; }
}
