/*
 * Dialog cancel-button listener that closes the dialog it was built with.
 */
package com.dorlavio.szjc.simple.mvp.activity

import com.dorlavio.szjc.simple.utils.view.ConfirmDialog

internal class DismissOnCancelListener(private val dialog: ConfirmDialog) : ConfirmDialog.OnCancelClickListener {

    override fun onCancelClick() {
        dialog.dismiss()
    }
}
