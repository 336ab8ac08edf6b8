// Stand-in for com.github.florent37:runtime-permission-kotlin, which no registry here serves: the
// calls the app makes (askPermission, onDeclined and the declined result's questions), doing the
// real work through a headless fragment that asks Android and hears its answer.
package com.github.florent37.runtimepermission.kotlin

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class PermissionResult(private val request: PermissionRequest, private val denied: List<String>) {
    private val activity get() = request.activity

    fun hasDenied(): Boolean = denied.any { activity.shouldShowRequestPermissionRationale(it) }

    fun hasForeverDenied(): Boolean = denied.any { !activity.shouldShowRequestPermissionRationale(it) }

    fun askAgain() = request.ask()

    fun goToSettings() = activity.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
}

class PermissionRequest(val activity: FragmentActivity, private val permissions: Array<out String>,
                        private val accepted: (PermissionResult) -> Unit) {
    private var declined: (PermissionResult) -> Unit = {}

    fun onDeclined(block: (PermissionResult) -> Unit): PermissionRequest {
        declined = block
        return this
    }

    internal fun ask() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) accepted(PermissionResult(this, missing))
        else activity.supportFragmentManager.beginTransaction()
            .add(PermissionFragment(this, missing.toTypedArray()), null)
            .commitNowAllowingStateLoss()
    }

    internal fun answer(permissions: Array<out String>, grants: IntArray) {
        val denied = permissions.filterIndexed { i, _ -> grants[i] != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) accepted(PermissionResult(this, denied)) else declined(PermissionResult(this, denied))
    }
}

class PermissionFragment(private val request: PermissionRequest? = null,
                         private val permissions: Array<String> = arrayOf()) : Fragment() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        if (request == null) requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
        else requestPermissions(permissions, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
        request?.answer(permissions, grantResults)
    }
}

fun FragmentActivity.askPermission(vararg permissions: String, accepted: (PermissionResult) -> Unit): PermissionRequest =
    PermissionRequest(this, permissions, accepted).also { it.ask() }
