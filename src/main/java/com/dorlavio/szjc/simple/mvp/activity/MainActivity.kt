/*
 * Hosts a three-tab pager whose pages are MyBookPhoneFragment, CenterBookFragment and
 * UserFragmentPad. Their adapter is built in initTabs before the base class is created. A loggedIn
 * flag, first read from the launch intent, picks the starting tab. It also keeps logged-out users
 * off tab 0 and sends them to LoginActivity. EventBus events on the main thread flip that flag on
 * login or logout, switch tabs and reload the fragments this activity holds. Network callbacks
 * show dialogs or toasts, and on mobile data they reset running downloads. The EventBus and
 * NetworkUtils registrations made in onCreate are undone in onDestroy.
 */
package com.dorlavio.szjc.simple.mvp.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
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
import com.dorlavio.szjc.sdk.download.DownloadManager
import com.dorlavio.szjc.sdk.event.Filler
import com.dorlavio.szjc.sdk.bean.JumpEvent
import com.dorlavio.szjc.sdk.read.fragment.CenterBookFragment
import com.dorlavio.szjc.sdk.read.fragment.MyBookPhoneFragment
import com.dorlavio.szjc.sdk.read.view.StatusBarUtil
import com.dorlavio.szjc.sdk.util.NetworkUtils
import com.dorlavio.szjc.simple.App
import com.dorlavio.szjc.simple.R
import com.dorlavio.szjc.simple.bean.LoginEvent
import com.dorlavio.szjc.simple.bean.QuitEvent
import com.dorlavio.szjc.simple.mvp.fragment.UserFragmentPad
import com.dorlavio.szjc.simple.utils.view.ConfirmDialog
import com.velvalix.frame.baseui.mvp.View.BaseTabActivity
import com.velvalix.frame.baseui.mvp.View.TitleBar
import com.velvalix.frame.baseui.viewpagerIndicator.indicator.IndicatorHelper
import com.velvalix.frame.guide.SplashFactory
import com.velvalix.frame.guide.dialog.UpdateDialogConfig

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@NBSInstrumented
class MainActivity : BaseTabActivity(), NetworkUtils.NetworkListener {
    /**
     * Time in ms of the last back press that only showed the exit toast. It starts at 0, so the
     * first press always shows the toast.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Set to this activity in onCreate and used by the adapter, dialogs and toasts, so it is null
     * only before onCreate runs.
     */
    private var context: Context? = null
    private var tabAdapter: IndicatorHelper.IndicatorAdapter? = null
    /**
     * These fragment references are filled in by the adapter's getItem as each page is created and
     * stay null until then. The event and network handlers use them to reload content.
     */
    private var centerBookFragment: CenterBookFragment? = null
    private var myBookPhoneFragment: MyBookPhoneFragment? = null
    private var userFragment: UserFragmentPad? = null
    /**
     * Read from the "isLogin" intent extra in initTabs and afterwards changed only by the login
     * and logout handlers; while false, tab 0 is blocked.
     */
    private var loggedIn: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        this.context = this
        // initTabs runs before super.onCreate so that tabAdapter, which createIndicatorAdapter
        // returns, is already set if the base class asks for it while creating itself.
        initTabs()
        super.onCreate(savedInstanceState)
        divider.visibility = View.VISIBLE
        // Registered here and unregistered in onDestroy, so the @Subscribe methods below receive
        // events only during this activity's life.
        EventBus.getDefault().register(this)
        //set page change listener
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this)
                // Tab 0 needs a login: a logged-out user reaching it is moved back to tab 1 and
                // LoginActivity is started. For a logged-in user the list leaves edit mode and
                // reloads.
                if (position == 0 && !loggedIn) {
                    viewPager.currentItem = 1
                    val intent = Intent(this@MainActivity, LoginActivity::class.java)
                    startActivity(intent)
                } else if (position == 0 && myBookPhoneFragment != null) {
                    myBookPhoneFragment!!.setEditMode(false)
                    myBookPhoneFragment!!.loadData()
                }
                NBSActionInstrumentation.onPageSelectedExit()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })
        if (loggedIn) {
            viewPager.currentItem = 0
        } else {
            viewPager.currentItem = 1
        }
        StatusBarUtil.setStatusBarStyle(this)
        StatusBarUtil.addMarginTop(viewPager)
        // Makes this activity receive onNetworkLost and onNetworkTypeChanged until onDestroy
        // removes it.
        NetworkUtils.addNetworkListener(this)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initTabs() {
        loggedIn = intent.getBooleanExtra("isLogin", false)
        checkUpdate()
        tabAdapter = object : IndicatorHelper.FragmentIndicatorAdapter(supportFragmentManager) {

            // The tab count comes from tabIcons, which lines up index for index with tabTitles and
            // with the positions handled in getItem.
            override fun getCount(): Int {
                return tabIcons.size
            }

            override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
                var convertView = convertView
                val inflater = LayoutInflater.from(context)
                // A recycled tab view is reused as is. A new one is inflated once and given the
                // theme's borderless selectable background, and the TypedArray is recycled
                // afterwards.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.view_tab, viewGroup, false)
                    val attrs = context!!.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackgroundBorderless))
                    val drawable = attrs.getDrawable(0)
                    convertView.setBackgroundDrawable(drawable)
                    attrs.recycle()
                }
                val title = convertView!!.findViewById<TextView>(R.id.view_title)
                title.text = tabTitles[position]
                title.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[position], 0, 0)
                return convertView

            }

            // Creates a fresh fragment for positions 0 to 2 and stores it in the matching field so
            // handlers can reach it; any other position yields null.
            override fun getItem(position: Int): Fragment? {
                when (position) {
                    0 -> {
                        myBookPhoneFragment = MyBookPhoneFragment.newInstanceWithTitle(true)
                        return myBookPhoneFragment
                    }
                    1 -> {
                        centerBookFragment = CenterBookFragment()
                        return centerBookFragment
                    }
                    2 -> {
                        userFragment = UserFragmentPad()
                        return userFragment
                    }
                }
                return null
            }
        }
    }

    private fun checkUpdate() {
        // Starts a non-forced update check against the server_url resource, passing the app id and
        // SDK code, with an update dialog whose button text is set here.
        val splashModel = SplashFactory.create(this)
        val updateDialogConfig = UpdateDialogConfig(this)
        updateDialogConfig.setButtonText("立即更新")
        splashModel.setUpdateConfig(updateDialogConfig)
        splashModel.setForceCheck(false)
                .setServer(getString(R.string.server_url), App.appId, App.sdkCode)
                .start()
    }

    /**
     * Hands the base class the adapter built in initTabs; it is null if asked for before initTabs
     * has run.
     */
    override fun createIndicatorAdapter(): IndicatorHelper.IndicatorAdapter? {
        return tabAdapter
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun handleBackPress() {
        // Exit needs two presses within 2000 ms. A first press at t shows the toast and stores t.
        // A second press at t+1500 gives 1500, not over 2000, so the base handler runs. A press at
        // t+2500 instead shows the toast again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(context, "再按一次就退出应用了哦", Toast.LENGTH_SHORT).show()
        } else {
            super.handleBackPress()
        }
    }

    /**
     * Subscribed to Filler events and also called directly by logout with null; either way it
     * opens LoginActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun startLoginActivity(filler: Filler?) {
        val intent = Intent(this, LoginActivity::class.java)
        context!!.startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logout(event: QuitEvent) {
        if (event.isQuit) {
            loggedIn = false
            viewPager.currentItem = 1
            if (centerBookFragment != null) {
                centerBookFragment!!.reloadWithFilter()
                centerBookFragment!!.reloadBooks()
            }
            (myBookPhoneFragment)!!.loadData()
            startLoginActivity(null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun login(loginEvent: LoginEvent) {
        // loggedIn is set before jumping to tab 0, so onPageSelected lets the switch through
        // instead of bouncing back to tab 1.
        loggedIn = true
        viewPager.currentItem = 0
        if (centerBookFragment != null) {
            centerBookFragment!!.reloadWithFilter()
            centerBookFragment!!.reloadBooks()
        }
        (myBookPhoneFragment)!!.loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToBookCenter(jumpEvent: JumpEvent) {
        // Every JumpEvent switches to tab 1, whatever it carries.
        viewPager.currentItem = 1
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes both registrations made in onCreate.
        EventBus.getDefault().unregister(this)
        NetworkUtils.removeNetworkListener(this)
    }

    override fun onNetworkLost() {
        // The cancel-click slot opens the wireless settings, and the confirm-click slot closes the
        // dialog.
        val confirmDialog = ConfirmDialog(context)
        confirmDialog.setTitle("网络已断开，请设置！")
        confirmDialog.setCancelClickListener("设置", NetworkSettingsCancelListener)
        confirmDialog.setOnConfirmClickListener("取消", DismissOnConfirmListener(confirmDialog))
        confirmDialog.show()
    }

    override fun onNetworkTypeChanged(networkType: NetworkUtils.NetworkType?) {
        //判断是否是移动网络
        if (NetworkUtils.isMobileAvailable()) {
            val downloadManager = DownloadManager.getInstance()
            if (downloadManager.runningCount > 0) {
                DownloadManager.getInstance().reset()
                if (myBookPhoneFragment != null) {
                    myBookPhoneFragment!!.loadData()
                }
                val confirmDialog = ConfirmDialog(context)
                confirmDialog.setTitle("正在使用移动网络，请点击继续下载")
                confirmDialog.isConfirmButton = false
                confirmDialog.setCancelClickListener("确定", DismissOnCancelListener(confirmDialog))
                confirmDialog.setOnConfirmClickListener("取消", NoopOnConfirmListener)
                confirmDialog.show()
            }
        } else {
            if (NetworkUtils.isWifiConnected()) {
                Toast.makeText(context, "正在使用无线网络", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "网络已链接", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns null, so this activity gives the base class no title bar view.
     */
    override fun createTitleView(): TitleBar? {
        return null
    }


    companion object {
        private val TAG = "MainActivity"
        /**
         * Icons and titles are index-aligned with getItem: 0 is MyBookPhoneFragment, 1 is
         * CenterBookFragment, 2 is UserFragmentPad.
         */
        private val tabIcons = intArrayOf(
                R.drawable.maintab_my_book_selector,
                R.drawable.maintab_book_selector,
                R.drawable.maintab_wo_selector)
        private val tabTitles = arrayOf("我的教材", "教材中心", "我")
    }

    /**
     * These lifecycle overrides wrap the base call in tracing hooks and add no other behavior.
     */
    override fun onRestart() {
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
}
