/*
 * Hosts an asset-bundled HTML page in a WebView and acts as its native back end for speech
 * practice. The page sends a command name and JSON to JavaScriptInterface.callClient, and answers
 * go back through sendInfoToJs to the page's callHtml function. Recording runs through
 * RecordManager, whose PCM chunks pile up in onBufferReceived; mStopHandler ends the take, and
 * AsrTestTask scores it against the sentence with the shared AsrEngine. Finished work returns to
 * the main thread as mHandler messages, which are serialized with Gson. mRecData, mPlayAudioData,
 * recordfilepath, mIsBack and duringRecord are shared by the bridge thread, the main thread and
 * the scoring task.
 */
package com.zalvobex.evaluatesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvobex.evaluatesdk.EvaluationBean.RecordBean;
import com.zalvobex.evaluatesdk.EvaluationBean.WordBean;
import com.zalvobex.evaluatesdk.Utils.BracePostion;
import com.zalvobex.evaluatesdk.Utils.EndRecordBean;
import com.zalvobex.evaluatesdk.Utils.EvaluateSdkManager;
import com.zalvobex.evaluatesdk.Utils.FileUtils;
import com.zalvobex.evaluatesdk.Utils.PermissionUtils;
import com.zalvobex.evaluatesdk.Utils.TLog;
import com.zalvobex.evaluatesdk.media.RecordCallback;
import com.zalvobex.evaluatesdk.media.RecordManager;
import com.zalvobex.evaluatesdk.media.SoundPlayer;
import com.fennolor.AsrEngine;
import com.fennolor.BufferListener;
import com.fennolor.ByteArrayReader;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@NBSInstrumented
public class EvaluateActivity extends Activity implements BufferListener{

    public NBSTraceUnit _nbs_trace;
    private WebView mWebView;
    /**
     * Set by the page's startPractice command. When it is non-empty it adds a subfolder to every
     * recording path, so takes from different practices with the same para_sen file name land in
     * separate folders.
     */
    private String mPracticeId=null;
    private RecordManager mRecordManager;
    /**
     * Asset folder that holds the page. initWebView loads index.html from it, and asset lookups in
     * the duration test and in the data copy use it as a prefix.
     */
    private static String root_path = "tool.voice";
    /**
     * One-second progress ticker. startPbTimer creates it and stopPbTimer cancels it, and a new
     * one is always preceded by a cancel.
     */
    private Timer pbtimer;
    private TimerTask pbtimertask;
    /**
     * what codes for mHandler. MSG_RECORD_FINISH carries arg1 1 when scoring produced a result and
     * 0 otherwise. The two playback codes carry 1 for completion and 0 for an error.
     */
    private static final int MSG_PLAY_AUDIO_FINISH = 0x200;
    private static final int MSG_RECORD_FINISH = 0x201;
    private static final int MSG_PLAY_REC_FINISH = 0x202;
    private static final int MSG_GET_USER_CONFIG = 0x203;
    /**
     * The sentence being recorded. It is parsed from the startRecord JSON, then filled in by
     * AsrTestTask (word list and average) and by mHandler (durations and result) before it goes
     * back to the page.
     */
    private EvaluationBean mRecData;
    /**
     * The clip being played. Both startMp3Play and startRecPlay overwrite it, and the playback
     * result messages echo it back with a result code.
     */
    private EvaluationBean mPlayAudioData;
    private EvaluationBean mPlayRecData;
    private String audiopathfolder;
    String fileName;
    /**
     * Engine shared by every AsrTestTask run. It is created once in initAsrAndMedia2. It is
     * released either by onDestroy or by the last task that finishes after destruction, which
     * mAsrTasks and mDestroyed track.
     */
    private AsrEngine engine;
    private int mAsrTasks = 0;
    private boolean mDestroyed = false;
    private String recordfilepath;
    /**
     * True between startRecordAndEvaluate and stopRecording2. mStopHandler and stopMedia stop the
     * recorder only while it is set, so a repeated stop request does nothing.
     */
    boolean duringRecord = false;
    int indexDuringTest = -1;
    long recordtimestamp = 0;
    /**
     * All 16-bit samples of the current take, grown by onBufferReceived. It is set to null before
     * each new recording so that the previous take's samples are not scored again.
     */
    short[] AsrPcmBuffer = null;
    /**
     * When true, AsrTestTask splits the sentence into comma tokens itself, skipping empty ones and
     * tracking braces. When false, it uses the grammar's comma split unchanged.
     */
    private boolean englishsentence = true;
    /**
     * Set by the page's return or back command and cleared at the start of every command. While it
     * is set, the next playback callback or MSG_RECORD_FINISH is swallowed and clears it. This
     * keeps work cancelled by stopMedia from being reported to the page as a result.
     */
    private boolean mIsBack =false;
    private boolean isLoadIndexFinish = false;
    /**
     * When true, braces in the sentence mark word groups. The braces are stripped from the
     * grammar, and each group is later merged into one scored entry.
     */
    private boolean mIsYuan = true;
    /**
     * When set, the start commands first measure the reference MP3 from assets. Recording then
     * begins from getMp3Duration's onPlayStop callback instead of directly.
     */
    private boolean testDuration = false;
    private HomeWatcherReceiver mHomeWatcherReceiver;
    /**
     * Launch extras read in initdata. They are returned to the page by getUserConfig. Non-empty
     * book, unit or practice ids also turn off WebView back navigation in onKeyDown.
     */
    private String mUserName;
    private String mUserId;
    private String mBookId;
    private String mUnitId;
    private String mExternalPracticeId;
    private String mRootPath;
    private String mServerUrl;
    private String mStick;
    private String mAccessKey;
    private String mAccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The WebView must be looked up before initWebView configures it. The receivers registered
        // here are unregistered in onDestroy, so the two places must stay paired.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ckl_activity_evaluate);
        initdata();
        // Large and extra-large screen layouts rotate with the sensor; other devices are locked to
        // portrait.
        if (isPad(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mWebView = (WebView) findViewById(R.id.evaluate_webview);
        initWebView();
        initAsrAndMedia2();
        registerHomeReceiver();
        // The turnto broadcast goes to mTurnToReceiver, which forwards book, unit, practice and
        // stick to the page as a TurnTo call.
        IntentFilter intentFilter = new IntentFilter("com.dorlavio.ckl.evaluatesdk.turnto");
        registerReceiver(mTurnToReceiver,intentFilter);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Copies the launch extras into fields. A missing intent leaves all of them null.
     */
    private void initdata(){
        Intent intent = getIntent();
        if (intent != null){
            mUserName = intent.getStringExtra("user_name");
            mUserId = intent.getStringExtra("user_id");
            mBookId = intent.getStringExtra("book_id");
            mUnitId = intent.getStringExtra("unit_id");
            mExternalPracticeId = intent.getStringExtra("practice_id");
            mRootPath = intent.getStringExtra("root_path");

            mServerUrl = intent.getStringExtra("sever_url");
            mAccessKey = intent.getStringExtra("access_key");
            mAccessToken = intent.getStringExtra("access_token");
            mStick = intent.getStringExtra("config_stick");
        }
    }
    private void initWebView () {
        NBSWebLoadInstrument.setWebViewClient(mWebView, new WebViewClient());
        WebSettings settings = mWebView.getSettings();
        settings.setAllowFileAccess(true);

        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        settings.setTextZoom(100);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);

        // Calls the same setter as above through reflection. Any failure is only printed, so the
        // value from the direct call still stands.
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                Class<?> clazz = mWebView.getSettings().getClass();
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(mWebView.getSettings(), true);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Page alerts and confirms become non-cancelable native dialogs with a single OK button.
        // Returning true tells WebView the dialog is handled. Because OK calls confirm(), a page
        // confirm() can only resolve to true.
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                TLog.log("startRecord interface onJsAlert url=" + url + " message=" + message);
                AlertDialog.Builder b = new AlertDialog.Builder(EvaluateActivity.this);
                b.setTitle("");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        TLog.log("dialog");
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                TLog.log("startRecord interface onJsConfirm url=" + url + " message=" + message);
                AlertDialog.Builder b = new AlertDialog.Builder(EvaluateActivity.this);
                b.setTitle("");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TLog.log("dialog");
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create().show();
                return true;
            }
        };
        mWebView.setWebChromeClient(wvcc);
        // These overrides only log page lifecycle events and defer to the superclass, so URL
        // loading keeps its default behavior.
        NBSWebLoadInstrument.setWebViewClient(mWebView, new NBSWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                TLog.log("onPageStarted=" + url);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                TLog.log("onPageFinished=" + s);
            }

            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView, s);
                TLog.log("onLoadResource=" + s);
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                super.onPageCommitVisible(webView, url);
                TLog.log("onPageCommitVisible=" + url);
            }
        });
        // Exposes JavaScriptInterface to the page as window.android, so the page calls
        // android.callClient(name, json). The page is loaded only after the interface is added.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "android");
        mWebView.loadUrl("file:///android_asset/" + root_path + "/index.html");
    }

    /**
     * Entry point for page commands. WebView calls JavascriptInterface methods on a background
     * thread, not the main thread. For that reason, stop requests go through mStopHandler and
     * replies go through mHandler.
     */
    @NBSInstrumented
    public class JavaScriptInterface{

        /**
         * Dispatches on the command name; an empty name does nothing. Any exception, including
         * malformed JSON or a missing key, is logged and swallowed, so the page gets no reply for
         * a failed command.
         */
        @JavascriptInterface
        public void callClient(String filename,String param) {
            TLog.log("callClient interface filename=" + filename + " param=" + param);
            // Every command clears mIsBack, and only return/back sets it again. The suppression
            // therefore covers only callbacks that arrive before the page's next command.
            mIsBack = false;
            if (TextUtils.isEmpty(filename)) return;
            try {
                if (filename.equals("startRecord")) {
                    JSONObject object = NBSJSONObjectInstrumentation.init(param);
                    if (object != null) {
                        Gson mGsonx = new Gson();
                        mRecData = NBSGsonInstrumentation.fromJson(mGsonx, param, EvaluationBean.class);
                        if (mPracticeId != null && !TextUtils.isEmpty(mPracticeId)){
                            // The recording path is built from the paragraph and sentence indexes.
                            // With practiceId p1, para 2 and sen 3 it is <cache dir>/p1/2_3.mp3;
                            // without a practiceId it is <cache dir>/2_3.mp3. startRecPlay builds
                            // the same path to play this file back.
                            recordfilepath = audiopathfolder + File.separator + mPracticeId +File.separator +
                                    mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3" ;
                        }else {
                            recordfilepath = audiopathfolder + File.separator+
                                    mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3" ;
                        }
                        // With testDuration, recording starts later from getMp3Duration's
                        // onPlayStop callback, after the reference clip length has been stored in
                        // mRecData.
                        if (testDuration) {
                            String filePath = mRecData.getUrl();
                            filePath = root_path + filePath;
                            TLog.log("startRecord  filePath=" + filePath);
                            AssetManager assetManager = getAssets();
                            try {
                                AssetFileDescriptor afd = assetManager.openFd(filePath);
                                int duration = getMp3Duration(afd, "");
                                TLog.log("startRecord  duation=" + duration);
                                mRecData.setDuration(duration);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Log.i("testpcm","startRecord  filePath=" + recordfilepath);
                            // Drops the previous take's samples so that onBufferReceived starts a
                            // fresh array for this take.
                            AsrPcmBuffer = null;
                            System.gc();
                            startRecordAndEvaluate(mRecData.getSentence(), recordfilepath);
                        }
                    }
                } else if (filename.equals("startRecord2")) {
                    JSONObject object = NBSJSONObjectInstrumentation.init(param);
                    if (object != null) {
                        Gson mGsonx = new Gson();
                        mRecData = NBSGsonInstrumentation.fromJson(mGsonx, param, EvaluationBean.class);
                        if (mPracticeId != null && !TextUtils.isEmpty(mPracticeId)){
                            recordfilepath = audiopathfolder + File.separator + mPracticeId +File.separator +
                                    mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3" ;
                        }else {
                            recordfilepath = audiopathfolder + File.separator+
                                    mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3" ;
                        }
                        if (testDuration) {
                            String filePath = mRecData.getUrl();
                            filePath = root_path + filePath;
                            TLog.log("startRecord  filePath=" + filePath);
                            AssetManager assetManager = getAssets();
                            try {
                                AssetFileDescriptor afd = assetManager.openFd(filePath);
                                int duration = getMp3Duration(afd, "");
                                TLog.log("startRecord  duation=" + duration);
                                mRecData.setDuration(duration);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // startRecord2 needs a recordList. Without one the command is ignored
                            // and nothing is recorded.
                            if (mRecData.getRecordList() == null){
                                return;
                            }
                            // Joins the sentences of all list entries with no separator and adds
                            // up their durations, so the automatic stop covers the whole group.
                            // Durations 1500 and 2000 give 3500, and startRecordAndEvaluate then
                            // waits 7000 ms.
                            StringBuilder sb = new StringBuilder();
                            float duaration = 0;
                            for (int i = 0; i < mRecData.getRecordList().size(); i++) {
                                RecordBean bean = mRecData.getRecordList().get(i);
                                sb.append(bean.getSentence());
                                duaration += bean.getDuration();
                            }
                            mRecData.setSentence(sb.toString());
                            mRecData.setDuration(duaration);
                            TLog.log("startrecord2 duration=" + duaration);
                            Log.i("testpcm"," startRecord recordfilepath = " + recordfilepath);
                            AsrPcmBuffer = null;
                            System.gc();
                            startRecordAndEvaluate(mRecData.getSentence(),recordfilepath);
                        }
                    }
                } else if (filename.equals("endRecord")) {
                    // what 0 means stop and score. Removing pending what-0 messages first cancels
                    // the automatic timeout, so the take is stopped only once.
                    mStopHandler.removeMessages(0);
                    Message msg = mStopHandler.obtainMessage(0);
                    mStopHandler.sendMessage(msg);
                    TLog.log("mStopHandler  1111");
                } else if (filename.equals("pauseRecord")) {
                    // what 1 stops without scoring. Both pending codes are cleared so that a
                    // queued timeout cannot trigger scoring later.
                    mStopHandler.removeMessages(0);
                    mStopHandler.removeMessages(1);
                    Message msg = mStopHandler.obtainMessage(1);
                    mStopHandler.sendMessage(msg);
                } else if (filename.equals("playOriginalAudio")) {
                } else if (filename.equals("startMp3Play")) {
                    // Plays the page-given URL as original audio, using para_sen as the play id.
                    // The finish is reported as EndMp3Play.
                    mPlayAudioData = null;
                    Gson mGsonx = new Gson();
                    mPlayAudioData = NBSGsonInstrumentation.fromJson(mGsonx, param, EvaluationBean.class);
                    String filePath = mPlayAudioData.getUrl();
                    TLog.log("startMp3Play  filePath=" + filePath);
                    playAudio(filePath,mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex(),true);
                }else if (filename.equals("pauseMp3Play")){
                    pauseAudio();
                }else if (filename.equals("continueMp3Play")){
                    resumeAudio();
                }else if(filename.equals("startPractice")){
                    // An empty param keeps the previous mPracticeId. getString throws if
                    // practiceId is absent, and the outer catch logs that.
                    if (param == null || TextUtils.isEmpty(param)){
                        return;
                    }
                    JSONObject object = NBSJSONObjectInstrumentation.init(param);
                    if (object != null){
                       mPracticeId = object.getString("practiceId");
                    }
                }else if (filename.equals("close")){
                    finish();
                }else if (filename.equals("return") || filename.equals("back")){
                    // Marks the upcoming callbacks as cancelled before stopMedia stops recording
                    // and playback.
                    mIsBack = true;
                    stopMedia();
                }else if(filename.equals("startRecPlay")){
                    // Rebuilds the recording path of the given sentence from its indexes and plays
                    // that file. Completion is reported as EndRecPlay.
                    JSONObject object = NBSJSONObjectInstrumentation.init(param);
                    if (object != null) {
                        Gson mGsonx = new Gson();
                        mPlayAudioData = NBSGsonInstrumentation.fromJson(mGsonx, param, EvaluationBean.class);
                        if (mPracticeId != null && !TextUtils.isEmpty(mPracticeId)){
                            recordfilepath = audiopathfolder + File.separator + mPracticeId +File.separator +
                                    mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex() + ".mp3" ;
                        }else {
                            recordfilepath = audiopathfolder + File.separator+
                                    mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex() + ".mp3" ;
                        }
                        playAudio(recordfilepath,mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex(),false);
                    }
                }else if (filename.equals("getUserConfig")){
                    // Posted to mHandler so that the reply's loadUrl runs on the main thread.
                    mHandler.sendEmptyMessage(MSG_GET_USER_CONFIG);
                }
            }catch (Exception e){
                TLog.log("catch e=" + e.toString());
            }
        }
    }

    /**
     * Calls callHtml(funName, param) in the page by loading a javascript: URL, with both arguments
     * quoted by toJsString. It does nothing once onDestroy has nulled the WebView. WebView must be
     * driven from the main thread, which holds for mHandler and the receivers.
     */
    public void sendInfoToJs(final String funName,final String param){
        if (mWebView == null) return;
        TLog.log("sendInfoToJs funName=" + funName + " param=" + param);
        mWebView.loadUrl("javascript:callHtml(" + toJsString(funName) + "," + toJsString(param) + ")");
    }

    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * RecordManager calls this with raw recording bytes. Each pair of bytes becomes one short
     * sample, and an odd trailing byte is dropped by the integer division. The first chunk creates
     * AsrPcmBuffer; later chunks copy the old and new samples into a larger array. Chunks of 320
     * and 640 bytes give 160 and then 480 samples.
     */
    @Override
    public void onBufferReceived(byte[] buffer, int bufferReadResult) {
        int total = bufferReadResult;
        ByteArrayReader dsR = new ByteArrayReader(buffer);
        if(AsrPcmBuffer == null){
            Log.i("testpcm","onBufferReceived AsrPcmBuffer == null");
            AsrPcmBuffer  = new short[total / 2];
            for(int i = 0;i < AsrPcmBuffer.length;i++){
                AsrPcmBuffer[i] = dsR.readShort(i * 2);
            }
        }else {
            Log.i("testpcm","onBufferReceived AsrPcmBuffer != nul");
            int newlen = total / 2;
            int oldlen = AsrPcmBuffer.length;
            short[] tmpo = new short[newlen + oldlen];
            for (int i = 0; i < AsrPcmBuffer.length; i++) {
                tmpo[i] = AsrPcmBuffer[i];
            }
            for (int i = 0; i < newlen; i++) {
                tmpo[oldlen + i] = dsR.readShort(i * 2);
            }
            AsrPcmBuffer = tmpo;
        }
    }

    /**
     * Standalone recognition check that uses its own local engine and a fixed grammar, separate
     * from the shared field. It feeds the samples and builds a report of the result count, the
     * overall score and quality, and each word's times and id. It shows the report as a long toast
     * and returns true when at least one word came back. The local engine is always released.
     * pcmfile and index are not read.
     */
    public boolean onResults(String pcmfile,Integer index,short[] pcmbuffer) {
        AsrEngine engine = new AsrEngine();
        boolean success = false;

        String grammar = "一九七八？,你好，,吃了吗！,你，好";
        boolean fLoad = engine.setGrammar(grammar, 0x804, false);
        String responseInfo = "";
        TLog.log("Asr onResults out total  = " + " " + pcmbuffer.length + " fLoad = " + fLoad);
        if (fLoad && engine.beginRecognition()) {
            engine.feedAudio(pcmbuffer);
            int nCount = engine.getResultCount();

            responseInfo += String.format("nCount=%d\n", nCount);
            TLog.log("Asr onResults  score = " + engine.getStatus());
            float startTime = engine.getScore();
            float endTime = engine.getQuality();
            responseInfo += String.format("all time:[%f, %f]\n", startTime, endTime);
            AsrEngine.WordResult[] ws = engine.getResults();
            if (ws != null) {
                int count = ws.length;
                for (int j = 0; j < count; j++) {
                    startTime = ws[j].startTime;
                    endTime = ws[j].endTime;
                    responseInfo += String.format("%s:[%f, %f] %d\n", ws[j].text, startTime, endTime, ws[j].wordId);
                    TLog.log("Asr onResults " + ws[j].text + " " + ws[j].wordId);
                }
                if (count > 0){
                    success =  true;
                }
            }
            engine.endRecognition();
        }
        engine.release();
        if (TextUtils.isEmpty(responseInfo))
        {
            responseInfo = "no ASR result!";
        }
        responseInfo = responseInfo.trim();
        Toast.makeText(EvaluateActivity.this, responseInfo,
                Toast.LENGTH_LONG).show();
        return success;
    }

    public void onBeginningOfTest() {
    }

    /**
     * Scores one finished take on a background thread. It turns the sentence into a grammar and a
     * word list, runs the shared engine over the samples, grades each word into mRecData's word
     * list, and posts MSG_RECORD_FINISH. stopRecording2 raises mAsrTasks before execute, and
     * onPostExecute lowers it. Of the constructor values, only pcmbuffer is read.
     */
    private class AsrTestTask extends AsyncTask<Void, Void, Boolean>{
        private String mp3file;
        private short[] pcmbuffer;
        private int sentenceid;
        private long timestamp;
        private JSONObject evaljson;
        private int confidence;

        public AsrTestTask(String mp3file,int sentenceid,short[] pcmbuffer,long timestamp){
            this.mp3file = mp3file;
            this.sentenceid = sentenceid;
            this.pcmbuffer = pcmbuffer;
            this.timestamp = timestamp;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Punctuation becomes spaces and one pass collapses double spaces. Spaces then become
            // commas, and one leading and one trailing comma are trimmed. "Hello, {big dog}!"
            // gives "Hello,{big,dog}". A run of three or more spaces still leaves empty tokens.
            String testdata = "";
            testdata = mRecData.getSentence();
            TLog.log("doInBackground testdata=" + testdata);
            testdata = testdata.replace(",", " ");
            testdata = testdata.replace(".", " ");
            testdata = testdata.replace("?", " ");
            testdata = testdata.replace("!", " ");
            testdata = testdata.replace("-", " ");
            testdata = testdata.replace("—", " ");
            testdata = testdata.replace("\"", " ");
            testdata = testdata.replace("…", " ");
            testdata = testdata.replace(")", " ");
            testdata = testdata.replace("  ", " ");
            TLog.log("0000 begin testdata=" + testdata);
            String finaltest = testdata.replace(" ",",");
            if (finaltest.startsWith(",")){
                finaltest = finaltest.substring(1);
            }
            if (finaltest.endsWith(",")){
                finaltest = finaltest.substring(0,finaltest.length() - 1);
            }
            TLog.log("222 begin testdata=" + finaltest);
            List<BracePostion> bps = new ArrayList<BracePostion>();
            // the grammar has the braces removed, the word split below keeps them to find the brace groups
            String grammar = finaltest;
            // For the sample above, the engine gets "Hello,big,dog".
            if (mIsYuan) {
                grammar = grammar.replace("{", "");
                grammar = grammar.replace("}", "");
            }
            boolean fLoad = engine.setGrammar(grammar, 0x804, false);
            TLog.log("doInBackground begin testdata=" + grammar + " fLoad=" + fLoad);
            String[] ws = null;
            // Builds ws, the scored words in sentence order, skipping empty tokens. With mIsYuan
            // each brace is stripped, and a "{" token followed later by a "}" token records a
            // BracePostion over their indexes. The sample yields Hello, big, dog and a group from
            // 1 to 2. A "}" with no open "{" only loses its brace.
            if (englishsentence){
                int len = 0;
                String[] tmp = finaltest.split(",");
                int count = tmp.length;
                for(int j = 0;j < count;j++){
                    if (!TextUtils.isEmpty(tmp[j])){
                        len++;
                    }
                }
                ws = new String[len];
                int m = 0;
                int beginNum = -1;
                for (int j = 0; j < count; j++) {
                    if (!TextUtils.isEmpty(tmp[j])) {
                        if (mIsYuan) {
                            if (tmp[j].contains("{")) {
                                ws[m] = tmp[j].replace("{", "");
                                beginNum = m;
                            } else if (tmp[j].contains("}")) {
                                ws[m] = tmp[j].replace("}", "");
                                if (beginNum >= 0) {
                                    BracePostion bp = new BracePostion(beginNum, m);
                                    bps.add(bp);
                                    beginNum = -1;
                                }
                            }else {
                                ws[m] = tmp[j];
                            }
                        }else {
                            ws[m] = tmp[j];
                        }
                        m++;
                    }
                }
            }else {
                // Without englishsentence, the comma split keeps empty tokens, and they are scored
                // like any other word.
                ws = grammar.split(",");
            }
            boolean isRevog = false;
            // Scoring runs only when the grammar loaded and recognition began. Otherwise the word
            // list is left untouched and the task reports false.
            if (fLoad && engine.beginRecognition()) {
                engine.feedAudio(pcmbuffer);
                engine.getResultCount();
                int test = 0;
                AsrEngine.WordResult[] pptmpAsrWords = engine.getResults();
                // Reuses mRecData's word list and clears it, so the page receives only this take's
                // words.
                List<WordBean> wbs = mRecData.getWordList();
                if (wbs == null){
                    wbs = new ArrayList<WordBean>();
                    mRecData.setWordList(wbs);
                }else {
                    wbs.clear();
                }
                if (pptmpAsrWords != null) {
                    int count = pptmpAsrWords.length;
                    int len = ws.length;
                    for (int j = 0; j < len; j++) {
                        WordBean wb = new WordBean();
                        String word = ws[j];
                        // Each expected word is looked up in the recognizer's results. Scores are
                        // summed into test, and confidence is their integer mean over all expected
                        // words: grades 90, 72 and 5 give 167 / 3 = 55.
                        int score = getWordScore(pptmpAsrWords, ws[j]);
                        wb.setWord(word);
                        wb.setGrade(score);
                        TLog.log("Asr onResults ws orgiin " + word + " score=" + score);
                        if (score != -1) {
                            test += score;
                        }
                        wbs.add(wb);
                    }
                    TLog.log("Asr onResults confidence= " + test);
                    confidence = (int) ((float) test / (float) ws.length);
                    TLog.log("Asr onResults confidence= " + confidence + " words.length=" + ws.length);
                    // The average is stored, and the take counts as recognized, only when the
                    // engine returned at least one word.
                    if (count > 0) {
                        isRevog = true;
                        mRecData.setAverage(confidence);
                    }
                }else {
                    // With no result array, every word gets grade -1 and the average is 0. The
                    // take still counts as recognized, so the page receives the word list.
                    TLog.log("Asr onResults  noresult ");
                    int len = ws.length;
                    for (int j = 0; j < len; j++){
                        WordBean wb = new WordBean();
                        wb.setWord(ws[j]);
                        wb.setGrade(-1);
                        wbs.add(wb);
                        TLog.log("Asr onResults  fake " + ws[j] + " 0");
                    }
                    confidence = 0;
                    mRecData.setAverage(0);
                    isRevog = true;
                }

                // Each brace group's words are replaced by one entry "{w1 w2}" whose grade is the
                // integer mean of theirs; big 80 and dog 60 become "{big dog}" 70. Groups are
                // handled last to first, and words within a group end to begin, so removals never
                // shift indexes that are still to be read.
                if (mIsYuan){
                    Log.i("testbrace","begin");
                    if (bps != null && bps.size() > 0){
                        for (int k = bps.size() - 1;k >=0 ;k--){
                            int begin = bps.get(k).beginPos;
                            int end = bps.get(k).endPos;
                            String startWord = "{" + wbs.get(begin).getWord();
                            String endWord = wbs.get(end).getWord() + "}";
                            StringBuilder sb = new StringBuilder("}");
                            int grade = 0;
                            for (int m = end;m >= begin;m--){
                                if (m == end) {
                                    sb.insert(0,  wbs.get(m).getWord());
                                }else {
                                    sb.insert(0,  wbs.get(m).getWord() + " ");
                                }
                                grade += wbs.get(m).getGrade();
                                Log.i("testbrace","sb=" + sb.toString() + " grade=" + grade);
                                wbs.remove(m);
                            }
                            sb.insert(0,"{");
                            WordBean wbn = new WordBean();
                            wbn.setWord(sb.toString());
                            wbn.setGrade(grade / (end -begin + 1));
                            wbs.add(begin,wbn);
                        }
                    }
                }
                engine.endRecognition();
            }
            return isRevog;
        }

        /**
         * Runs on the main thread. If the activity is already destroyed, the last task to finish
         * releases the shared engine. The outcome is then posted to mHandler as arg1 1 or 0.
         */
        @Override
        protected void onPostExecute(Boolean bValue) {
            super.onPostExecute(bValue);
            mAsrTasks--;
            if (mDestroyed && mAsrTasks == 0) {
                engine.release();
            }
            Message msg = mHandler.obtainMessage(MSG_RECORD_FINISH);
            if (bValue) {
                msg.arg1 = 1;
            }else {
                msg.arg1 = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Takes the first result whose text equals word and whose valid flag is false, then sets that
     * flag so a repeated word in the sentence uses a later result. Its wordId is scaled: 60 or
     * more times 1.5, above 30 times 1.8, above 0 times 2.3, capped at 100; compound assignment
     * truncates the product to int. So 70 gives 100, 40 gives 72 and 20 gives 46. A raw 0, or no
     * match at all, gives a random value from 1 to 10.
     */
    private int getWordScore(AsrEngine.WordResult[] arrs,String word){
        int score = 0;
        int length = arrs.length;
        int nr = -1;
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            AsrEngine.WordResult wordResult = arrs[i];
            String text = wordResult.text;
            if(!TextUtils.isEmpty(text) && text.equals(word) && !wordResult.valid){
                nr = i;
                score = wordResult.wordId;
                wordResult.valid = true;
                break;
            }
        }
        if (nr != -1){
            if (score >= 60){
                score *= 1.5;
            } else if (score > 30){
                score *= 1.8;
            }else if (score > 0){
                score *= 2.3;
            } else if (score == 0) {
                score = random.nextInt(10) + 1;
                TLog.log("getWordScore score=" + score);
            }
            if (score > 100){
                score = 100;
            }
        }else {
            score = random.nextInt(10) + 1;
            TLog.log("getWordScore ret=" + score);
        }
        return score;
    }

    /**
     * Ends a recording on the main thread. what 1 (pauseRecord) stops without scoring; any other
     * what (the timeout or endRecord) stops and starts scoring. A message that arrives when no
     * recording is running only stops the progress timer.
     */
    private final Handler mStopHandler = new Handler(){
        public void handleMessage(Message msg) {
            stopPbTimer();
            if (duringRecord) {
                int type = msg.what;
                TLog.log("mStopHandler what=" + type);
                if (type == 1) {
                    stopRecording2(false);
                } else {
                    stopRecording2(true);
                }
            }
        }
    };

    /**
     * Progress accumulated by the timer ticks. ProgressHandler receives it in arg1 and passes it
     * to the default handling.
     */
    int new_progress = 0;
    private Handler ProgressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Ticks once a second starting at once, adding progress_delta to new_progress each time. The
     * delta is 100000 / duration, rounded, which reaches 100 after duration milliseconds: 5000
     * gives 20 and 3000 gives 33. Any running timer is cancelled first.
     */
    private void startPbTimer(long duration){
        stopPbTimer();
        final int progress_delta = (int)(100000.0f/duration + 0.5f);
        TLog.log("asr progress startPbTimerun  " + duration + " delta = " + progress_delta);
        pbtimer = new Timer();
        pbtimertask = new TimerTask() {
            @Override
            public void run() {
                new_progress += progress_delta;
                Message ppmsg = ProgressHandler.obtainMessage(0,new_progress,0);
                ProgressHandler.sendMessage(ppmsg);
            }
        };
        new_progress = 0;
        pbtimer.schedule(pbtimertask,0,1000);
    }

    /**
     * Works when no timer is running. It also drops queued progress messages, so no stale tick is
     * handled after the stop.
     */
    private void stopPbTimer(){
        if(pbtimer != null){
            pbtimer.cancel();
            pbtimer = null;
        }
        if(pbtimertask != null){
            pbtimertask.cancel();
            pbtimertask	= null;
        }
        ProgressHandler.removeMessages(0);
    }

    /**
     * Receives permission outcomes from PermissionUtils keyed by request 7 or 1. A denial (arg1 0)
     * shows the storage/audio permission toast; a grant does nothing more here.
     */
    Handler handlerAudioPession = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 7) {
                if (msg.arg1 == 1) {
                } else {
                    if (msg.arg1 == 0){
                        Toast.makeText(EvaluateActivity.this, getString(R.string.permission_storage_audio), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (msg.what == 1) {
                if (msg.arg1 == 1) {
                } else {
                    if (msg.arg1 == 0){
                        Toast.makeText(EvaluateActivity.this, getString(R.string.permission_storage_audio), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops media first so that no recording keeps feeding a task. The engine is released here
     * only if no scoring task is pending; otherwise the last AsrTestTask releases it. The WebView
     * is blanked, its history cleared, destroyed and nulled, so later sendInfoToJs calls return
     * early. Both receivers from onCreate are unregistered.
     */
    @Override
    protected void onDestroy() {
        stopMedia();
        mDestroyed = true;
        if (mAsrTasks == 0) {
            engine.release();
        }
        if (mWebView != null) {
            try {
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
                mWebView.clearHistory();
                mWebView.destroy();
                mWebView = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
        unregisterHomeReceiver();
        unregisterReceiver(mTurnToReceiver);
    }

    /**
     * Cancels queued progress, timeout and record/play result messages so that nothing from the
     * interrupted work reaches the page. It then stops a running recording without scoring, and
     * stops the timer and playback. Used by back/return, the home key and onDestroy.
     */
    private void stopMedia(){
        ProgressHandler.removeMessages(0);
        mStopHandler.removeMessages(0);
        mHandler.removeMessages(MSG_RECORD_FINISH);
        mHandler.removeMessages(MSG_PLAY_AUDIO_FINISH);
        if (duringRecord){
            stopRecording2(false);
        }
        stopPbTimer();
        stopAudio();
    }

    /**
     * Points RecordManager at filePath and installs a callback that measures the take's length in
     * mRecTime. It then starts recording and arms an automatic stop at twice the sentence
     * duration, with a minimum of 3000 ms: 1200 gives 3000 and 4000 gives 8000. It does nothing if
     * RecordManager is missing. nr is not read.
     */
    private void startRecordAndEvaluate(String nr,String filePath) {
        if (mRecordManager != null){
            mRecordManager.setRecordFilePath(filePath);
            mRecordManager.setRecordCallback(new RecordCallback() {
                @Override
                public void recordStart() {
                    mRecTime = System.currentTimeMillis();
                    TLog.log("recordStart mRecTime=" + mRecTime);
                }

                @Override
                public File recordEnd(String tmp,long length) {
                    // Turns the start timestamp into elapsed milliseconds, which mHandler sends as
                    // RecDuration.
                    mRecTime = System.currentTimeMillis() - mRecTime;
                    TLog.log("recordEnd mRecTime=" + mRecTime);
                    return null;
                }

                @Override
                public void recordError() {
                    mRecTime = System.currentTimeMillis() - mRecTime;
                }
            });
            mRecordManager.onClick(1);
            duringRecord = true;
            float delay = mRecData.getDuration() * 2;
            if (delay < 3000){
                delay = 3000;
            }
            TLog.log("mStopHandler 00");
            mStopHandler.removeMessages(0);
            mStopHandler.sendEmptyMessageDelayed(0,(int)delay);
        }
    }

    /**
     * Requests storage permission and then audio permission. It creates RecordManager with this
     * activity as its BufferListener, so PCM reaches onBufferReceived, and picks the cache folder
     * for recordings. It creates the shared engine and starts it on the copied model data only
     * when that path exists; setIntOption is applied either way.
     */
    private void initAsrAndMedia2(){
        if(PermissionUtils.checkWriteExternalStorage(this,handlerAudioPession)){
            PermissionUtils.checkAudioWithReturn(this,handlerAudioPession);
        }
        mRecordManager = new RecordManager(this);
        mRecordManager.setRecordListener(this);
        audiopathfolder = FileUtils.getCacheRootDir(this);
        AsrEngine.isLibraryLoaded();
        engine = new AsrEngine();
        String dataPath = FileUtils.copyData(EvaluateActivity.this);
        File file = new File(dataPath);
        if(file != null && file.exists()) {
            TLog.log("ngine.create=" + engine.start("", dataPath));
        }
        engine.setIntOption(3,5000);
    }

    /**
     * Results for request codes 1 and 7 are passed on to permissionHandler as 1 for a single
     * granted permission and 0 for anything else, including the empty result of a cancelled
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.show(permissionHandler, 1, 1);
                } else {
                    PermissionUtils.show(permissionHandler, 1, 0);
                }
                break;
            case 7:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.show(permissionHandler, 7, 1);
                } else {
                    PermissionUtils.show(permissionHandler, 7, 0);
                }
                break;
        }
    }

    /**
     * A grant of request 1 goes on to check the audio permission, which chains the two requests.
     * Denials are not acted on here.
     */
    private Handler permissionHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 1) {

                switch (msg.what) {
                    case 1:
                        PermissionUtils.checkAudioWithReturn(EvaluateActivity.this, permissionHandler);
                        break;
                }
            } else if (msg.arg1 == 0) {
                int i = msg.what;
            }
        }
    };

    private void stopRecording2(boolean needasrtest){
        stopRecording2(needasrtest,false);
    }

    /**
     * Stops the recorder and, when asked, starts AsrTestTask on the samples gathered so far.
     * mAsrTasks is raised before execute so that onDestroy treats the task as pending. The
     * recording state is reset in both cases. issave is not read.
     */
    private void stopRecording2(boolean needasrtest,boolean issave){
        TLog.log("stopRecording begin");
        try {
            mRecordManager.stopRecord();
            TLog.log("stopRecording begin recordfilepath=" + recordfilepath + " needasrtest=" + needasrtest);
            File file = new File(recordfilepath);
            if(file.exists()){
                TLog.log("stopRecording file exist=" + recordfilepath);
            }else{
                TLog.log("stopRecording file not exist=" + recordfilepath);
            }
            if(needasrtest){
                TLog.log("stopRecording  AsrTestTask begin");
                // The task gets the current array reference. The next start command sets the field
                // to null instead of clearing the array, so the task's samples stay intact.
                AsrTestTask task = new AsrTestTask(recordfilepath,indexDuringTest,AsrPcmBuffer,recordtimestamp);
                mAsrTasks++;
                task.execute();
                TLog.log("asr start eval ....");
            }else{
                TLog.log("stopRecording  AsrTestTask delete");
                file = new File(recordfilepath);
                if(file != null && file.exists()){
                }
            }
            duringRecord = false;
            indexDuringTest = -1;
            recordtimestamp = 0;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Playback goes through the SoundPlayer singleton, so stop, pause and resume act on whatever
     * clip it is currently playing.
     */
    private void stopAudio(){
        TLog.log("stop 111");
        SoundPlayer.getInstance().stop();
    }

    private void pauseAudio(){
        SoundPlayer.getInstance().pause();
    }

    private void resumeAudio(){
        SoundPlayer.getInstance().play();
    }

    /**
     * Plays a file or URL with unitId as the play id. Completion or error is posted as
     * MSG_PLAY_AUDIO_FINISH for original audio, or MSG_PLAY_REC_FINISH for a recording, with arg1
     * 1 or 0. If mIsBack is set, the first callback clears it and reports nothing.
     */
    private void playAudio(String path,String unitId, final boolean isPlayOriginAudio){
        SoundPlayer.getInstance().play(path, unitId,new SoundPlayer.SoundPlayListerner() {
            @Override
            public void onPlayComplete(String PlayingId) {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
                TLog.log("onPlayStop=" + mPlayAudioData.toString());
                if (isPlayOriginAudio) {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_REC_FINISH);
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onPlayStart() {

            }

            @Override
            public void onPlayStop(String unitId) {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
            }
        },new SoundPlayer.SoundPlayErrorListerner() {
            @Override
            public void onPlayError() {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
                TLog.log("onPlayError=" + mPlayAudioData.toString());
                if (isPlayOriginAudio) {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_REC_FINISH);
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Asset-descriptor variant. It reports completion or error as MSG_PLAY_AUDIO_FINISH in every
     * case, with the same mIsBack suppression.
     */
    private void playAudio(AssetFileDescriptor afd,final String unitId){
        SoundPlayer.getInstance().play(afd,unitId,new SoundPlayer.SoundPlayListerner() {
                    @Override
                    public void onPlayComplete(String PlayingId) {
                        if (mIsBack){
                            mIsBack = false;
                            return;
                        }
                        TLog.log("afd onPlayComplete= " + "unitId=" + unitId + " PlayingId=" + PlayingId);
                        Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onPlayStart() {

                    }

                    @Override
                    public void onPlayStop(String stoppedId) {
                        if (mIsBack){
                            mIsBack = false;
                            return;
                        }
                    }
                },new SoundPlayer.SoundPlayErrorListerner() {
                    @Override
                    public void onPlayError() {
                        if (mIsBack){
                            mIsBack = false;
                            return;
                        }
                        TLog.log("onPlayError=" + mPlayAudioData.toString());
                        Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                        msg.arg1 = 0;
                        mHandler.sendMessage(msg);
                    }
                }
        );
    }

    /**
     * Returns the duration that SoundPlayer reads from the asset. The listener stops playback as
     * soon as it starts. When onPlayStop arrives, it resets the sample buffer and starts the
     * recording, which is how the testDuration path in callClient begins recording.
     */
    private int getMp3Duration(AssetFileDescriptor afd,String eqId){
        int duration = 0;
        duration = SoundPlayer.getInstance().getMp3Duration(afd, eqId, new SoundPlayer.SoundPlayListerner() {
                    @Override
                    public void onPlayComplete(String PlayingId) {
                    }

                    @Override
                    public void onPlayStart() {
                        TLog.log("getMp3Duration onPlayStart ");
                        TLog.log("stop 000");
                        SoundPlayer.getInstance().stop();
                    }

                    @Override
                    public void onPlayStop(String unitId) {
                        TLog.log("getMp3Duration onPlayStop");
                        AsrPcmBuffer = null;
                        System.gc();
                        startRecordAndEvaluate(mRecData.getSentence(),recordfilepath);
                    }
                },new SoundPlayer.SoundPlayErrorListerner() {
                    @Override
                    public void onPlayError() {
                    }
                }
        );
        return duration;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            }
        }
    }

    /**
     * True for large and extra-large screen layouts. SCREENLAYOUT_SIZE_MASK isolates the size bits
     * before the comparison.
     */
    public static boolean isPad(Context context) {
        if ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private long mRecTime;
    /**
     * Runs on the main thread and turns finished work into page calls. MSG_RECORD_FINISH is
     * dropped when mIsBack is set or mRecData is null; otherwise the elapsed time and result are
     * stored and an EndRecordBean goes out as EndRecord. Playback results echo mPlayAudioData with
     * its result code. MSG_GET_USER_CONFIG returns the launch extras as GetUserConfig.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.what;
            int result = msg.arg1;
            String jsonStr = "";
            switch (type) {
                case MSG_RECORD_FINISH:
                    Log.i("callClient","MSG_RECORD_FINISH");
                    if (mIsBack){
                        mIsBack = false;
                        return;
                    }
                    if (mRecData != null){
                        Log.i("callClient","MSG_RECORD_FINISH 00");
                        // Elapsed recording time measured by the RecordCallback in
                        // startRecordAndEvaluate.
                        mRecData.setRecDuration((int)mRecTime);
                        mRecData.setMp3Duration(mRecData.getMp3Duration());
                        mRecData.setResult(result);
                        EndRecordBean bean = getEndBeanData(mRecData);
                        try {
                            Gson mGsonx = new Gson();
                            jsonStr = NBSGsonInstrumentation.toJson(mGsonx, bean);
                            TLog.log("MSG_RECORD_FINISH=" + jsonStr);
                            Log.i("testbrace","MSG_RECORD_FINISH=" + jsonStr);
                            sendInfoToJs("EndRecord",jsonStr);
                        }catch (Exception e){

                        }
                    }
                    break;
                case MSG_PLAY_AUDIO_FINISH:
                    if (mPlayAudioData != null){
                        mPlayAudioData.setResult(result);
                        Gson mGsonx = new Gson();
                        jsonStr = NBSGsonInstrumentation.toJson(mGsonx, mPlayAudioData);
                        TLog.log("MSG_PLAY_AUDIO_FINISH=" + jsonStr);
                        sendInfoToJs("EndMp3Play",jsonStr);
                    }
                    break;
                case MSG_PLAY_REC_FINISH:
                    if (mPlayAudioData != null){
                        mPlayAudioData.setResult(result);
                        Gson mGsonx = new Gson();
                        jsonStr = NBSGsonInstrumentation.toJson(mGsonx, mPlayAudioData);
                        TLog.log("MSG_PLAY_REC_FINISH=" + jsonStr);
                        sendInfoToJs("EndRecPlay",jsonStr);
                    }
                    break;
                case MSG_GET_USER_CONFIG:
                    UserConfigBean bean = new UserConfigBean();
                    bean.setUserName(mUserName);
                    bean.setUnitId(mUnitId);
                    bean.setUserId(mUserId);
                    bean.setPracticeId(mExternalPracticeId);
                    bean.setBookId(mBookId);
                    // The data URL is the root path with a trailing separator added.
                    bean.setDataUrl(mRootPath + File.separator);
                    bean.setServerUrl(mServerUrl);
                    bean.setAccessKey(mAccessKey);
                    bean.setAccessToken(mAccessToken);
                    bean.setStick(mStick);
                    Gson mGsonx = new Gson();
                    jsonStr = NBSGsonInstrumentation.toJson(mGsonx, bean);
                    TLog.log("MSG_GET_USER_CONFIG=" + jsonStr);
                    sendInfoToJs("GetUserConfig",jsonStr);
                    break;
            }
        }
    };

    /**
     * Counts getEndBeanData calls; the count is used only in the log.
     */
    private int times = 0;
    /**
     * Copies the fields the page needs into an EndRecordBean. Url is a list holding every
     * recordList entry's URL for a grouped sentence, or just the bean's own URL otherwise. Double
     * quotes are removed from the sentence. A null bean gives an empty EndRecordBean.
     */
    private EndRecordBean getEndBeanData(EvaluationBean bean){
        EndRecordBean mEndRecordBean = new EndRecordBean();
        if (bean != null){
            List<String> listUrl = new ArrayList<String>();
            List<RecordBean> list = bean.getRecordList();
            if (list != null && list.size() > 0){
                for (int i = 0;i < list.size();i++){
                    listUrl.add(list.get(i).getUrl());
                }
            }else {
                listUrl.add(bean.getUrl());
            }
            mEndRecordBean.setUrl(listUrl);
            times++;
            TLog.log("getEndBeanData sentence=" + bean.getSentence() + "    times=" + times);
            String sentence = bean.getSentence().replaceAll("\"", "");
            TLog.log("getEndBeanData sentence22222=" + sentence);
            mEndRecordBean.setSentence(sentence);
            mEndRecordBean.setAverage(bean.getAverage());
            mEndRecordBean.setMp3Duration(bean.getMp3Duration());
            mEndRecordBean.setRecDuration(bean.getRecDuration());
            mEndRecordBean.setResult(bean.getResult());
            mEndRecordBean.setWordList(bean.getWordList());
            mEndRecordBean.setSenIndex(bean.getSenIndex());
            mEndRecordBean.setParaIndex(bean.getParaIndex());
        }
        return mEndRecordBean;
    }

    /**
     * Forwards the turnto broadcast extras to the page as a TurnTo call. It runs on the main
     * thread, as receivers registered without a handler do, so calling sendInfoToJs directly is
     * allowed.
     */
    BroadcastReceiver mTurnToReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bookId = intent.getStringExtra("book_id");
            String unitId = intent.getStringExtra("unit_id");
            String practiceId = intent.getStringExtra("practice_id");
            String stick = intent.getStringExtra("config_stick");
            TurnToBean bean = new TurnToBean();
            bean.setBookId(bookId);
            bean.setUnitId(unitId);
            bean.setPracticeId(practiceId);
            bean.setStick(stick);
            Gson mGsonx = new Gson();
            String jsonStr = NBSGsonInstrumentation.toJson(mGsonx, bean);
            TLog.log("MSG_PLAY_AUDIO_FINISH=" + jsonStr);
            sendInfoToJs("TurnTo",jsonStr);
        }
    };

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * On a worker thread, copies the data folder under the asset root to EvaluationSDK/data on
     * external storage. The copy happens only when that folder does not exist yet; an existing
     * folder counts as already copied.
     */
    private void startCopyDataThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sdpath = Environment.getExternalStorageDirectory().getPath();
                sdpath += File.separator + "EvaluationSDK";
                sdpath += File.separator + "data";
                File file = new File(sdpath);
                if(!file.exists()){
                    file.mkdirs();
                    String dataroot = root_path + File.separator + "data";
                    FileUtils.copyFilesFassets(EvaluateActivity.this, dataroot, sdpath);
                    TLog.log("Copy end");
                    Toast.makeText(EvaluateActivity.this, "Copy End", Toast.LENGTH_SHORT).show();
                }else {
                    TLog.log("Copy exist, retuan");
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        // Back steps through the page's own history only for a launch without book, unit or
        // practice ids. Otherwise, or when there is no history, the default back handling finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() && TextUtils.isEmpty(mBookId)
                && TextUtils.isEmpty(mUnitId) && TextUtils.isEmpty(mExternalPracticeId)) {  //表示按返回键 时的操作
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds an overlay window at the bottom-left with three buttons that ask EvaluateSdkManager to
     * turn to a fixed book, unit or practice. The window keeps the screen on and does not take
     * focus.
     */
    private void startDrag(){
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wmParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.windowAnimations = 0;
        LinearLayout layout = new LinearLayout(this);
        Button button = new Button(this);
        button.setText("SkipBook");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                EvaluateSdkManager.getInstance().turnTo("1212001302125","","","2");
                TLog.log(" skip book");
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        layout.addView(button);
        button = new Button(this);
        button.setText("SkipUnit");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                EvaluateSdkManager.getInstance().turnTo("1212001302125","1212001302125010000","","2");
                TLog.log(" skip unit");
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        layout.addView(button);
        button = new Button(this);
        button.setText("SkipPractice");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                EvaluateSdkManager.getInstance().turnTo("1212001302125","1212001302125010000","1212001302125010010","1");
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        layout.addView(button);
        windowManager.addView(layout, wmParams);
    }

    /**
     * Listens for system dialogs closing. Only the home key reason stops recording and playback;
     * other reasons are ignored.
     */
    public class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TLog.log("action=" + action);
            //如果是关闭消息
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                TLog.log("reason=" + reason);
                //判断是否是HOME键
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    //home key pressed
                    TLog.log("SYSTEM_DIALOG_REASON_HOME_KEY");
                    stopMedia();
                } else if(SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    //recent key pressed
                } else if(SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                    //lock screen btn pressed
                } else if(SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                    //long home key pressed
                }
            }
        }
    }

    /**
     * Registered in onCreate; unregisterHomeReceiver in onDestroy is its counterpart.
     */
    private void registerHomeReceiver() {
        mHomeWatcherReceiver = new HomeWatcherReceiver();
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeWatcherReceiver, homeFilter);
    }

    private void unregisterHomeReceiver(){
        unregisterReceiver(mHomeWatcherReceiver);
    }

}
