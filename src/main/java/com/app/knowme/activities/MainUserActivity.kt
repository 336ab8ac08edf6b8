/*
 * Shows the signed-in user's own profile, reacts to NFC tag scans and drives UserPresenterImpl
 * calls whose results come back through the UserListener callbacks. On start, an unauthenticated
 * session is sent to LoginActivity; after that, onRefresh requests the profile. onMyProfileLoaded
 * then stores it in Setting, loads the avatar with Glide, fills the parameter list and toggles the
 * pro button. A scanned tag either gets the own id written to it or leads to a check-in request,
 * whose answer opens UserDetailsActivity. Setting is the shared state across these steps, holding
 * the profile, the pending tmpAvatar and the pro flag.
 */
package com.app.knowme.activities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.app.knowme.R
import com.app.knowme.adapters.ParamsAdapter
import com.app.knowme.api.getAuthHeader
import com.app.knowme.api.getHeader
import com.app.knowme.callbacks.CallBacks
import com.app.knowme.getIdFromUrl
import com.app.knowme.helpers.NfcModule
import com.app.knowme.helpers.Setting
import com.app.knowme.models.Body
import com.app.knowme.models.CheckInId
import com.app.knowme.models.Data
import com.app.knowme.models.Stub
import com.app.knowme.models.User
import com.app.knowme.models.UserInfo
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import com.app.knowme.setCustomToolbar
import com.app.knowme.toBase64
import com.app.knowme.ui.NfcHintLabel
import com.app.knowme.ui.OptionButton
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

class MainUserActivity : NfcModule(), UserListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lazy, so Setting is built from the activity context only on first use, after the activity
     * exists.
     */
    private val setting: Setting by lazy { Setting(this) }
    /**
     * The NFC callback stores the previous id read from the last scanned tag here.
     */
    var oldId: String? = null
    /**
     * The NFC callback stores the id of the last scanned tag here.
     */
    var tag_id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_user)
        mainContainer = findViewById(R.id.container)
        supportActionBar.setCustomToolbar(R.layout.toolbar_menu, false)

        initialization(object : CallBacks.NfcCallBack {
            override fun call(oldId: String?, tagId: String, text: String?) {
                this@MainUserActivity.oldId = oldId
                this@MainUserActivity.tag_id = tagId
                // An empty tag gets the own id written to it; otherwise the scanned user's data is opened
                if (oldId == null || oldId.isEmpty()) {
                    Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), R.string.not_remove_if_writing, Snackbar.LENGTH_INDEFINITE).show()
                    // The !! throws if no own id is stored in Setting.
                    this@MainUserActivity.writeText(setting.id!!)
                    // Must follow writeText, because the message picks success or error from
                    // anyException after the write has run.
                    Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), if (anyException == null) R.string.write_success else R.string.error, Snackbar.LENGTH_SHORT).show()
                } else {
                    // A new presenter is made per scan; the id parsed from the tag text is sent
                    // with the stored latitude and longitude.
                    UserPresenterImpl(this@MainUserActivity, this@MainUserActivity).getPatientData(getHeader(this@MainUserActivity),
                            CheckInId(getIdFromUrl(text), setting.latitude, setting.longitude))
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener(this)
    }

    override fun onStart() {
        super.onStart()
        // A session without auth is sent to login with the "restart" extra, and this activity is
        // finished.
        if (!Setting(this).isAuth) {
            startActivity(Intent(this, LoginActivity::class.java).apply {
                putExtra("restart", true)
            })
            finish()
        }

        // Each start, including a return from the editor, reloads the profile.
        onRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_info_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_logout) {
            setting.logout()
            startActivity(Intent(this, LoginActivity::class.java).apply {
                putExtra("restart", true)
            })
            finish()
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true
    }

    override fun onMyProfileLoaded(profile: Body<Data>?) {
        // The spinner is stopped before the null check, so a failed load still ends the refresh.
        findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
        if (profile == null) return
        try {
            val data = profile.data.user
            setting.profile = data
            // A pending local avatar in tmpAvatar takes priority over the server image, so an edit
            // not yet uploaded is still shown.
            Glide.with(this).load(if (setting.tmpAvatar == null) data.img else setting.tmpAvatar)
                    .addListener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            loadPhotoFromService(resource)
                            // Returning true tells Glide the listener handled the result, so the
                            // image is set in loadPhotoFromService rather than by Glide.
                            return true
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            return true
                        }
                    })
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(findViewById<ImageView>(R.id.user_img))
            findViewById<RecyclerView>(R.id.params_rv).adapter = ParamsAdapter(this, data.getListForShow(this, true))
            // Any tariff other than exactly "free" counts as pro; for example, "basic" sets
            // isProVersion to true.
            setting.isProVersion = data.tariff != "free"
            setProMode()
        } catch (e: Exception) {
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), R.string.error, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onEmailForBuyProSent(sent: Boolean) {
        if (sent) {
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), R.string.check_your_email, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onPatientDataLoaded(data: Body<User<UserInfo>>?) {
        // Only a "success" status opens the details screen; a null user makes the !! throw, and
        // the catch ignores it without feedback.
        if (data?.status == "success")
            try {
                startActivity(Intent(this, UserDetailsActivity::class.java).apply {
                    // The user is passed as a Gson JSON string under the "data" extra.
                    putExtra("data", Gson().toJson(data.data?.user!!))
                })
            } catch (e: Exception) {
            }
    }

    private fun setProMode() {
        // The pro button is hidden for pro accounts and shown otherwise.
        if (setting.isProVersion) {
            findViewById<OptionButton>(R.id.pro_button).visibility = View.GONE
        } else {
            findViewById<OptionButton>(R.id.pro_button).visibility = View.VISIBLE
        }
    }

    override fun onRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = true
        // The !! throws if no auth header is available; the answer arrives in onMyProfileLoaded.
        UserPresenterImpl(this, this).getMyProfile(getAuthHeader(this)!!)
    }

    /**
     * The unused View parameter fits the layout onClick signature.
     */
    fun closeHint(view: View) {
        findViewById<NfcHintLabel>(R.id.hint).visibility = View.GONE
    }

    fun improveClick(view: View) {
        // A missing email is sent as an empty string; the answer arrives in onEmailForBuyProSent.
        UserPresenterImpl(this, this).sendEmailForBuyPro(setting.email ?: "")
    }

    fun toEditorClick(view: View) {
        startActivity(Intent(this, ProfileEditorActivity::class.java))
    }

    private fun loadPhotoFromService(resource: Drawable?) {
        findViewById<ImageView>(R.id.user_img).setImageDrawable(resource)

        // A pending local avatar is uploaded once it has been displayed
        if (setting.tmpAvatar != null) {
            // The displayed drawable is turned into a bitmap and then Base64 text; the !! throws
            // if Glide gave no resource.
            val data = resource?.toBitmap()?.toBase64()!!
            // A separate listener handles only the avatar response, so the activity's own
            // callbacks are not involved.
            UserPresenterImpl(this, object : UserListener {
                override fun onAvatarUpdated(data: Body<Stub>?) {
                    // A failed upload keeps the pending avatar, to be sent again next time.
                    if (data?.status != "success") return
                    // The pending avatar is read and stored before it is cleared, so the order of
                    // these two calls matters.
                    setting.avatar = setting.tmpAvatar
                    setting.tmpAvatar = null
                }
            }).updateAvatar(getAuthHeader(this)!!, data)
        }
    }

}
