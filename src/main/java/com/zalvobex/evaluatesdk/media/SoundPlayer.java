/*
 * Singleton wrapper over one MediaPlayer that plays either a URL or an asset file descriptor and
 * reports start, stop, completion and error to the listeners registered for the current playback.
 * play records the source and id, requests audio focus, and submits the reset, setDataSource and
 * prepareAsync sequence to a single-thread executor, so these calls run in submission order off
 * the caller's thread. onPrepared then starts playback, sets the state to PLAYING and takes a wake
 * lock for the track's duration. stop sets STOP, notifies the listener with the current id, queues
 * a reset, drops the listeners and audio focus, and clears the id and url. onError notifies the
 * error listener and then calls stop.
 */
package com.zalvobex.evaluatesdk.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.text.TextUtils;

import com.zalvobex.evaluatesdk.Utils.EvaluateSdkManager;
import com.zalvobex.evaluatesdk.Utils.TLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{
    public static String TAG = "SoundPlayer";
    /**
     * Created eagerly when the class is first used, so EvaluateSdkManager.getAppContext() must
     * already return a context by then.
     */
    private static SoundPlayer mMP3SoundPlayer = new SoundPlayer();
    private MediaPlayer mMediaPlayer;
    private AssetFileDescriptor mAfd;
    private PowerManager.WakeLock mWakeLock;
    private State mState = State.STOP;
    /**
     * One worker thread runs every queued reset and prepare in submission order, so a reset queued
     * by stop runs after any prepare queued before it.
     */
    private ExecutorService mPlayerService = Executors.newSingleThreadExecutor();
    private AudioManager mAudioManager;
    private String mUrl;
    /**
     * Milliseconds, compared with MediaPlayer.getCurrentPosition() in checkRePlay.
     */
    private static final int REPLAY_TIME = 5 * 1000;
    private SoundPlayListerner mSoundPlayListerner;
    private SoundPlayErrorListerner mSoundPlayErrorListerner;
    /**
     * Identifies the current playback to listeners; stop clears it.
     */
    private String mPlayingId;

    /**
     * PAUSE is set only by pause; PLAYING is set by onPrepared and play().
     */
    public enum State {
        PLAYING,
        STOP,
        PAUSE
    }
    public final static SoundPlayer getInstance() {
        return mMP3SoundPlayer;
    }

    public String getmPlayingId(){
        return mPlayingId;
    }

    public void setmPlayingId(String id){
        this.mPlayingId = id;
    }

    private SoundPlayer(){
        mAudioManager = ((AudioManager) EvaluateSdkManager.getAppContext().getSystemService(Context.AUDIO_SERVICE));
        initPlayer();
    }
    /**
     * 初始化播放器
     *
     */
    private void initPlayer(){
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * 判断是否重播
     *
     */
    public void checkRePlay(){
        // Restarts only while playing within the first 5000 ms: at 3200 ms the current mUrl is
        // reloaded and prepared again, and at 6000 ms nothing happens.
        if (mMediaPlayer.isPlaying() && mMediaPlayer.getCurrentPosition() <= SoundPlayer.REPLAY_TIME) {
            //重新播放
            mPlayerService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only URL sources can be replayed; with an empty mUrl the task returns
                        // without touching the player.
                        if (TextUtils.isEmpty(mUrl)) {
                            return;
                        }
                        mMediaPlayer.reset();
                        mMediaPlayer.setDataSource(mUrl);
                        mMediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }


    /**
     * 播放开始
     * @param url 播放的有效url地址
     * @param startPlayListerner 播放事件监听对象
     */
    public void play(final String url, final String id,
                     final SoundPlayListerner startPlayListerner,
                     final SoundPlayErrorListerner soundPlayErrorListerner) {
        if (TextUtils.isEmpty(url)) {
            TLog.log("stop 555");
            stop();
            return;
        }
        // A source still playing or paused is reported as stopped to the old listener with the old
        // id, before mPlayingId is overwritten.
        if (null != mSoundPlayListerner && mState != State.STOP) {
            TLog.log("onPlayStop 00000");
            mSoundPlayListerner.onPlayStop(mPlayingId);
            TLog.log("onPlayStop 222222");
        }
        mUrl = url;
        mPlayingId = id;
        // The focus result is ignored; playback is queued either way.
        requestAudioFocus();
        mPlayerService.submit(new Runnable() {
            @Override
            public void run() {
                startPlay(url, startPlayListerner, soundPlayErrorListerner);
            }
        });

    }

    /**
     * 播放开始
     * @param afd AssetFileDescriptor
     * @param startPlayListerner 播放事件监听对象
     */
    public void play(final AssetFileDescriptor afd,final String id,
                     final SoundPlayListerner startPlayListerner,
                     final SoundPlayErrorListerner soundPlayErrorListerner) {
        if (afd == null) {
            stop();
            TLog.log("stop 444");
            return;
        }
        if (null != mSoundPlayListerner && mState != State.STOP) {
            TLog.log("onPlayStop 111 mPlayingId="+mPlayingId + " id="+id);
            mSoundPlayListerner.onPlayStop(mPlayingId);
        }
        mAfd = afd;
        mPlayingId = id;
        requestAudioFocus();
        mPlayerService.submit(new Runnable() {
            @Override
            public void run() {
                startPlay(afd, startPlayListerner, soundPlayErrorListerner);
            }
        });
    }

    /**
     * 开始播放url地址的音频文件
     *
     * @param url
     * @param startPlayListerner
     */
    private void startPlay(String url, SoundPlayListerner startPlayListerner, SoundPlayErrorListerner soundPlayErrorListerner){
        // Listeners are replaced on the worker thread; from here on, callbacks reach these
        // listeners, not the previous ones.
        registerSoundPlayErrorListerner(soundPlayErrorListerner);
        registerSoundPlayListener(startPlayListerner);
        try {
            // reset returns the player to idle, so setDataSource is accepted whatever state the
            // player was left in.
            mMediaPlayer.reset();
            // The source comes from the mUrl field; the url parameter is not read.
            mMediaPlayer.setDataSource(mUrl);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures go through onError, which notifies the error listener and stops.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * 开始播放AssetFileDescriptor对象的音频文件
     *
     * @param afd
     * @param startPlayListerner
     */
    private void startPlay(AssetFileDescriptor afd, SoundPlayListerner startPlayListerner, SoundPlayErrorListerner soundPlayErrorListerner){
        registerSoundPlayErrorListerner(soundPlayErrorListerner);
        registerSoundPlayListener(startPlayListerner);
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void play(String url){
        play(url, null, null, null);
    }

    /**
     * 停止播放
     *
     */
    public void stop() {
        TLog.log("SoundPlayer stop");
        mState = State.STOP;
        // The listener hears onPlayStop before it is unregistered below.
        if (null != mSoundPlayListerner) {
            TLog.log("onPlayStop 333333");
            mSoundPlayListerner.onPlayStop(mPlayingId);
        }
        mPlayerService.submit(new Runnable() {
            @Override
            public void run() {
                // The player reset is queued, while listeners, focus, id and url are cleared at
                // once on the caller's thread.
                mMediaPlayer.reset();
            }
        });
        unRegisterSoundPlayErrorListerner();
        unRegisterSoundPlayListener();
        clearAudioFocus();
        LightOff();
        mPlayingId = null;
        mUrl = null;

    }

    /*播放失败监听*/
    public void registerSoundPlayErrorListerner(SoundPlayErrorListerner listerner){
        this.mSoundPlayErrorListerner = listerner;
    }

    public void unRegisterSoundPlayErrorListerner(){
        this.mSoundPlayErrorListerner = null;
    }

    public void registerSoundPlayListener(SoundPlayListerner listener){
        this.mSoundPlayListerner = listener;
    }

    public void unRegisterSoundPlayListener(){
        this.mSoundPlayListerner = null;
    }

    /**
     * 实现接口 OnAudioFocusChangeListener 此接口用于音频焦点的处理
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * 请求音频焦点
     *
     * @return
     */
    public boolean requestAudioFocus() {
        // Asks for lasting focus on the music stream; returns true only when the request is
        // granted.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清除音频焦点
     *
     */
    public void clearAudioFocus() {
        mAudioManager.abandonAudioFocus(this);
    }

    /**********************播放文件接口回调***********************/

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mSoundPlayErrorListerner != null) {
            mSoundPlayErrorListerner.onPlayError();
        }
        TLog.log("stop 333");
        // When MediaPlayer itself reports the error, returning false makes it also call
        // onCompletion, which by then only sets STOP because stop has cleared the listener.
        stop();
        return false;
    }

    /**
     * 播放完成
     *
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Listeners and audio focus stay in place after a natural end; only stop releases them.
        mState = State.STOP;
        if (null != mSoundPlayListerner) {
            mSoundPlayListerner.onPlayComplete(mPlayingId);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync finishes: starts at full volume on both channels, marks PLAYING,
        // notifies the listener and takes the wake lock.
        mMediaPlayer.start();
        mMediaPlayer.setVolume(1.0f, 1.0f);
        mState = State.PLAYING;
        if (null != this.mSoundPlayListerner) {
            mSoundPlayListerner.onPlayStart();
        }
        LightOn();
    }


    /**
     * Releases the player and nulls the static instance, so getInstance returns null afterwards.
     */
    public void onDestory(){
        mAudioManager = null;
        mMediaPlayer.release();
        mMediaPlayer = null;
        mMP3SoundPlayer = null;

    }
    /**获取播放状态
     * @return
     */
    public State getState(){
        return mState;
    }
    public String getUrl()
    {
        return mUrl;
    }
    public interface SoundPlayListerner{
        void onPlayStart();
        void onPlayStop(String id);
        void onPlayComplete(String id);
    }

    public interface SoundPlayErrorListerner{
        void onPlayError();
    }

    /**
     * Creates the wake lock once and holds it for the track's duration in milliseconds, for
     * example 30000 for a 30 s file.
     */
    private void LightOn()
    {
        if (mWakeLock == null)
        {
            PowerManager pm = (PowerManager) EvaluateSdkManager.getAppContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        }
        mWakeLock.acquire(mMediaPlayer.getDuration());
    }

    private void LightOff()
    {
        if (mWakeLock == null)
        {
            return;
        }
        // Re-acquires with a 1 ms timeout, so the hold lapses almost at once.
        mWakeLock.acquire(1);
    }

    public int getSystemValue(){
        // Falls back to 1 when onDestory has dropped the AudioManager.
        int value = 1;
        if (mAudioManager != null){
            value = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        return value;
    }

    /**
     * 设置播放进度
     *
     * @param seekTo 目标点“毫秒”
     */
    public void seekTo(int seekTo) {
        if (null != mMediaPlayer) {
            mMediaPlayer.seekTo(seekTo);
        }
    }
    /**
     * 暂停播放
     *
     */
    public void pause() {
        // Only a PLAYING player pauses; calls in STOP or PAUSE do nothing.
        if ((null != mMediaPlayer) && mState.equals(State.PLAYING)) {
            mState = State.PAUSE;
            mMediaPlayer.pause();
        }
    }
    /**
     * 播放暂停的音频
     *
     */
    public void play() {
        // Resumes only from PAUSE; a stopped or playing player is left as it is.
        if (mMediaPlayer != null && mState.equals(State.PAUSE)) {
            mState = State.PLAYING;
            mMediaPlayer.start();
        }
    }

    /**
     * 当前播放点
     *
     * @return ’秒‘
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        if ((null != mMediaPlayer) && mState.equals(State.PLAYING)) {
            // Milliseconds are truncated to whole seconds, so 12900 becomes 12; the result is 0
            // whenever the state is not PLAYING, including while paused.
            currentPosition = (mMediaPlayer.getCurrentPosition() / 1000);
        }
        return currentPosition;
    }

    /**
     * 播放文件总时长
     *
     * @return “秒”
     */
    public int getDuration() {
        int duration = 0;
        if ((null != mMediaPlayer) && mState.equals(State.PLAYING)) {
            // Same rule as getCurrentPosition: seconds, truncated, and 0 unless PLAYING.
            duration = (mMediaPlayer.getDuration() / 1000);
        }
        return duration;
    }


    //获取MP3文件时长
    public int getMp3Duration(AssetFileDescriptor afd, String id, SoundPlayListerner startPlayListerner, SoundPlayErrorListerner soundPlayErrorListerner){
        if (afd == null) {
            TLog.log("stop 222");
            stop();
            return 0;
        }
        int duration = 0;
        registerSoundPlayErrorListerner(soundPlayErrorListerner);
        registerSoundPlayListener(startPlayListerner);
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepare();
            duration = mMediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return duration;
    }

}
