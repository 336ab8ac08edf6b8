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

        // Indices follow the OptionButton styleable order: 0 background colour, 1 description, 2
        // icon, 3 title.
        val attributes = context.theme.obtainStyledAttributes(attributeSet, R.styleable.OptionButton, 0, 0)

        val iconButton = findViewById<TextView>(R.id.title_tv)
        // getString returns null when the attribute is unset, which leaves the text empty.
        iconButton.text = attributes.getString(3)

        val titleTv = findViewById<TextView>(R.id.desc_tv)
        titleTv.text = attributes.getString(1)

        val iconIv = findViewById<ImageView>(R.id.icon_iv)
        // Without an icon attribute, the delete-profile drawable is shown.
        iconIv.setImageResource(attributes.getResourceId(2, R.drawable.ic_delete_profile))

        val main = findViewById<CardView>(R.id.main)
        // The background falls back to colorPrimary; Context.getColor requires API 23.
        main.setCardBackgroundColor(attributes.getColor(0, context.getColor(R.color.colorPrimary)))
        attributes.recycle()
    }

}
