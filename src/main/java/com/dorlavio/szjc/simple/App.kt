/*
 * Start-up for the main process. After the base setup it starts the monitoring agent and
 * initialises SzjcSdk with the server address from R.string.server_url and the app key. It then
 * registers the eye-protection lifecycle callbacks with a reset counter. The companion gives the
 * app context and splits that same address.
 */
package com.dorlavio.szjc.simple

import android.content.Context
import android.net.Uri
import com.dorlavio.szjc.sdk.SzjcSdk
import com.networkbench.agent.impl.NBSAppAgent
import com.dorlavio.szjc.simple.base.MBaseApplication
import com.dorlavio.szjc.simple.utils.ProtectEyeHelper
import com.velvalix.frame.baseui.mvp.View.BaseApplication

/**
 * 应用入口：在 MBaseApplication 的基础设置之后启动监测 agent，初始化教材 SDK 与护眼提醒。
 * 服务器地址来自设置 R.string.server_url。
 */
class App : MBaseApplication() {

    override fun onMainProcessCreate() {
        super.onMainProcessCreate()
        NBSAppAgent.setLicenseKey(NBS_LICENSE_KEY).start(this)
        SzjcSdk.init(this, getString(R.string.server_url), appkey)
        ProtectEyeHelper.getInstance().registLifecycleCallback(this).resetCounter()
    }

    companion object {
        const val APP_ID = "APP_ID_PLACEHOLDER"
        const val SDK_CODE = "SDK_CODE_PLACEHOLDER"
        const val appId = APP_ID
        const val sdkCode = SDK_CODE
        const val appkey = "APP_KEY_PLACEHOLDER"
        private const val NBS_LICENSE_KEY = "NBS_LICENSE_KEY_PLACEHOLDER"

        val appContext: Context
            get() = BaseApplication.getAppContext()
        val context: Context
            get() = BaseApplication.getAppContext()

        private val server: Uri
            get() = Uri.parse(appContext.getString(R.string.server_url))

        /** 服务器的协议与主机部分，如 http://127.0.0.1:18080 */
        fun getBaseUrl(): String = server.scheme + "://" + server.encodedAuthority

        /** 服务器地址中的路径部分（不带结尾的 /） */
        fun getPath(): String = (server.encodedPath ?: "").trimEnd('/')
    }
}
