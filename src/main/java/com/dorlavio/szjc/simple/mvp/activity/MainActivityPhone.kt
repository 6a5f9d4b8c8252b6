/*
 * Runs the phone main screen as a tab activity whose bottom tabs and pages come from an indicator
 * adapter built in initIndicator. The adapter chooses between two pages (book, user) and three
 * pages (book, periodical, user) using session, role, test-user and SDK login checks, and swaps
 * icons for student users. Login and logout events from EventBus rebuild that adapter, return to
 * the first tab and refresh the book and user fragments. The activity registers with EventBus in
 * onCreate and unregisters in onDestroy, and the lifecycle overrides wrap the superclass calls in
 * tracing hooks.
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
import com.dorlavio.szjc.simple.utils.SimpleChildThemeHelper
import com.velvalix.frame.baseui.mvp.View.BaseTabActivity
import com.velvalix.frame.baseui.mvp.View.TitleBar
import com.velvalix.frame.baseui.viewpagerIndicator.indicator.IndicatorViewPager
import com.velvalix.frame.guide.SplashFactory
import com.velvalix.frame.guide.dialog.UpdateDialogConfig

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 手机版本主界面:底部导航栏实现
 */
@NBSInstrumented
class MainActivityPhone : BaseTabActivity() {
    /**
     * Replaced by a new anonymous adapter on every initIndicator call; createIndicatorAdapter
     * hands out whichever one was built last.
     */
    private var indicatorAdapter: IndicatorViewPager.IndicatorPagerAdapter? = null

    //获取fragment
    private var qiKanBookFragment: QiKanBookFragment? = null
    /**
     * Stays null until the adapter's getFragmentForPage creates that page, and is overwritten each
     * time a new instance is created.
     */
    private var bookFragment: BookFragment? = null
    private var userFragment: UserFragmentPad? = null
    /**
     * Set to this before initIndicator runs, because getViewForTab and the exit toast read it.
     */
    private var context: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        context = this
        // Runs before super.onCreate, so indicatorAdapter already exists before any base-class
        // setup and createIndicatorAdapter does not return null.
        initIndicator()
        super.onCreate(savedInstanceState)
        divider.visibility = View.VISIBLE
        EventBus.getDefault()
            .register(this)
        viewPager.currentItem = 0
        // A limit of 2 keeps positions 1 and 2 alive next to page 0, so in the three-page layout
        // all pages stay created.
        viewPager.offscreenPageLimit = 2
        // Student users get a status bar with colour 0 and the child background image, plus light
        // mode. Others get the default style. The same branch also runs inside initIndicator, so
        // it is reapplied after login and logout.
        if (SimpleChildThemeHelper.isStudentUser()) {
            StatusBarUtil.setStatusBarColor(
                this,
                0
            ).setBackgroundResource(R.drawable.icon_child_statusbar)
            StatusBarUtil.setStatusBarLightMode(this, true)
        } else {
            StatusBarUtil.setStatusBarStyle(this)
        }
        // Applied to the first child of the content view after the status bar has been styled.
        StatusBarUtil.addMarginTop(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initIndicator() {
        val intent = intent
        // Because it runs inside initIndicator, the update checker is set up again on every login
        // or logout rebuild.
        initUpdateChecker()
        indicatorAdapter = object : IndicatorViewPager.IndicatorFragmentPagerAdapter(getTabFragmentManager()) {
            // The icons and titles arrays are vars that getCount replaces, and getViewForTab
            // indexes them by position. The tab views therefore rely on getCount having run first.
            private var icons = intArrayOf(
                R.drawable.maintab_my_book_selector,
                R.drawable.maintab_wo_selector
            )
            private var titles = arrayOf(
                "教材",
                "我"
            )

            // The tab count is icons.size. For example, a logged-in, role-2, non-test user with
            // the SDK logged in gives 3. The student check runs last, so its two icons set the
            // count to 2 whenever it matches.
            override fun getCount(): Int {
                if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRole2 == 2 && !UserSession.getInstance().isTestUser(
                        application
                    ) && SzjcSdk.isLoggedIn()
                ) {
                    icons = intArrayOf(
                        R.drawable.maintab_my_book_selector,
                        R.drawable.maintab_my_book_selector,
                        R.drawable.maintab_wo_selector
                    )
                    titles = arrayOf(
                        "教材",
                        "期刊",
                        "我"
                    )
                }
                if (SimpleChildThemeHelper.isStudentUser()) {
                    icons = intArrayOf(
                        R.drawable.maintab_my_book_student_selector,
                        R.drawable.maintab_wo_student_selector
                    )
                }
                return icons.size
            }

            override fun getFragmentForPage(position: Int): Fragment? {
                // The three-page mapping applies only when userRole2 is 2. Otherwise position 1
                // is the user page.
                if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRole2 == 2 && !UserSession.getInstance().isTestUser(
                        application
                    ) && SzjcSdk.isLoggedIn()
                ) {
                    // Positions 0, 1 and 2 map to book, periodical and user. Any other position
                    // yields null.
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
                        else -> return null
                    }
                }
                when (position) {
                    0 -> {
                        bookFragment = BookFragment.newInstance(true)
                        return bookFragment
                    }
                    1 -> {
                        userFragment = UserFragmentPad()
                        return userFragment
                    }
                    else -> return null
                }
            }

            // Inflates view_tab for every tab. Non-student tabs take the borderless selectable
            // background from the theme and recycle the TypedArray after reading it. Student tabs
            // get a solid title-bar colour and student text styling.
            override fun getViewForTab(
                position: Int,
                convertView: View?,
                container: ViewGroup
            ): View {
                val view =
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_tab, container, false)
                if (!SimpleChildThemeHelper.isStudentUser()) {
                    val typedValue =
                        context!!.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackgroundBorderless))
                    val background = typedValue.getDrawable(0)
                    view!!.setBackgroundDrawable(background)
                    typedValue.recycle()
                } else {
                    view!!.setBackgroundDrawable(
                        ColorDrawable(resources.getColor(R.color.titlebar_bg_color))
                    )
                }
                val tv = view.findViewById<TextView>(R.id.view_title)
                tv.text = titles[position]
                tv.textSize = 16f
                if (SimpleChildThemeHelper.isStudentUser()) SimpleChildThemeHelper.setTextView(
                    context,
                    tv
                )
                // Draws the tab icon above the title text, using the drawable's own size.
                tv.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    icons[position],
                    0,
                    0
                )
                return view
            }

            override fun notifyDataSetChanged() {
                super.notifyDataSetChanged()
            }
        }
        (indicatorAdapter as IndicatorViewPager.IndicatorFragmentPagerAdapter).notifyDataSetChanged()
        if (SimpleChildThemeHelper.isStudentUser()) {
            StatusBarUtil.setStatusBarColor(
                this,
                0
            ).setBackgroundResource(R.drawable.icon_child_statusbar)
            StatusBarUtil.setStatusBarLightMode(this, true)
        } else {
            StatusBarUtil.setStatusBarStyle(this)
        }
    }

    /**
     * Builds the splash/update model with a custom update-button label and automatic checking
     * turned off. It is initialised with the server URL, app id and SDK code, then started.
     */
    private fun initUpdateChecker() {
        val model = SplashFactory.create(this)
        val config = UpdateDialogConfig(this)
        config.setUpdateButtonText("立即更新")
        model.setDialogConfig(config)
        model
            .setAutoCheck(false)
            .init(getString(R.string.server_url), App.appId, App.sdkCode)
            .start()
    }

    /**
     * Returning null means this screen shows no title bar.
     */
    override fun createTitleView(): TitleBar? {
        return null
    }

    // indicator 的adapter ，相当于ViewPage的Adapter，不过这里面放的是indicator
    override fun createIndicatorAdapter(): IndicatorViewPager.IndicatorPagerAdapter? {
        return indicatorAdapter
    }

    /**
     * Time of the last back press that showed the exit toast, in milliseconds. Zero means no press
     * yet, so the first press always shows the toast.
     */
    private var lastBackPressTime: Long = 0

    /**
     * A back press exits only within 2000 ms of the previous toast. For example, a press at 10000
     * shows the toast. A press at 11500 (1500 ms later) exits. A press at 12500 (2500 ms later)
     * shows the toast again and resets the time.
     */
    override fun exitApp() {
        if (System.currentTimeMillis() - lastBackPressTime >
            2000
        ) {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(
                context,
                "再按一次就退出应用了哦",
                Toast.LENGTH_SHORT
            )
                .show()
        } else {
            super.exitApp()
        }
    }

    /**
     * Opens LoginActivity on the main thread when a Filler event arrives. logout also calls it
     * directly with null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun startLoginActivity(filler: Filler?) {
        val intent = Intent(
            this,
            LoginActivity::class.java
        )
        this.context!!.startActivity(intent)
    }

    /**
     * 退出登录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logout(event: QuitEvent) {
        // Only a quit event acts. It rebuilds the adapter so the tab count reflects the logged-out
        // session, returns to page 0, refreshes both fragments and then opens the login screen.
        if (event.isQuit) {
            initIndicator()
            indicatorHelper.setAdapter(createIndicatorAdapter())
            viewPager.currentItem = 0
            bookFragment!!.setEditMode(SessionManager.getInstance().isLoggedIn)
            userFragment!!.updateLoginState()
            startLoginActivity(null)
        }
    }

    /**
     * 登录时更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun login(loginEvent: LoginEvent) {
        // Both branches rebuild the adapter and jump to tab 0. The branch for any action other
        // than "false" checks each fragment for null before refreshing it.
        if (loginEvent.action == "false") {
            initIndicator()
            indicatorHelper.setAdapter(createIndicatorAdapter())
            indicatorHelper.setCurrentItem(0, true)
            bookFragment!!.setEditMode(SessionManager.getInstance().isLoggedIn)
            userFragment!!.updateLoginState()
            return
        }
        initIndicator()
        // A fresh adapter is handed to indicatorHelper because the previous one's tab layout was
        // decided under the old session state.
        indicatorHelper.setAdapter(createIndicatorAdapter())
        indicatorHelper.setCurrentItem(0, true)
        if (bookFragment != null) {
            bookFragment!!.setEditMode(SessionManager.getInstance().isLoggedIn)
        }
        if (userFragment != null) {
            userFragment!!.updateLoginState()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so events stop reaching this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Reports the key press to the tracing agent before normal handling.
        NBSActionInstrumentation.onKeyDownAction(
            keyCode,
            javaClass.name
        )
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The restart, resume and start overrides bracket the superclass call with the tracing
        // agent's begin and end hooks.
        NBSAppInstrumentation.activityRestartBeginIns(
            javaClass.name
        )
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(
            javaClass.name
        )
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Reports the stop to the tracing agent before the superclass handles it.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
