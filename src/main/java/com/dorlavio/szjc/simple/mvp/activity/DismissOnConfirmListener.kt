/*
 * Dialog confirm-button listener that closes the dialog it was built with.
 */
package com.dorlavio.szjc.simple.mvp.activity

import com.dorlavio.szjc.simple.utils.view.ConfirmDialog

internal class DismissOnConfirmListener(private val dialog: ConfirmDialog) : ConfirmDialog.OnConfirmClickListener {

    override fun onConfirmClick() {
        dialog.dismiss()
    }
}
