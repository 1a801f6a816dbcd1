/*
 * Builds and shows an alert dialog with an inflated custom title, a message asking the user to
 * connect over Bluetooth, and a single neutral OK button. After show(), a task posted to the title
 * view's queue restyles that button: it sets width limits, centers it at wrap-content width, pads
 * its parent row at the bottom, adds horizontal padding and sets a drawable background. Any
 * exception during that styling is swallowed, so the dialog stays up with whatever styling was
 * applied before the failure.
 */
package com.samsung.android.mediacontroller.connectivity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.samsung.android.mediacontroller.R

class ConnectivityDialog {
    fun showConnectivityDialog(context: Context) {
        val customDialogTitle = View.inflate(context, R.layout.layout_connectivity_dialog_custom_title, null)

        val dialog = AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert)
                .setCustomTitle(customDialogTitle)
                .setMessage(context.getString(R.string.connect_using_bluetooth_then_try_again))
                .setNeutralButton(android.R.string.ok, null)
                .create()

        dialog.window?.apply {
            setBackgroundDrawableResource(R.color.colorBlack)
        }
        dialog.show()

        // The button only exists once the dialog is laid out, so style it afterwards
        customDialogTitle.post {
            try {
                val drawable = context.getDrawable(R.drawable.basic_dialog_positive_btn_background)
                val okButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                val res = context.resources
                okButton.minWidth = res.getDimension(R.dimen.basic_dialog_text_button_min_width).toInt()
                okButton.maxWidth = res.getDimension(R.dimen.basic_dialog_text_button_max_width).toInt()

                val params = okButton.layoutParams
                // Width, gravity and bottom margin are only changed when the button sits in
                // LinearLayout params; any other params type is left as it is.
                if (params is LinearLayout.LayoutParams) {
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT
                    params.gravity = Gravity.CENTER_HORIZONTAL
                    params.bottomMargin = 0
                }

                (okButton.parent as? LinearLayout)?.setPadding(0, 0, 0, res.getDimension(R.dimen.basic_dialog_btn_bottom_margin).toInt())
                // The same dimension sets both the parent row's bottom padding and the button's
                // left and right padding.
                val padding = res.getDimension(R.dimen.basic_dialog_btn_bottom_margin).toInt()
                okButton.setPadding(padding, okButton.paddingTop, padding, okButton.paddingBottom)
                okButton.gravity = Gravity.CENTER
                okButton.background = drawable
            } catch (e: Exception) {}
        }
    }

}
