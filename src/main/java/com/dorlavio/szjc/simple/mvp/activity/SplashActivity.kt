/*
 * Shows the splash screen, fixes the orientation by device type, tries an automatic login with the
 * username and password stored in preferences, and then opens the phone or tablet main activity.
 * onCreate calls initViews2, which starts the GuidePresent splash. createGuideView and initData
 * each build the splash view and call autoLogin. Every login outcome posts a delayed message to
 * handler2, which starts the main activity and finishes this one. The isLogin field is written by
 * the login callbacks and a background thread, and read when the main activity is started.
 */
package com.dorlavio.szjc.simple.mvp.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.dorlavio.szjc.sdk.SzjcSdk
import com.dorlavio.szjc.sdk.read.view.StatusBarUtil
import com.dorlavio.szjc.sdk.util.SessionManager
import com.dorlavio.szjc.simple.App
import com.dorlavio.szjc.simple.R
import com.dorlavio.szjc.simple.api.ApiEndpoint
import com.dorlavio.szjc.simple.api.UrlBuilder
import com.dorlavio.szjc.simple.data.PrefUtils as PreferenceUtil
import com.dorlavio.szjc.simple.data.UserSession
import com.dorlavio.szjc.simple.bean.LoginEvent
import com.dorlavio.szjc.simple.bean.LoginServletBean
import com.dorlavio.szjc.simple.utils.ActivityUtils
import com.dorlavio.szjc.simple.utils.ScreenUtils
import com.velvalix.frame.baseui.mvp.Presenter
import com.velvalix.frame.baseui.mvp.View.SideMenuView
import com.velvalix.frame.guide.BaseSplashActivity
import com.velvalix.frame.guide.SplashDetailsActivity
import com.velvalix.frame.guide.model.AdInfo
import com.velvalix.frame.guide.present.GuidePresent
import com.velvalix.frame.guide.view.SplashView
import com.velvalix.frame.guide.view.SplashViewImpl
import com.velvalix.frame.netutil.http.HttpUtils
import com.velvalix.frame.netutil.http.callback.ResponseCallback

import org.greenrobot.eventbus.EventBus

@NBSInstrumented
class SplashActivity : BaseSplashActivity() {

    private var jumpTextView: TextView? = null
    /**
     * Set in initViews2; createGuideView and initData dereference it with !!, so they must run
     * after initViews2.
     */
    private var guideStub: ViewStub? = null
    private var guideJumpImageView: ImageView? = null
    /**
     * Holds this activity once onCreate runs; startMainActivity and the orientation check use it
     * with !!.
     */
    private var context: Context? = null
    /**
     * Forwarded to the main activity as the "isLogin" extra; it stays false unless the token check
     * in autoLogin succeeds.
     */
    private var isLogin = false

    /**
     * Returns a new GuidePresent on every call; nothing is cached here.
     */
    override fun getPresenter(): Presenter<*> {
        return newGuidePresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate so the whole creation is measured;
        // activityCreateEndIns closes it after initViews2.
        NBSTraceEngine.startTracing(SplashActivity::class.java.name)
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarVisible(this, false)
        context = this
        // A tablet held in portrait is switched to landscape, and a phone held in landscape is
        // switched to portrait; any other orientation is left as it is.
        if (ScreenUtils.isTabletDevice(context!!)) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } else {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        initViews2()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews2() {
        jumpTextView = findViewById(R.id.tv_jump)
        guideStub = findViewById(R.id.stub)
        guideJumpImageView = findViewById(R.id.guide_jump_view)

        jumpTextView?.setOnClickListener {
            startActivity(Intent(this@SplashActivity, SplashDetailsActivity::class.java))
        }
        // The cast throws ClassCastException if obtainPresenter returns anything other than a
        // GuidePresent.
        val splashPresenter = obtainPresenter() as GuidePresent
        splashPresenter.startSplash()
        setJumpPosition(3)
        // The jump frame is hidden, which matches isSkippable returning false, so the user cannot
        // skip the splash.
        jumpFrameLayout.visibility = View.GONE
    }

    override fun isAutoJump(): Boolean {
        return true
    }

    override fun isSkippable(): Boolean {
        return false
    }

    /**
     * The ad info is ignored; this splash shows only the bundled drawable.
     */
    override fun bindPresenter(adInfo: AdInfo) {

    }

    /**
     * Decodes the bundled splash drawable, wraps the stub in a SplashViewImpl, and starts the
     * login before returning the view.
     */
    override fun createGuideView(): SplashView<*> {
        val bitmap = NBSBitmapFactoryInstrumentation.decodeResource(
            resources,
            R.drawable.bg_splash_normal
        )
        val guideView = SplashViewImpl(context, guideStub!!, bitmap)
        autoLogin()
        return guideView
    }

    override fun createPresenter(): SideMenuView? {
        return null
    }

    /**
     * Does the same work as createGuideView but discards the view; if both run, two login requests
     * are sent and each one queues its own message.
     */
    override fun initData() {
        val bitmap = NBSBitmapFactoryInstrumentation.decodeResource(
            resources,
            R.drawable.bg_splash_normal
        )
        SplashViewImpl(context, guideStub!!, bitmap)
        autoLogin()
    }

    override fun useRefreshLayout(): Boolean {
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.javaClass.name);//track action onKeyDown
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Posts WHAT_JUMP after 1000 ms; the handler treats it the same as a login result.
     */
    override fun jumpToMain() {
        handler2.sendEmptyMessageDelayed(WHAT_JUMP, 1000)
    }

    @SuppressLint("HandlerLeak")
    private val handler2 = object : Handler() {
        // WHAT_JUMP and WHAT_LOGIN both open the main activity; any message, known or not,
        // finishes this activity, so the first message to arrive decides when the splash ends.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                WHAT_JUMP, WHAT_LOGIN ->
                    startMainActivity()

                else -> {
                }
            }
            finish()
        }
    }

    /**
     * Each branch of autoLogin ends here, so a failed login still leaves the splash after one
     * second.
     */
    fun sendLoginDelayed() {
        handler2.sendEmptyMessageDelayed(WHAT_LOGIN, 1000)
    }

    override fun onPageSelected(i: Int) {
        NBSActionInstrumentation.onPageSelectedEnter(i,this);
        NBSActionInstrumentation.onPageSelectedExit();
    }

    override fun onPageScrolled(i: Int, v: Float, i1: Int) {

    }

    override fun onPageScrollStateChanged(i: Int) {

    }

    fun newGuidePresenter(): Presenter<*> = GuidePresent()

    //自动登陆
    private fun autoLogin() {
        // If the stored password is empty, no request is made, and the app moves on with isLogin
        // false.
        val password = PreferenceUtil.getString2(App.appContext, "password", "")
        if (password.isNotEmpty()) {
            val urlSpec = ApiEndpoint.Login_url
            val username = PreferenceUtil.getString2(App.appContext, "username", "")
            val password = PreferenceUtil.getString2(App.appContext, "password", "")
            // Credentials are sent as the "username" and "password" parameters of the login
            // endpoint.
            urlSpec.addParam("username", username)
            urlSpec.addParam("password", password)
            HttpUtils.RequestBuilder<Any>()
                .setDataSource(UrlBuilder.getInstance())
                .setRequestSpec(urlSpec)
                .setRequestType(1)
                .setCacheMode(0)
                .setCallback(object : ResponseCallback {
                    override fun Success(echo: String) {
                        // The raw response is parsed into the ActivityUtils singleton and read
                        // back from it.
                        ActivityUtils.getInstance().setLoginServletBean(echo)
                        val loginServletBean = ActivityUtils.getInstance().loginServletBean
                        val state = loginServletBean.state
                        // Only state "0" counts as success; any other state shows the
                        // password_error toast and continues without a login.
                        if (state == "0") {
                            val result = loginServletBean.result

                            // The SDK check and the preference writes run on a new thread; the
                            // credentials are stored again, even if they are unchanged.
                            object : Thread() {
                                override fun run() {
                                    PreferenceUtil.putString2(App.appContext, "username", username)
                                    PreferenceUtil.putString2(App.appContext, "password", password)
                                    val code = result.code
                                    val token = result.ticket
                                    val userId = result.userid
                                    // The ticket, code and userid from the result are passed to
                                    // SzjcSdk.isDownloaded; only a true result marks the user as
                                    // logged in.
                                    if (SzjcSdk.isDownloaded(token, code, userId)) {
                                        saveUserCredentials(username, password)
                                        try {
                                            isLogin = true
                                            sendLoginDelayed()
                                            // The session access token is saved under "token"
                                            // after the message is already scheduled; if this
                                            // throws, isLogin is set back to false before the
                                            // handler reads it.
                                            PreferenceUtil.putString2(
                                                this@SplashActivity,
                                                "token",
                                                SessionManager.getInstance().accessToken
                                            )
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            isLogin = false
                                            sendLoginDelayed()
                                        }
                                    } else {
                                        isLogin = false
                                        sendLoginDelayed()
                                    }
                                }
                            }.start()
//                            登录成功

                        } else {
                            Toast.makeText(
                                context,
                                R.string.password_error,
                                Toast.LENGTH_SHORT
                            ).show()
                            isLogin = false
                            sendLoginDelayed()
                        }

                    }

                    // A network or request failure shows login_fail but leaves isLogin unchanged,
                    // which is false unless an earlier attempt set it.
                    override fun Error(vararg msg: Any) {
                        Toast.makeText(context, R.string.login_fail, Toast.LENGTH_SHORT)
                            .show()
                        sendLoginDelayed()
                    }
                })
                .dispatch()
        } else {
            isLogin = false
            sendLoginDelayed()
        }
    }

    //保存用户信息
    private fun saveUserCredentials(username: String, password: String) {
        // Appends "-" plus the name to the existing list without checking for duplicates, so ""
        // becomes "-u1", then "-u1-u2", and logging in as u1 again gives "-u1-u2-u1".
        PreferenceUtil.putString2(
            App.appContext,
            "save_username",
            PreferenceUtil.getString2(App.appContext, "save_username", "") + "-" + username
        )
        UserSession.getInstance().saveUsername(username)
        // Subscribers receive a LoginEvent carrying an empty string after the username is saved
        // and before the password is.
        val loginEvent = LoginEvent("")
        EventBus.getDefault().post(loginEvent)
        UserSession.getInstance().savePassword(password)

    }

    private fun startMainActivity() {
        // The same tablet check used for orientation chooses MainActivityPad or MainActivityPhone.
        val intent = if (ScreenUtils.isTabletDevice(context!!)) {
            Intent(context, MainActivityPad::class.java)
        } else {
            Intent(context, MainActivityPhone::class.java)
        }
        intent.putExtra("isLogin", isLogin)
        startActivity(intent)
        finish()
    }

    override fun onRestart() {
        // Each lifecycle override wraps the super call in begin and end tracing calls under this
        // class name.
        NBSAppInstrumentation.activityRestartBeginIns(SplashActivity::class.java.name);
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns();
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(SplashActivity::class.java.name);
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns();
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SplashActivity::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns();
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SplashActivity::class.java.name)
        super.onStop()
    }

    companion object {
        /**
         * Message codes for handler2; the two values only tell the timed jump apart from a login
         * result, and both lead to the same handling.
         */
        private const val WHAT_JUMP = 1
        private const val WHAT_LOGIN = 2
        private val TAG = SplashActivity::class.java.simpleName
    }
}
