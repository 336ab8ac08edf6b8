/*
 * Admin screen that binds NFC tags to workers who have no bracelet yet, or clears tags while clear
 * mode is on. Each scan comes through the callback set in onCreate, which saves the tag's id, tag
 * id and text into fields. The presenter replies arrive through the UserListener overrides, which
 * read those fields to choose between writing, asking to rewrite with PermManager, or opening a
 * user's details. The worker list reloads on start, on swipe, from the menu and every 20 seconds
 * while resumed. The adapter's first worker is the one sent with each bracelet check, write and
 * rewrite, and writeNfc removes it from the list.
 */
package com.app.knowme.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.app.knowme.R
import com.app.knowme.adapters.WorkersAdapter
import com.app.knowme.api.getAuthHeader
import com.app.knowme.api.getHeader
import com.app.knowme.callbacks.CallBacks
import com.app.knowme.helpers.NfcModule
import com.app.knowme.helpers.PermManager
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.StatusAndMessage
import com.app.knowme.models.Stub
import com.app.knowme.models.User
import com.app.knowme.models.UserBracelet
import com.app.knowme.models.UserInfo
import com.app.knowme.models.Users
import com.app.knowme.models.Worker
import com.app.knowme.presenters.controllers.AuthPresenterImpl
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.AuthListener
import com.app.knowme.presenters.listeners.UserListener
import com.app.knowme.openBaseUrl
import com.app.knowme.sendToClipboard
import com.app.knowme.setCustomToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_admin.*

class AdminActivity : NfcModule(), UserListener {

    private val userPresenter by lazy { UserPresenterImpl(this, this) }
    // header is nullable and forced with !! for the create and clear calls. oldHeader is used for
    // the list, check, write, rewrite, patient-data and logout calls.
    private val header by lazy { getAuthHeader(this) }
    private val oldHeader by lazy { getHeader(this) }
    private val setting by lazy { Setting(this) }
    private lateinit var adapter: WorkersAdapter

    // These hold the last scan and are read later by the presenter callbacks. A second scan before
    // a reply arrives overwrites them, so the reply is handled against the newer tag.
    private var mText: String? = null
    private var oldId: String? = null
    private var tag: String? = null

    // isResumed gates the periodic refresh. isClear makes the next scan clear a tag instead of
    // binding one, and is reset after that single scan.
    private var isResumed = false
    private var isClear = false

    companion object {
        /**
         * The background thread sleeps before its first tick, so the first automatic refresh comes
         * 20 seconds after creation.
         */
        private const val DELAY_UPDATE: Long = 20000// 20 seconds
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        supportActionBar.setCustomToolbar(R.layout.toolbar_menu, false)
        mainContainer = container
        // Empty until the first list arrives, so that a scan before it finds no waiting workers.
        adapter = WorkersAdapter(this, arrayListOf(), container)
        initialization(object : CallBacks.NfcCallBack {
            override fun call(id: String?, tagId: String, text: String?) {
                oldId = id
                tag = tagId
                mText = text
                // In clear mode, a tag with no id is cleared locally at once. A tag with an id is
                // first cleared on the server, and onBraceletCleared then calls clearTag.
                if (isClear) {
                    if (oldId == null)
                        clearTag()
                    else
                        userPresenter.clearBracelet(header!!, oldId!!)
                    isClear = false
                    stopClear.visibility = View.GONE
                    Snackbar.make(container, R.string.clear_off, Snackbar.LENGTH_SHORT).show()
                } else {
                    // If workers are waiting, the tag is checked against the first worker and
                    // onUserBraceletChecked decides. With an empty list, the scanned id is looked
                    // up so that onPatientDataLoaded can open that user's page.
                    if (adapter.itemCount != 0)
                        userPresenter.checkUserBracelet(oldHeader, UserBracelet(adapter.workers[0].id))
                    else
                        userPresenter.getPatientData(oldHeader, CheckInId(id, setting.latitude, setting.longitude))
                }
            }
        })
        refresh.setOnRefreshListener(this::onRefresh)
        // Periodically refresh the list while the activity is resumed, until it is destroyed
        val handler = Handler(Handler.Callback {
            if (isResumed) onRefresh()
            true
        })
        Thread(Runnable {
            while (!isDestroyed) {
                Thread.sleep(DELAY_UPDATE)
                handler.sendEmptyMessage(0)
            }
        }).start()
    }

    override fun onStart() {
        super.onStart()
        // Reloads the list each time the screen becomes visible, not only on first creation.
        onRefresh()
    }

    override fun onUserCreated(result: StatusAndMessage?) {
        result?.let {
            Snackbar.make(container, "Success", Snackbar.LENGTH_SHORT).show()
            // Reloads the list so the newly created user shows up among the waiting workers.
            onRefresh()
        }
    }

    override fun onUserBraceletChecked(result: StatusAndMessage?) {
        result ?: return
        try {
            // This is a new-bind path if the tag carries no id or its text is only spaces. For
            // example, text "  " becomes "" and is bound here. If mText is null and an id exists,
            // the comparison with "" is false and control goes to the existing-id branch.
            if (oldId == null || mText?.replace(" ", "") == "") {
                val permManager = PermManager(this) // Create permission manager
                // An empty tag gets the new id at once. Other content gets permission when the
                // user presses "rewrite" in one of the dialogs below (addPerm). Scanning that same
                // content again then rewrites it without asking.
                if (mText?.replace(" ", "").isNullOrEmpty()) // Write new id to ntag
                    userPresenter.writeNfcBracelet(oldHeader, UserBracelet(adapter.workers[0].id, tag))
                else if (permManager.isHavePerm(mText)) { // If we write this link, so that will be in app
                    userPresenter.reWriteNfcBracelet(
                        oldHeader, UserBracelet(
                            adapter.workers[0].id,
                            tag, oldId
                        )
                    )
                } else
                    if (mText?.contains("crp.st") == true) {
                        // getLaunchIntentForPackage returns null when that package is not
                        // installed, which selects the buttons below.
                        val launchIntent by lazy {
                            packageManager.getLaunchIntentForPackage("com.alt.karman.cryptostamped")
                        }
                        AlertDialog.Builder(this).apply {
                            setTitle("Link from another app")
                            if (launchIntent == null) {
                                setPositiveButton("Open app page") { dialog, _ ->
                                    val intent = Intent(Intent.ACTION_VIEW).apply {
                                        data =
                                            Uri.parse("market://details?id=com.alt.karman.cryptostamped")
                                    }
                                    startActivity(intent)
                                    dialog.dismiss()
                                }
                                setNegativeButton("Open in browser") { dialog, _ ->
                                    openBaseUrl(mText!!)
                                    dialog.dismiss()
                                }
                            } else
                                setPositiveButton("Open") { dialog, _ ->
                                    openBaseUrl(mText ?: "")
                                    dialog.dismiss()
                                }
                            // Granting permission here keys it by the tag text, so a rescan of the
                            // same text takes the isHavePerm(mText) branch and rewrites.
                            setNeutralButton(R.string.rewrite) { dialog, _ ->
                                permManager.addPerm(mText)
                                Snackbar.make(
                                    container,
                                    R.string.rewrite_to_start_toast,
                                    Snackbar.LENGTH_SHORT
                                ).show()
                                dialog.dismiss()
                            }
                            show()
                        }
                    } else if (mText?.contains("http") == true) {
                        AlertDialog.Builder(this).apply {
                            setTitle(R.string.incorrect_content_title)
                            setMessage(mText)
                            setNegativeButton(R.string.copy) { dialog, _ ->
                                sendToClipboard(mText)
                                dialog.dismiss()
                            }
                            setPositiveButton("Open") { dialog, _ ->
                                openBaseUrl(mText ?: "")
                                dialog.dismiss()
                            }
                            setNeutralButton(R.string.rewrite) { dialog, _ ->
                                permManager.addPerm(mText)
                                Snackbar.make(
                                    container,
                                    R.string.rewrite_to_start_toast,
                                    Snackbar.LENGTH_SHORT
                                ).show()
                                dialog.dismiss()
                            }
                            show()
                        }
                    } else
                        AlertDialog.Builder(this).apply {
                            setTitle(R.string.incorrect_content_title)
                            setMessage(mText)
                            setPositiveButton(R.string.copy) { dialog, _ ->
                                sendToClipboard(mText)
                                dialog.dismiss()
                            }
                            setNeutralButton(R.string.rewrite) { dialog, _ ->
                                permManager.addPerm(mText)
                                Snackbar.make(
                                    container,
                                    R.string.rewrite_to_start_toast,
                                    Snackbar.LENGTH_SHORT
                                ).show()
                                dialog.dismiss()
                            }
                            show()
                        }
            } else // Add id of exist user to tag
                if (PermManager(this).isHavePerm(oldId))
                    userPresenter.reWriteNfcBracelet(
                        oldHeader, UserBracelet(
                            adapter.workers[0].id,
                            tag, oldId
                        )
                    )
                else
                    userPresenter.getPatientData(
                        oldHeader,
                        CheckInId(oldId, setting.latitude, setting.longitude)
                    )
        } catch (e: Exception) {
            // Any exception thrown while deciding, such as a failing !! on mText, ends in this
            // generic error message.
            Snackbar.make(container, R.string.error, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    override fun onUsersWithoutBraceletLoaded(result: Body<Users>?) {
        // The spinner stops on every reply, even a failed one.
        refresh.isRefreshing = false
        if (result?.status == "success")
            try {
                // A new adapter replaces the old one on every successful load, so the NFC callback
                // always reads the latest list. Users are added in the reverse of the response
                // order.
                adapter = WorkersAdapter(this, arrayListOf(), container)
                workers.adapter = adapter
                for (v in result.data!!.users.reversed())
                    adapter.addWorker(Worker(v._id, v.name, v.name2))
            } catch (e: Exception) { // If error, logout
                // A malformed success reply, for example with null data, is treated as a broken
                // session and sends the user back to login.
                setting.logout()
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .putExtra("restart", true)
                )
                finish()
            }
    }

    // Rewrite grants permission for this id, so the next scan of the tag goes through the
    // isHavePerm(oldId) branch. "Read tag" appears only when the user's data loaded, and it opens
    // that user's details.
    private fun askForRewrite(permManager: PermManager, id: String, result: Body<User<UserInfo>>?) {
        // Uses the framework AlertDialog, unlike the appcompat dialogs in onUserBraceletChecked.
        with(android.app.AlertDialog.Builder(this)) {
            setTitle(R.string.warning)
            setMessage(getString(R.string.this_nfc_tag_already_has_an_id) + id)
            setPositiveButton(R.string.rewrite) { dialog, _ ->
                permManager.addPerm(id)
                Snackbar.make(
                    container, R.string.rewrite_to_start_toast,
                    Snackbar.LENGTH_SHORT
                ).show()
                dialog.dismiss()
            }
            setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
            if (result != null)
                setNeutralButton(R.string.read_tag) { dialog, _ ->
                    val info = result.data!!.user!!
                    startActivity(
                        Intent(this@AdminActivity, UserDetailsActivity::class.java)
                            .putExtra("data", Gson().toJson(info))
                    )
                    dialog.dismiss()
                }
            create().show()
        }
    }

    fun closeHint(v: View) {
        hint.visibility = View.GONE
    }

    override fun onReWriteNfcBracelet(result: StatusAndMessage?) {
        writeNfc(result)
    }

    override fun onWriteNfcBracelet(result: StatusAndMessage?) {
        writeNfc(result)
    }

    // Both the write and rewrite replies come here. A null reply returns before the first worker
    // is removed, so that worker stays queued for the next scan.
    private fun writeNfc(result: StatusAndMessage?) {
        result ?: return
        Snackbar.make(container, R.string.not_remove_if_writing, Snackbar.LENGTH_INDEFINITE).show()
        writeText(adapter.removeFirst())
        // The outcome comes from anyException as left by writeText. This short snackbar replaces
        // the indefinite warning shown above.
        Snackbar.make(container, if (anyException == null) R.string.writed else R.string.error, Snackbar.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_clear_bracelet -> {
                // Clear mode stays on until the next scan or until clearModeOff is called.
                isClear = true
                Snackbar.make(container, R.string.clear_bracelet_message, Snackbar.LENGTH_SHORT)
                    .show()
                stopClear.visibility = View.VISIBLE
            }
            R.id.menu_logout -> {
                // The empty listener ignores the server's reply. Local logout and the jump to
                // login happen without waiting for it.
                AuthPresenterImpl(this, object : AuthListener {}).logout(oldHeader)
                setting.logout()
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .putExtra("restart", true)
                )
                finish()
            }
            R.id.menu_refresh -> onRefresh()
            R.id.menu_create_new -> userPresenter.createUser(header!!)
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.admin_menu, menu)
        return true
    }

    override fun onPatientDataLoaded(result: Body<User<UserInfo>>?) {
        // With workers waiting, this reply comes from the existing-id path of
        // onUserBraceletChecked, so the user is asked about overwriting. Without a successful
        // reply, the "Read tag" option is left out.
        if (adapter.itemCount != 0) {
            if (result?.status != "success")
                askForRewrite(PermManager(this), oldId!!, null)
            if (result?.status == "success")
                askForRewrite(PermManager(this), oldId!!, result)
        } else
            try { // If a user is already added to tag, user redirects on user page
                // With no workers waiting, a scanned tag opens its user's page. Any missing part
                // of the reply is ignored without a message.
                val info = result!!.data!!.user!!
                startActivity(
                    Intent(this@AdminActivity, UserDetailsActivity::class.java)
                        .putExtra("data", Gson().toJson(info))
                )
            } catch (e: Exception) {
            }
    }

    private fun onRefresh() {
        userPresenter.getUsersWithoutBracelet(oldHeader)
        // onUsersWithoutBraceletLoaded turns the spinner off again when the reply arrives.
        refresh.isRefreshing = true
    }

    fun createClick(v: View) {
        userPresenter.createUser(header!!)
    }

    override fun onBraceletCleared(result: Body<Stub>?) {
        // Runs after the server-side clear requested in clear mode, so the tag is wiped only after
        // the presenter reports back.
        clearTag()
    }

    fun clearModeOff(v: View) {
        stopClear.visibility = View.GONE
        isClear = false
        Snackbar.make(container, R.string.clear_off, Snackbar.LENGTH_SHORT).show()
        // Refreshes one second after clear mode ends, on the main thread's looper.
        Handler().postDelayed({ onRefresh() }, 1000)
    }
}
