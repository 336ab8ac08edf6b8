/*
 * Compound view that inflates the NFC hint layout into itself and shows or hides its close icon
 * according to a styled attribute.
 */
package com.app.knowme.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.app.knowme.R

class NfcHintLabel(context: Context, attributeSet: AttributeSet): LinearLayout(context, attributeSet) {

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.custom_nfc_hint, this)

        val attrs = context.theme.obtainStyledAttributes(attributeSet, R.styleable.NfcHintLabel, 0, 0)
        val closeLabel = findViewById<ImageView>(R.id.close_iv)
        // The closable attribute defaults to true; when false the icon is INVISIBLE, so it still
        // takes up layout space.
        closeLabel.visibility = if (attrs.getBoolean(R.styleable.NfcHintLabel_closable, true)) View.VISIBLE else View.INVISIBLE
        // Returns the TypedArray to its pool, so it must not be read after this.
        attrs.recycle()
    }

}
