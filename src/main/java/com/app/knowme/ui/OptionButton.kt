/*
 * Card-style button view that inflates its layout into itself and fills the title, description,
 * icon and background colour from styled XML attributes, falling back to defaults for the icon and
 * colour.
 */
package com.app.knowme.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.app.knowme.R

class OptionButton(context: Context, attributeSet: AttributeSet): CardView(context, attributeSet) {

    init {
        val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.custom_button, this)

        val attributes = context.theme.obtainStyledAttributes(attributeSet, R.styleable.OptionButton, 0, 0)

        val titleTv = findViewById<TextView>(R.id.title_tv)
        // getString yields null when the attribute is absent, which leaves the text empty.
        titleTv.text = attributes.getString(R.styleable.OptionButton_optionTitle)

        val descTv = findViewById<TextView>(R.id.desc_tv)
        descTv.text = attributes.getString(R.styleable.OptionButton_optionDescription)

        val iconIv = findViewById<ImageView>(R.id.icon_iv)
        // Without optionIcon, the delete-profile drawable is shown.
        iconIv.setImageResource(attributes.getResourceId(R.styleable.OptionButton_optionIcon, R.drawable.ic_delete_profile))

        val main = findViewById<CardView>(R.id.main)
        // Colours the inner card found by id main rather than this CardView itself; without
        // optionColor it uses colorPrimary.
        main.setCardBackgroundColor(attributes.getColor(R.styleable.OptionButton_optionColor, context.getColor(R.color.colorPrimary)))
        // Recycled last because every attribute above is read from this TypedArray.
        attributes.recycle()
    }

}
