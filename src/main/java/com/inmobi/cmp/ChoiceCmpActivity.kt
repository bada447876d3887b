/*
 * Bridges a Screen to an AlertDialog: ChoiceCmp supplies the text, receives the tap and hears
 * VISIBLE and HIDDEN. The dialog cannot be cancelled, so it closes only through a button, and
 * AlertDialog runs the click listener before dismissing, so the answer reaches ChoiceCmp before
 * HIDDEN.
 */
package com.inmobi.cmp

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import com.inmobi.cmp.model.DisplayStatus

// The SDK's own activity: shows the consent screen named by its intent as a dialog, and finishes on the answer.
class ChoiceCmpActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = ChoiceCmp.Screen.valueOf(intent.getStringExtra(SCREEN)!!)
        val onAnswer = DialogInterface.OnClickListener { _, which ->
            ChoiceCmp.answer(this, screen, which == DialogInterface.BUTTON_POSITIVE)
        }
        val dialog = AlertDialog.Builder(this)
            .setMessage(ChoiceCmp.message(screen))
            .setPositiveButton(screen.positive, onAnswer)
            .setNegativeButton(screen.negative, onAnswer)
            .setCancelable(false)
            .setOnDismissListener {
                ChoiceCmp.status(screen, DisplayStatus.HIDDEN)
                finish()
            }
            .show()
        // Colours are applied after show(), since the window, message view and buttons exist only
        // once the dialog has been shown.
        ChoiceCmp.style.backgroundColor?.let { dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(it))) }
        ChoiceCmp.style.textColor?.let {
            val color = Color.parseColor(it)
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color)
        }
        ChoiceCmp.status(screen, DisplayStatus.VISIBLE)
    }

    companion object {
        const val SCREEN = "screen"
    }
}
