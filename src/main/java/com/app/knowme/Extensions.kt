/*
 * Shared top-level helpers: typed activity launching, dialogs, keyboard hiding, link and clipboard
 * handling, action bar setup, bitmap encoding, and date bounds. incorrectDataHandle sorts a piece
 * of text into one of three dialogs, whose buttons call openBaseUrl and sendToClipboard.
 * openBaseUrl runs its launch inside Try, so a failure is logged instead of thrown. No function
 * keeps state between calls.
 */
package com.app.knowme

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import com.app.knowme.helpers.Conts
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Calendar

//Кастомные функции для запуска активити, можно передать параметры через intent { putExtra("key", "value") }
inline fun <reified A : Activity> Context.startActivity(configIntent: Intent.() -> Unit = {}) {
    // The reified type supplies the target class, and configIntent runs before launch so extras
    // set there travel with the intent.
    val intent = Intent(this, A::class.java).apply(configIntent)
    startActivity(intent)

}


/**
 * The result comes back to the caller's onActivityResult carrying this requestCode.
 */
inline fun <reified A : Activity> Activity.startActivityForResult(requestCode: Int, configIntent: Intent.() -> Unit = {}) {
    val intent = Intent(this, A::class.java).apply(configIntent)
    startActivityForResult(intent, requestCode)

}


/**
 * A null resource id skips that setter. dialogConfig runs after both setters, so it can replace
 * the title or message set here.
 */
inline fun Context.alert(@StringRes title: Int? = null, @StringRes message: Int? = null, dialogConfig: AlertDialog.Builder.() -> Unit) {
    val builder = AlertDialog.Builder(this).apply {
        title?.let { setTitle(title) }
        message?.let { setMessage(message) }
        dialogConfig()
    }
    builder.show()
}


/**
 * Extension для прятанья клавиатуры
 */

fun Activity.hideKeyboard() {
    try {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // When no view has focus, currentFocus!! throws, the empty catch absorbs it, and nothing
        // happens.
        imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    } catch (e: Exception) {
    }
}

/**
 * Функция для получения id из ссылки
 * @return id or null
 */

fun getIdFromUrl(data: String?, domain: String = Conts.USER_URL) = try {
    // Returns everything after the last occurrence of domain. For domain "ab/" and data
    // "xab/ab/7", lastIndexOf gives 4, plus 3 is 7, so the result is "7". Null data throws and is
    // caught, giving null; data without domain also gives null.
    when {
        data == null -> throw NullPointerException()
        data.contains(domain) -> data.substring(data.lastIndexOf(domain) + domain.length)
        else -> null
    }
} catch (e: Exception) {
    null
}

/**
 * Extension для открытия ссылки в браузере
 * @return void
 */

fun Context.openBaseUrl(url: String) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // If no app can handle the uri, nothing opens.
    Try { startActivity(intent) }
}

/**
 * Extension для открытия ссылки с дополниельными обработками
 * @return void
 */

fun Context.incorrectDataHandle(text: String?) {
    val context = this
    // Branch order matters. Text containing both "crp.st" and "http" gets the first dialog, and
    // null text matches no branch, so no dialog appears.
    when {
        text?.contains("crp.st") == true -> {
            // Null when that package has no launch intent. The dialog then offers the store page
            // and the browser. Otherwise it offers a single Open button, which still opens the URL
            // rather than the app.
            val looseApp = context.packageManager.getLaunchIntentForPackage("com.example.cryptostamped")
            val alertBuilder = AlertDialog.Builder(context).apply {
                setTitle("Link from another app")
                if (looseApp == null) {
                    setPositiveButton("Open app page") {
                        dialog, _ ->
                        val uri = Uri.parse("market://details?id=com.example.cryptostamped")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                        dialog.dismiss()
                    }
                    setNegativeButton("Open in browser") { dialog, _ ->
                        context.openBaseUrl(text!!)
                        dialog.dismiss()
                    }
                } else setPositiveButton("Open") { dialog, _ ->
                    context.openBaseUrl(text!!)
                    dialog.dismiss()
                }
            }
            alertBuilder.show()
                
        }
        // Reached only by non-null text without "crp.st", which offers both copy and open.
        text?.contains("http") == true -> {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.incorrect_content_title)
                setMessage(text)
                setNegativeButton(R.string.copy) { dialog, _ ->
                    context.sendToClipboard(text)
                    dialog.dismiss()
                }
                setPositiveButton("Open") { dialog, _ ->
                    context.openBaseUrl(text!!)
                    dialog.dismiss()
                }
            }.show()
                
        }
        // Any remaining non-null text can only be copied.
        text != null -> {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.incorrect_content_title)
                setMessage(text)
                setPositiveButton(R.string.copy) { dialog, _ ->
                    context.sendToClipboard(text)
                    dialog.dismiss()
                }
            }.show()
        }
    }
}

fun Context.sendToClipboard(text: String?) {
    // The nullable cast lets a missing service yield null, which skips setPrimaryClip.
    val clipboard: ClipboardManager? =
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clip = ClipData.newPlainText("text", text)
    clipboard?.setPrimaryClip(clip)
}

/**
 * The receiver is nullable, so each call is skipped when there is no action bar. The title is
 * cleared so only the custom layout shows.
 */
fun ActionBar?.setCustomToolbar(id: Int, isHaveBackButton: Boolean = true){
    this?.title = ""
    this?.setDisplayShowCustomEnabled(true)
    this?.setCustomView(id)

    // A false flag turns nothing off, so earlier home settings stay as they were.
    if (isHaveBackButton) {
        this?.setDisplayHomeAsUpEnabled(true)
        this?.setDisplayShowHomeEnabled(true)
    }
}

/**
 * Only Exception is caught, so Errors still propagate. Failures are logged under the tag "Try".
 */
fun Try(action: () -> Unit) {
    try {
        action()
    }
    catch (e: Exception) {
        Log.e("Try", e.localizedMessage ?: "ERROR")
    }
}

fun Bitmap.toBase64(): String {
    val outputStream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.PNG, 100, outputStream)
    // The prefix makes a data URI. Both encoders produce output without line breaks: NO_WRAP
    // covers the older API path.
    val encoded = "data:image/png;base64," + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Base64.getEncoder().encodeToString(outputStream.toByteArray())

    } else {
        android.util.Base64.encodeToString(outputStream.toByteArray(), android.util.Base64.NO_WRAP)
    })
    return encoded
}
/**
 * The same moment 120 years ago, in milliseconds. It is recomputed on every call, so it moves with
 * the clock.
 */
fun getMinMilisecondsLimit(): Long {
    val calendar: Calendar = Calendar.getInstance()
    calendar.add(Calendar.YEAR, -120)
    return calendar.timeInMillis
}

/**
 * Three years before now, which is always later than the 120-year bound.
 */
fun getMaxMilisecondsLimit(): Long {
    val calendar: Calendar = Calendar.getInstance()
    calendar.add(Calendar.YEAR, -3)
    return calendar.timeInMillis
}

/**
 * Prefers localizedMessage, then message, then fixed text, and returns Log.e's Int.
 */
fun Exception.toLog() = Log.e("ERROR", this.localizedMessage ?: this.message ?: "NewError")
