/*
 * Runs the tablet home screen as a tabbed pager whose tabs depend on login state: "教材" and "我"
 * normally, with a "期刊" tab in the middle only when the user is logged in with userRole2 2, is not
 * a test user and is also logged into SzjcSdk. initIndicator builds the adapter before
 * super.onCreate, so createIndicatorAdapter never hands out null afterwards. EventBus login,
 * logout and Filler events rebuild that adapter and refresh the cached fragments. The activity
 * also reacts to network changes with a dialog or toast, needs a double back press to exit, and
 * wraps lifecycle calls in NBS instrumentation hooks.
 */
package com.dorlavio.szjc.simple.mvp.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.dorlavio.szjc.sdk.SzjcSdk
import com.dorlavio.szjc.sdk.event.Filler
import com.dorlavio.szjc.sdk.read.fragment.BookFragment
import com.dorlavio.szjc.sdk.read.fragment.QiKanBookFragment
import com.dorlavio.szjc.sdk.read.view.StatusBarUtil
import com.dorlavio.szjc.sdk.util.SessionManager
import com.dorlavio.szjc.simple.App
import com.dorlavio.szjc.simple.R
import com.dorlavio.szjc.simple.data.UserSession
import com.dorlavio.szjc.simple.bean.LoginEvent
import com.dorlavio.szjc.simple.bean.QuitEvent
import com.dorlavio.szjc.simple.mvp.fragment.UserFragmentPad
import com.dorlavio.szjc.simple.utils.NetworkUtils
import com.dorlavio.szjc.simple.utils.SimpleChildThemeHelper
import com.dorlavio.szjc.simple.utils.view.ConfirmDialog
import com.velvalix.frame.baseui.mvp.View.BaseTabActivity
import com.velvalix.frame.baseui.mvp.View.TitleBar
import com.velvalix.frame.baseui.viewpagerIndicator.indicator.IndicatorViewPager
import com.velvalix.frame.guide.SplashFactory
import com.velvalix.frame.guide.dialog.UpdateDialogConfig

import org.greenrobot.eventbus.EventBus

/**
 * 首页（book list）
 */
@NBSInstrumented
class MainActivityPad : BaseTabActivity(), NetworkUtils.OnNetworkStatusChangedListener  {

    /**
     * Holds this activity once onCreate runs; the adapter, toasts and dialog all read it, so it is
     * null before onCreate.
     */
    private var context: Context? = null
    /**
     * Replaced by a new adapter object on every initIndicator call.
     */
    private var indicatorAdapter: IndicatorViewPager.IndicatorAdapter? = null
    private var qiKanBookFragment: QiKanBookFragment? = null
    /**
     * bookFragment and userFragment are only assigned when the pager asks getFragmentForPage for
     * their page, so they stay null until then.
     */
    private var bookFragment: BookFragment? = null //书架
    private var userFragment: UserFragmentPad? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        context = this
        initIndicator()
        super.onCreate(savedInstanceState)
        div_line.visibility = View.VISIBLE
        EventBus.getDefault().register(this)
        mGuideViewPager.setCurrentItem(0)
        // Keeps two pages on each side of the current one alive, so with at most three tabs every
        // page stays alive.
        mGuideViewPager.offscreenPageLimit = 2

        // 添加网络监听
        NetworkUtils.registerNetworkStatusChangedListener(this)

        // Student users get the child status bar image with light-mode icons; everyone else gets
        // the default style.
        if (SimpleChildThemeHelper.isStudentUser()) {
            StatusBarUtil.setStatusBarColor(this, 0)
                    .setBackgroundResource(R.drawable.icon_child_statusbar)
            StatusBarUtil.setStatusBarLightMode(this, true)
        } else {
            StatusBarUtil.setStatusBarStyle(this)

        }
        // Pushes the first child of the content view down by a top margin.
        StatusBarUtil.addMarginTop(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Starts at 0, so the first back press always lands in the toast branch of handleBackPressed.
     */
    private var lastBackPressTime: Long = 0

    private fun initIndicator() {
        val intent = intent
        initUpdateChecker()
        indicatorAdapter = object : IndicatorViewPager.IndicatorFragmentPagerAdapter(supportFragmentManager) {
            // Default two-tab icons and titles. getCount may replace both arrays, and
            // getIndicatorView indexes them by position, so they rely on getCount having run
            // first.
            private var iconRes: IntArray = intArrayOf(R.drawable.maintab_my_book_selector, R.drawable.maintab_wo_selector)
            private var titles = arrayOf("教材", "我")

            override fun notifyDataSetChanged() {
                super.notifyDataSetChanged()
            }

            // Inflates one tab view. Non-students get the theme's borderless selectable
            // background; students get a flat titlebar_bg_color background plus the child text
            // styling.
            override fun getIndicatorView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
                val v = LayoutInflater.from(context).inflate(R.layout.view_tab, viewGroup, false)
                if (!SimpleChildThemeHelper.isStudentUser()) {
                    val attrs = intArrayOf(R.attr.selectableItemBackgroundBorderless)
                    val typedArray = context!!.obtainStyledAttributes(attrs)
                    val drawable = typedArray.getDrawable(0)
                    v!!.setBackgroundDrawable(drawable)
                    // Frees the TypedArray once its single drawable has been read.
                    typedArray.recycle()
                } else {
                    v!!.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.titlebar_bg_color)))
                }

                val textView = v.findViewById<View>(R.id.view_title) as TextView
                textView.text = titles[position]
                if (SimpleChildThemeHelper.isStudentUser()) {
                    SimpleChildThemeHelper.setTextView(context, textView)
                }
                textView.textSize = 16f
                // Draws the tab icon above the title text.
                textView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes[position], 0, 0)
                return v
            }

            override fun getFragmentForPage(position: Int): Fragment? {

                // Same four-part test as in getCount; the two must stay identical, or the page
                // positions here won't match the tab count and titles.
                if (SessionManager.getInstance().isLoggedIn() &&
                        SessionManager.getInstance().userRole2 == 2 &&
                        !UserSession.getInstance().isTestUser(application) &&
                        SzjcSdk.isLoggedIn()
                ){
                    //此时有期刊页
                    when (position) {
                        0 -> {
                            bookFragment = BookFragment.newInstance(true)
                            return bookFragment
                        }

                        1 -> {
                            qiKanBookFragment = QiKanBookFragment.newInstance(true)
                            return qiKanBookFragment
                        }

                        2 -> {
                            userFragment = UserFragmentPad()
                            return userFragment
                        }


                        else -> {
                            return null
                        }
                    }
                }else{
                    // Two-tab layout: position 1 is the user page. Any other position falls
                    // through to the null return below.
                    when (position) {
                        0 -> {
                            bookFragment = BookFragment.newInstance(true)
                            return bookFragment
                        }

                        1 -> {
                            userFragment = UserFragmentPad()
                            return userFragment
                        }

                        else -> {}
                    }
                }

                return null
            }

            // Sets iconRes and titles as a side effect and returns the icon count. For example, a
            // logged-in role-2, non-test user who is not a student gets three entries and count 3;
            // a logged-out user keeps the defaults and gets 2.
            override fun getCount(): Int {

                if (SessionManager.getInstance().isLoggedIn() &&
                        SessionManager.getInstance().userRole2 == 2 &&
                        !UserSession.getInstance().isTestUser(application) &&
                        SzjcSdk.isLoggedIn()
                ){
                    //增加期刊页
                    iconRes = intArrayOf(R.drawable.maintab_my_book_selector, R.drawable.maintab_qikan_selector, R.drawable.maintab_wo_selector)
                    titles = arrayOf("教材", "期刊", "我")
                }

                // Students always get the two student icon selectors.
                if (SimpleChildThemeHelper.isStudentUser()) {
                    iconRes = intArrayOf(R.drawable.maintab_my_book_student_selector, R.drawable.maintab_wo_student_selector)
                }

                return iconRes.size
            }

        }
        (indicatorAdapter as IndicatorViewPager.IndicatorFragmentPagerAdapter).notifyDataSetChanged()
        if (SimpleChildThemeHelper.isStudentUser()) {
            StatusBarUtil.setStatusBarColor(this, 0)
                    .setBackgroundResource(R.drawable.icon_child_statusbar)
            StatusBarUtil.setStatusBarLightMode(this, true)
        } else {
            StatusBarUtil.setStatusBarStyle(this)

        }
    }


    /**
     * Configures the update checker with its button text, auto-check off, and the server URL,
     * APP_ID and SDK_CODE, then starts it; initIndicator calls this on every login or logout
     * rebuild.
     */
    private fun initUpdateChecker() {
        val model = SplashFactory.create(this@MainActivityPad)
        val dialog = UpdateDialogConfig(this@MainActivityPad)
        dialog.updateText="立即更新"
        model.setDialogConfig(dialog)
        model.setAutoCheck(false)
                .setServer(getString(R.string.server_url),App.APP_ID,App.SDK_CODE)
                .start()
    }

    override fun createIndicatorAdapter(): IndicatorViewPager.IndicatorAdapter? {
        return indicatorAdapter
    }


    override fun handleBackPressed() {
        // A second press within 2000 ms exits. For example, a press at 10000 shows the toast and
        // stores 10000; a press at 11500 gives 1500 and calls super; a press at 12500 instead
        // gives 2500 and shows the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(context, "再按一次就退出应用了哦", Toast.LENGTH_SHORT)
                    .show()
        } else {
            super.handleBackPressed()
        }

    }

    /**
     * Any Filler event opens LoginActivity; logout also calls this directly with null.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun startLoginActivity(filler: Filler?) {
        val intent = Intent(this@MainActivityPad, LoginActivity::class.java)
        context!!.startActivity(intent)
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun logout(event: QuitEvent) {
        // Rebuilds the adapter for the logged-out layout, returns to the first tab and refreshes
        // both fragments. The !! calls throw if either fragment has not been created yet.
        if (event.isQuit) {
            //1、刷新书架
            initIndicator()
            mIndicatorViewPager.setAdapter(createIndicatorAdapter())
            mIndicatorViewPager.setCurrentItem(0, true)
            bookFragment!!.setEditMode(SessionManager.getInstance().isLoggedIn)
            userFragment!!.updateLoginState()
            startLoginActivity(null)
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun login(loginEvent: LoginEvent) {
        // Only the "false" action uses !!, while the other branch skips fragments that haven't
        // been created; both rebuild the adapter and jump to tab 0.
        if (loginEvent.action == "false") {
            //1、刷新书架
            initIndicator()
            mIndicatorViewPager.setAdapter(createIndicatorAdapter())
            mIndicatorViewPager.setCurrentItem(0, true)
            bookFragment!!.setEditMode(SessionManager.getInstance().isLoggedIn)
            userFragment!!.updateLoginState()
        } else {
            initIndicator()
            mIndicatorViewPager.setAdapter(createIndicatorAdapter())
            mIndicatorViewPager.setCurrentItem(0, true)
            if (bookFragment != null) {
                bookFragment!!.setEditMode(SessionManager.getInstance().isLoggedIn)
            }
            if (userFragment != null) {
                userFragment!!.updateLoginState()
            }
        }
    }

    /**
     * Undoes the EventBus and network-listener registrations made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        NetworkUtils.unregisterNetworkStatusChangedListener(this)
    }

    override fun createTitleView(): TitleBar? {
        return null
    }

    /**
     * 网络断开时弹窗提示去设置
     */
    override fun onDisconnected() {
        // The "设置" button is wired through the cancel listener to open the wireless settings, and
        // "取消" through the confirm listener to dismiss the dialog.
        val confirmDialog = ConfirmDialog(context)
        confirmDialog.setTitle("网络已断开，请设置！")
        confirmDialog.setCancelClickListener("设置", WirelessSettingsClickListener)
        confirmDialog.setOnConfirmClickListener("取消", MainActivityPad.DismissClickListener(confirmDialog))
        confirmDialog.show()
    }

    override fun onConnected(networkType: NetworkUtils.NetworkType?) {
        // Chooses the message by querying NetworkUtils.isWifiConnected rather than using the
        // networkType argument.
        if (NetworkUtils.isWifiConnected()) {
            Toast.makeText(context, "正在使用无线网络", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "网络已链接", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The NBS begin and end calls bracket super so that only the base lifecycle work falls
        // between them; onResume and onStart follow the same pattern.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    /**
     * Stateless, so one shared object serves every dialog.
     */
    private object WirelessSettingsClickListener : ConfirmDialog.OnCancelClickListener {
        override fun onCancelClick() {
            NetworkUtils.openWirelessSettings()
        }
    }

    /**
     * Needs its own instance per dialog because it holds the dialog it dismisses.
     */
    private class DismissClickListener constructor(private val dialog: ConfirmDialog) : ConfirmDialog.OnConfirmClickListener {
        override fun onConfirmClick() {
            dialog.dismiss()
        }
    }

    companion object
}
