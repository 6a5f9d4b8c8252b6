/*
 * Shows the user tab: a title bar, the app version, the login state and buttons for login/logout
 * and update checks. When the view is ready, initData styles the title bar, fills the version text
 * and calls refreshLoginState, then wires the two buttons. The login button either posts a Filler
 * event when no one is logged in, or opens showLogoutDialog. Confirming logout runs clearUserData
 * and then logout, which clear the session and saved credentials, post a QuitEvent and redraw the
 * login state.
 */
package com.dorlavio.szjc.simple.mvp.fragment

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.networkbench.agent.impl.NBSAppAgent
import com.dorlavio.szjc.sdk.download.DownloadManager
import com.dorlavio.szjc.sdk.event.Filler
import com.dorlavio.szjc.sdk.util.SessionManager
import com.dorlavio.szjc.sdk.SzjcSdk
import com.dorlavio.szjc.simple.App
import com.dorlavio.szjc.simple.R
import com.dorlavio.szjc.simple.api.ApiEndpoint
import com.dorlavio.szjc.simple.api.UrlBuilder
import com.dorlavio.szjc.simple.data.PrefUtils
import com.dorlavio.szjc.simple.bean.QuitEvent
import com.velvalix.frame.baseui.mvp.BasePresenter
import com.dorlavio.szjc.simple.utils.ScreenUtils
import com.dorlavio.szjc.simple.utils.view.ConfirmDialog
import com.dorlavio.szjc.simple.utils.view.TitleView
import com.velvalix.frame.baseui.mvp.View.BaseFragment
import com.velvalix.frame.baseui.mvp.View.LoadingView2
import com.velvalix.frame.baseui.mvp.View.EmptyView
import com.velvalix.frame.baseui.mvp.View.TitleBar
import com.velvalix.frame.guide.SplashFactory
import com.velvalix.frame.guide.dialog.UpdateDialogConfig
import com.velvalix.frame.netutil.http.HttpUtils
import com.velvalix.frame.netutil.http.callback.ResponseCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserFragment : BaseFragment<BasePresenter<*>>() {


    companion object{

    }

    private var titleView2: TitleView? = null

    override fun getPresenter(): BasePresenter<*>? {
        return createPresenter()
    }

    /**
     * Styles the bar returned by titleView; the separator line is shown only through titleView2,
     * so that step is skipped if createTitleView has not stored it. When SzjcSdk.themeColor is
     * set, both colors are replaced by SDK values parsed with Color.parseColor.
     */
    private fun initTitleBar() {
        titleView.left_button.visibility = View.GONE
        titleView.title_text.setText("我")
        titleView.title_text.setTextColor(resources.getColor(R.color.black))
        titleView.get_view().setBackgroundColor(resources.getColor(R.color.white))
        if (titleView2 != null) {
            titleView2!!.line?.visibility = View.VISIBLE
        }
        if (SzjcSdk.themeColor != null) {
            titleView.title_text.setTextColor(Color.parseColor(SzjcSdk.textColor));
            titleView.get_view()
                .setBackgroundColor(Color.parseColor(SzjcSdk.themeColor))
        }

    }

    override fun useRefresh(): Boolean {
        return false
    }

    override fun createLoadingView(): LoadingView2? {
        return null
    }

    override fun createEmptyView(): EmptyView? {
        return null
    }


    fun createPresenter(): BasePresenter<*>? {
        return null
    }

    /**
     * Reads versionName from this package's own PackageInfo; if the package lookup fails it logs
     * the exception and returns an empty string, so the version label then ends at "V".
     */
    private fun getVersionName(): String{
        val packageName = mActivity.getPackageName()
        return try {
            val versionName = mActivity.getPackageManager().getPackageInfo(packageName, 0).versionName
            versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace();
            ""
        }

    }

    /**
     * The order matters: refreshLoginState reads views through requireView, so it runs here once
     * the layout is inflated, before the listeners can change the state.
     */
    override fun initData(bundle: Bundle?) {
        initTitleBar()
        requireView().findViewById<TextView>(R.id.tv_version).setText("湖北省数字教材平台 V"+getVersionName());
        refreshLoginState()
        requireView().findViewById<Button>(R.id.btn_login_out).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val sessionManager = SessionManager.getInstance()
                if (!sessionManager.isLoggedIn()) {
                    EventBus.getDefault().post(Filler())
                }else{
                    showLogoutDialog()
                }
            }

        })
        // Builds a fresh splash/update model on each click, with manual checking turned on and the
        // server URL, app id and key taken from resources and App.
        requireView().findViewById<Button>(R.id.btn_update).setOnClickListener {
            val splashModel =  SplashFactory.create(context)
            val updateDialogConfig= UpdateDialogConfig(context)
            updateDialogConfig.setButtonText("立即更新")
            splashModel.setDialogConfig(updateDialogConfig)
            splashModel.setManualCheck(true).setServer(
                getString(R.string.server_url),
                App.appId,
                App.appkey
            ).checkUpdate()
        }
    }


    /**
     * Tablets get a separate layout; both layouts must contain tv_version, tv_user_name,
     * btn_login_out and btn_update, because every lookup here goes through
     * requireView().findViewById.
     */
    override fun getLayoutId(): Int {
        return if (ScreenUtils.isTabletDevice(mActivity)) R.layout.fragment_user_pad else R.layout.fragment_user
    }

    override fun onSetup(bundle: Bundle?) {
        super.onSetup(bundle)
    }


    /**
     * Keeps the created TitleView in titleView2 so initTitleBar can later reach its separator
     * line.
     */
    override fun createTitleView(): TitleBar {
        titleView2 = TitleView(context)
        return titleView2!!
    }


    /**
     * Picks one of two dialogs. If DownloadManager reports running downloads, confirming first
     * resets DownloadManager and then logs out. Otherwise a plain confirmation logs out. In both
     * cases cancel only dismisses the dialog.
     */
    fun showLogoutDialog(){
        val confirmDialog = ConfirmDialog(getActivity())
        // Number of downloads still running; logging out now would interrupt them
        var downloadTask = DownloadManager.getInstance().getRunningCount();
        if (downloadTask > 0) {
            confirmDialog.setTitle("您还有正在下载的资源，退出会中断下载进程，您确定要退出吗？")
            confirmDialog.setOnConfirmClickListener("立即退出", object : ConfirmDialog.OnConfirmClickListener{
                override fun onConfirmClick() {
                    confirmDialog.dismiss()
                    DownloadManager.getInstance().reset()
                    clearUserData()
                    logout()
                }

            })

            confirmDialog.setCancelClickListener("下载完自动退出", object : ConfirmDialog.OnCancelClickListener{
                override fun onCancelClick() {
                    confirmDialog.dismiss()
                }

            })
            confirmDialog.show()
        }else{
            confirmDialog.setTitle(resources.getString(R.string.app_name_logout))
            confirmDialog.setOnConfirmClickListener("确定", object : ConfirmDialog.OnConfirmClickListener{
                override fun onConfirmClick() {
                    confirmDialog.dismiss()
                    clearUserData()
                    logout()
                }

            })

            confirmDialog.setCancelClickListener("再看看", object : ConfirmDialog.OnCancelClickListener{
                override fun onCancelClick() {
                    confirmDialog.dismiss()
                }

            })
            confirmDialog.show()
        }
    }

    /**
     * Clears the local user bean first, then sends the Quit request with request type 1 and cache
     * mode 0. Both callbacks are empty, so a failed request does not reach the user and does not
     * stop the local logout.
     */
    fun clearUserData(){
        val sessionManager = SessionManager.getInstance()
        sessionManager.setUserBean(null)
        // Notify the server of the logout; the result is ignored
        HttpUtils.RequestBuilder<Any>()
            .setDataSource(UrlBuilder())
            .setRequestSpec(ApiEndpoint.Quit)
            .setRequestType(1)
            .setCacheMode(0)
            .setCallback(object : ResponseCallback {

                override fun Error(vararg objects: Any) {

                }

                override fun Success(s: String) {

                }

            }).dispatch()
    }

    /**
     * Redraws the button and user name whenever a QuitEvent is delivered on the main thread,
     * including the one logout posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun login(quitEvent: QuitEvent){
        refreshLoginState()
    }

    /**
     * Blanks the stored username and password. The session is cleared before the QuitEvent is
     * posted, so main-thread subscribers that check SessionManager already see the logged-out
     * state. The direct refreshLoginState call updates this fragment without waiting for event
     * delivery.
     */
    fun logout(){
        PrefUtils.putString2(App.context,"username","")
        PrefUtils.putString2(App.context,"password","")
        val event = QuitEvent()
        event.setQuit(true)
        SessionManager.getInstance().clearSession()
        EventBus.getDefault().post(event)
        refreshLoginState()
    }


    /**
     * Stops this fragment from receiving QuitEvent deliveries after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sets the button label, the user name text and the monitoring agent's user identifier from
     * SessionManager. The logged-in branch expects getUserBean() to be non-null whenever
     * isLoggedIn() is true, because it calls getUser_id() on it directly.
     */
    fun refreshLoginState(){
        val sessionManager = SessionManager.getInstance()
        if (!sessionManager.isLoggedIn()) {
            requireView().findViewById<Button>(R.id.btn_login_out).setText("请登录")
            requireView().findViewById<TextView>(R.id.tv_user_name).setText("")
            NBSAppAgent.setUserIdentifier("")
        }else{
            requireView().findViewById<Button>(R.id.btn_login_out).setText("退出登录")
            requireView().findViewById<TextView>(R.id.tv_user_name).setText(SessionManager.getInstance().getUserBean().getUser_id())
            NBSAppAgent.setUserIdentifier(SessionManager.getInstance().getUserBean().getUser_id())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
