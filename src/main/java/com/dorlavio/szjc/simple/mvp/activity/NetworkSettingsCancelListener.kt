/*
 * Stateless dialog cancel-button listener that only opens the wireless settings screen through
 * NetworkUtils.
 */
package com.dorlavio.szjc.simple.mvp.activity

import com.dorlavio.szjc.sdk.util.NetworkUtils
import com.dorlavio.szjc.simple.utils.view.ConfirmDialog

internal object NetworkSettingsCancelListener : ConfirmDialog.OnCancelClickListener {

    override fun onCancelClick() {
        NetworkUtils.openWirelessSettings()
    }
}
