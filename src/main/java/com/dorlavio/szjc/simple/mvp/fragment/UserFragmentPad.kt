/*
 * Builds the "我" (me) page for tablets and phones. It picks one of four layouts by device type and
 * whether the user is a student, then styles the title bar and buttons to match. It shows the app
 * version and wires buttons for login or logout, update checks, the about page and eye-protection
 * settings. Logout runs showLogoutDialog, then requestQuit, then clearUserSession, which clears
 * stored credentials and both sessions and posts a QuitEvent. updateLoginState reads
 * SessionManager to set the button label and shown user id, and it runs from initData,
 * clearUserSession and the QuitEvent subscriber.
 */
package com.dorlavio.szjc.simple.mvp.fragment

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.networkbench.agent.impl.NBSAppAgent
import com.dorlavio.szjc.sdk.SzjcSdk
import com.dorlavio.szjc.sdk.download.DownloadManager
import com.dorlavio.szjc.sdk.event.Filler
import com.dorlavio.szjc.sdk.util.SessionManager
import com.dorlavio.szjc.simple.App
import com.dorlavio.szjc.simple.R
import com.dorlavio.szjc.simple.data.PrefUtils
import com.dorlavio.szjc.simple.data.UserSession
import com.dorlavio.szjc.simple.bean.QuitEvent
import com.dorlavio.szjc.simple.api.ApiEndpoint
import com.dorlavio.szjc.simple.api.UrlBuilder
import com.velvalix.frame.baseui.mvp.BasePresenter
import com.dorlavio.szjc.simple.mvp.activity.PrivacyActivity
import com.dorlavio.szjc.simple.mvp.activity.ProtectEyeSetActivity
import com.dorlavio.szjc.simple.utils.ScreenUtils
import com.dorlavio.szjc.simple.utils.SimpleChildThemeHelper
import com.dorlavio.szjc.simple.utils.view.ConfirmDialog
import com.dorlavio.szjc.simple.utils.view.TitleBarView
import com.velvalix.frame.baseui.mvp.View.BaseFragment
import com.velvalix.frame.baseui.mvp.View.EmptyView
import com.velvalix.frame.baseui.mvp.View.LoadingView2
import com.velvalix.frame.baseui.mvp.View.TitleBar
import com.velvalix.frame.guide.SplashFactory
import com.velvalix.frame.guide.dialog.UpdateDialogConfig
import com.velvalix.frame.netutil.http.HttpUtils
import com.velvalix.frame.netutil.http.callback.ResponseCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 用户Pad平板 Fragment
 */
class UserFragmentPad : BaseFragment<BasePresenter<*>>() {
    /**
     * Filled by createTitleView with the TitleBarView it builds; applyDefaultTitleBar uses it only
     * to show the divider line.
     */
    private var titleBar: TitleBarView? = null

    /**
     * No presenter; the page calls SessionManager, DownloadManager and HttpUtils directly.
     */
    override fun getPresenter(): BasePresenter<*>? {
        return null
    }

    /**
     * 获取版本号名称
     */
    private fun getVersionName(): String {
        // If the package lookup throws NameNotFoundException, the empty default is returned, so
        // tv_version then reads just "演示应用 V".
        val packageName = context.packageName
        var version = ""
        try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            version = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Styling runs before the listeners are attached, so each button already has its theme
        // when it becomes clickable.
        setupTitleBar()

        requireView().findViewById<TextView>(R.id.tv_version).text =
            "演示应用 V" + getVersionName()

        // Sets the initial button label ("请登录" or "退出登录") before the click handler below reads the
        // same login state.
        updateLoginState()
        requireView().findViewById<Button>(R.id.btn_login_out).setOnClickListener { v: View? ->
            val manager = SessionManager.getInstance()
            // When logged out, the button posts a Filler event on EventBus instead of logging out;
            // the logout confirmation appears only when a user is logged in.
            if (!manager.isLoggedIn) {
                EventBus.getDefault().post(Filler())
            } else {
                showLogoutDialog()
            }
        }
        requireView().findViewById<Button>(R.id.btn_update).setOnClickListener { v: View? ->
            val splashModel = SplashFactory.create(getContext())
            val dialogConfig = UpdateDialogConfig(getContext())
            dialogConfig.setConfirmText("立即更新")
            splashModel.setDialogConfig(dialogConfig)

            // The update check uses server_url, App.appId and App.sdkCode with auto-update on, and
            // the dialog's confirm button reads "立即更新".
            splashModel.setAutoUpdate(true).checkUpdate(getString(R.string.server_url), App.appId, App.sdkCode)
                .start()
        }
        requireView().findViewById<Button>(R.id.about_us).setOnClickListener { v: View? ->
            val intent = Intent()
            // Both the about page and eye-protection screens start from the application context,
            // with a "type" extra naming which page was opened.
            intent.setClass(getContext()!!.applicationContext, PrivacyActivity::class.java)
            val bundle = Bundle()
            bundle.putString("type", "about_us")
            intent.putExtras(bundle)
            startActivity(intent)
        }
        requireView().findViewById<Button>(R.id.protect_eye).setOnClickListener { v: View? ->
            val intent = Intent()
            intent.setClass(getContext()!!.applicationContext, ProtectEyeSetActivity::class.java)
            val bundle = Bundle()
            bundle.putString("type", "protect_eye")
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    /**
     * 设置标题栏
     * - 学生用户使用儿童主题的标题栏和按钮样式
     * - 其他用户使用默认样式
     */
    private fun setupTitleBar() {
        // A detached fragment has no context or activity, so styling is skipped entirely.
        if (context == null || activity == null) {
            return
        }

        // Students get the child theme on the title bar (title "我"), all four buttons and the
        // title text; all other users get applyDefaultTitleBar.
        if (SimpleChildThemeHelper.isStudentUser()) {
            val ctx: Context = context
            SimpleChildThemeHelper.setChildThemeTitleBar(
                ctx, mTitleBar as TitleBarView,
                "我"
            )
            SimpleChildThemeHelper.setTextView(context, view?.findViewById<Button>(R.id.about_us))
            SimpleChildThemeHelper.setTextView(context, view?.findViewById<Button>(R.id.protect_eye))
            SimpleChildThemeHelper.setTextView(
                context,
                view?.findViewById<Button>(R.id.btn_login_out)
            )
            SimpleChildThemeHelper.setTextView(context, view?.findViewById<Button>(R.id.btn_update))
            SimpleChildThemeHelper.setTextView(ctx, mTitleBar.title_text)
        } else {
            applyDefaultTitleBar()
        }
    }

    /**
     * 默认样式的标题栏设置
     */
    private fun applyDefaultTitleBar() {
        // Baseline look: no left button, black title on a white bar, with the divider line shown.
        mTitleBar.left_button.visibility = View.GONE
        mTitleBar.title_text.text = "我"
        mTitleBar.title_text.setTextColor(resources.getColor(R.color.black))
        mTitleBar._view.setBackgroundColor(resources.getColor(R.color.white))
        titleBar?.line?.visibility = View.VISIBLE
        // When the SDK supplies a theme color, SzjcSdk.textColor and themeColor replace the black
        // text and white background set above.
        if (SzjcSdk.themeColor != null) {
            mTitleBar.title_text.setTextColor(Color.parseColor(SzjcSdk.textColor))
            mTitleBar._view.setBackgroundColor(Color.parseColor(SzjcSdk.themeColor))
        }
    }

    override fun getLayoutId(): Int {
        // Example: a tablet with a student user gets fragment_user_pad_child, and a phone with a
        // non-student gets fragment_user.
        return if (ScreenUtils.isTabletDevice(context)) {
            // 学生用户使用儿童主题布局
            if (SimpleChildThemeHelper.isStudentUser()) R.layout.fragment_user_pad_child else R.layout.fragment_user_pad
        } else {
            // 学生用户使用儿童主题布局
            if (SimpleChildThemeHelper.isStudentUser()) R.layout.fragment_user_child else R.layout.fragment_user
        }
    }


    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
    }

    override fun createTitleView(): TitleBar? {
        // Kept in titleBar as well as returned, so later styling can reach the same view.
        titleBar = TitleBarView(getContext())
        return titleBar
    }

    /**
     * Returns no loading view and, below, no empty view.
     */
    override fun createLoadingView(): LoadingView2? {
        return null
    }

    override fun createEmptyView(): EmptyView? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 显示注销对话框
     */
    fun showLogoutDialog() {
        val dialog = ConfirmDialog(activity)
        val manager = DownloadManager.getInstance()
        // Any running download switches to the warning text, and confirming resets DownloadManager
        // before logging out; in both branches, cancel only dismisses the dialog.
        if (manager.runningCount > 0) {
            // 有在下载的任务
            dialog.setTitle("您还有正在下载的资源，退出会中断下载进程，您确定要退出吗？")
            dialog.setOnConfirmClickListener("立即退出", object : ConfirmDialog.OnConfirmClickListener {
                override fun onConfirmClick() {
                    dialog.dismiss()
                    DownloadManager.getInstance().reset()
                    // requestQuit clears the in-memory user and notifies the server first;
                    // clearUserSession then wipes stored credentials and sessions.
                    requestQuit()
                    clearUserSession()
                }
            })
            dialog.setCancelClickListener("下载完自动退出", object : ConfirmDialog.OnCancelClickListener {
                override fun onCancelClick() {
                    dialog.dismiss()
                }
            })
            dialog.show()
        } else {
            // With no downloads running, the plain logout prompt comes from app_name_logout.
            dialog.setTitle(resources.getString(R.string.app_name_logout))
            dialog.setOnConfirmClickListener("确定", object : ConfirmDialog.OnConfirmClickListener {
                override fun onConfirmClick() {
                    dialog.dismiss()
                    requestQuit()
                    clearUserSession()
                }
            })
            dialog.setCancelClickListener("再看看", object : ConfirmDialog.OnCancelClickListener {
                override fun onCancelClick() {
                    dialog.dismiss()
                }
            })
            dialog.show()
        }
    }

    /**
     * 清除本地用户并通知后台退出
     */
    fun requestQuit() {
        // The user is cleared locally before the request is sent. Both callbacks are empty, so the
        // result of the server request does not affect local logout.
        SessionManager.getInstance().userBean = null
        HttpUtils.RequestBuilder<Any>()
            .setDataSource(UrlBuilder())
            .setRequestSpec(ApiEndpoint.Quit)
            .setRequestType(1)
            .setCacheMode(0)
            .setCallback(object : ResponseCallback {
                override fun Success(s: String) {
                }

                override fun Error(vararg objects: Any) {
                }
            }).dispatch()
    }

    /**
     * 收到退出事件后刷新登录状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun login(quitEvent: QuitEvent) {
        updateLoginState()
    }

    /**
     * 清除用户信息
     */
    fun clearUserSession() {
        // 清空用户名和密码
        PrefUtils.putString2(App.appContext, "username", "")
        // Saved username and password are overwritten with empty strings rather than removed.
        PrefUtils.putString2(App.appContext, "password", "")

        // 通知退出登录
        val quitEvent = QuitEvent()
        quitEvent.isQuit = true

        // Both sessions are cleared before the event is posted, so subscribers that check
        // SessionManager see the user as logged out.
        UserSession.getInstance().clearSession(context)
        SessionManager.getInstance().clearSession()
        EventBus.getDefault().post(quitEvent)

        // Refreshes this page directly, without relying on its own QuitEvent subscription.
        updateLoginState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops QuitEvent delivery once the fragment is destroyed.
        EventBus.getDefault().unregister(this)
    }

    fun updateLoginState() {
        // Returns early when the view does not exist yet or the layout has no btn_login_out, so
        // requireView below cannot throw.
        if (view?.findViewById<Button>(R.id.btn_login_out) == null) {
            return
        }
        val sessionManager = SessionManager.getInstance()
        // Logged out: label "请登录", empty name and empty NBSAppAgent identifier; logged in: label
        // "退出登录", with userBean.user_id shown and reported.
        if (!sessionManager.isLoggedIn) {
            requireView().findViewById<Button>(R.id.btn_login_out).text = "请登录"
            requireView().findViewById<TextView>(R.id.tv_user_name).text = ""
            NBSAppAgent.setUserIdentifier("")
        } else {
            requireView().findViewById<Button>(R.id.btn_login_out).text = "退出登录"
            requireView().findViewById<TextView>(R.id.tv_user_name).text =
                SessionManager.getInstance().userBean.user_id
            NBSAppAgent.setUserIdentifier(SessionManager.getInstance().userBean.user_id)
        }
    }

    /**
     * Pull-to-refresh is turned off for this page.
     */
    override fun useRefresh(): Boolean {
        return false
    }

    companion object
}
