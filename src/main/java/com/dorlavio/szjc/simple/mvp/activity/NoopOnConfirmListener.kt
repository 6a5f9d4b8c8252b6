/*
 * Stateless confirm-button listener whose click does nothing.
 */
package com.dorlavio.szjc.simple.mvp.activity

import com.dorlavio.szjc.simple.utils.view.ConfirmDialog

internal object NoopOnConfirmListener : ConfirmDialog.OnConfirmClickListener {

    override fun onConfirmClick() {}
}
