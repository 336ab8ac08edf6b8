package com.app.knowme

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.adapters.ParamsAdapter
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import com.app.knowme.activities.LoginActivity
import com.app.knowme.activities.UserDetailsActivity
import com.app.knowme.models.UserInfo
import com.google.gson.Gson
import stubs.NfcTag
import com.app.knowme.helpers.Setting
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Account
import stubs.Server
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app under Robolectric, talking to the server stand-in, with what its tests share.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: Server by lazy { Server().start() }
        private val emails = AtomicInteger()
    }

    val app get() = RuntimeEnvironment.getApplication()
    val setting get() = Setting(app)

    @Before
    fun serverUp() {
        server
        // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    fun email() = "person${emails.incrementAndGet()}@mail.example"

    /** Runs the main looper until the condition holds, as answers come back from the server. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun <A : Activity> start(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).setup().get()

    fun <A : Activity> controller(type: Class<A>, intent: Intent? = null): ActivityController<A> =
        Robolectric.buildActivity(type, intent).setup()

    /** The next activity that the app starts, once it has started one. */
    fun started(): Intent {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    fun startedClass(): String = started().component!!.className.substringAfterLast('.')

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Clicks the view that shows this text, as a person would. */
    fun click(activity: Activity, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var view = find(activity.window.decorView)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun snackbar(activity: Activity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun choose(item: Int) = dialog().listView.let { it.performItemClick(it.adapter.getView(item, null, it), item, item.toLong()) }

    /** Presses a button of the dialog on top, the app's own or the framework's. */
    fun press(button: Int) {
        when (val shown = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> shown.getButton(button).performClick()
            is android.app.AlertDialog -> shown.getButton(button).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialogTitle(): String = when (val shown = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> shadowOf(shown).title.toString()
        else -> shown.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()
    }

    fun dialogMessage(): String = when (val shown = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> shadowOf(shown).message.toString()
        else -> shown.findViewById<TextView>(android.R.id.message).text.toString()
    }

    /** A row of a list, laid out as on a screen. */
    fun item(list: RecyclerView, index: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** The rows of a card or a list, as the adapter shows them. */
    fun rows(list: RecyclerView): List<String> = (list.adapter as ParamsAdapter).params.map { it.title }

    /** Signs in through the login screen, as a person would; returns the screen that opens. */
    fun signIn(account: Account): String {
        val login = start(LoginActivity::class.java)
        type(login, R.id.login_et, account.email)
        type(login, R.id.password_et, account.password)
        click(login, app.getString(R.string.sign_in))
        return startedClass()
    }

    /** A bracelet holding the user URL that the app writes. */
    fun bracelet(id: String) = NfcTag(nextTagId(), NdefMessage(NdefRecord.createUri("https://api.medcard.example/user/$id")))

    fun nextTagId() = byteArrayOf(4, emails.incrementAndGet().toByte(), 0x5A, 0x11)

    fun <A : Activity> ActivityController<A>.scan(tag: NfcTag): A {
        newIntent(tag.discovered())
        shadowOf(Looper.getMainLooper()).idle()
        return get()
    }

    fun written(tag: NfcTag): String = tag.message!!.records[0].toUri().toString()

    fun person(name: String = "Ann"): Account = server.addAccount(email(), "secret").also {
        it.profile.name = name
        it.profile.pin = "1234"
    }

    fun cardOf(intent: Intent): UserInfo {
        assertEquals(UserDetailsActivity::class.java.name, intent.component!!.className)
        return Gson().fromJson(intent.getStringExtra("data"), UserInfo::class.java)
    }

    fun signedIn(role: String = ""): Account {
        val account = server.addAccount(email(), "secret", role)
        assertEquals(mapOf("" to "MainUserActivity", "admin" to "AdminActivity", "medic" to "MedicActivity",
            "foreman" to "TaskmasterActivity")[role], signIn(account))
        return account
    }
}
