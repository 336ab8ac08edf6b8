/*
 * Edits one text value. onCreate fills the field from the "value" extra and takes its hint from
 * the "hint" extra, which holds a string resource id. saveClick returns the edited text under
 * "value" with RESULT_OK. The toolbar home arrow finishes the screen without setting a result.
 */
package com.app.knowme.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.app.knowme.R
import com.app.knowme.setCustomToolbar

class EditActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        supportActionBar.setCustomToolbar(R.layout.toolbar_with_arrow)
        findViewById<EditText>(R.id.editText).setText(
            intent.getStringExtra("value")
        )
        // When no "hint" extra is passed, getIntExtra falls back to R.string.empty_hint, so
        // setHint always receives a resource id.
        findViewById<EditText>(R.id.editText).setHint(
            intent.getIntExtra("hint", R.string.empty_hint)
        )
    }

    fun saveClick(v: View) {
        val result = Intent()
        val value = findViewById<EditText>(R.id.editText)
        result.putExtra("value", value.text.toString())
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }
}
