/*
 * Tests the screens of the admin, medic and foreman roles against the in-memory server, and
 * sending a log. Each test signs in with a role, adds people on the server, and drives the screen
 * either started directly or through a controller, so that it can scan bracelets and run lifecycle
 * steps.
 */
package com.app.knowme

import androidx.recyclerview.widget.RecyclerView
import com.app.knowme.activities.AdminActivity
import com.app.knowme.activities.MedicActivity
import com.app.knowme.activities.TaskmasterActivity
import com.app.knowme.adapters.EmployeesAdapter
import com.app.knowme.adapters.WorkersAdapter
import com.app.knowme.models.Stub
import com.app.knowme.presenters.controllers.UserPresenterImpl
import com.app.knowme.presenters.listeners.UserListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RolesTest : AppTest() {

    @Test
    fun adminListsWaitingUsersCreatesOneAndLogsOut() {
        signedIn("admin")
        val waiting = person("Cid")
        val admin = start(AdminActivity::class.java)
        val list = admin.findViewById<RecyclerView>(R.id.workers)
        // The list fills later, so the test waits until the waiting person is in the adapter
        // before counting accounts.
        waitFor { (list.adapter as? WorkersAdapter)?.workers?.any { it.id == waiting.id } == true }
        val before = server.accounts.size

        // create_user must add exactly one account; the server appends it, so last() is the new
        // user, who must then join the list.
        click(admin, app.getString(R.string.create_user))
        waitFor { server.accounts.size == before + 1 }
        val created = server.accounts.last()
        waitFor { (list.adapter as WorkersAdapter).workers.any { it.id == created.id } }

        shadowOf(admin).clickMenuItem(R.id.menu_logout)
        assertEquals("LoginActivity", startedClass())
        assertFalse(setting.isAuth)
    }

    @Test
    fun medicOpensScannedCardsKeepsThemInHistoryAndClearsIt() {
        signedIn("medic")
        val ann = person("Ann #1")
        val medic = controller(MedicActivity::class.java)
        // Scanning Ann's bracelet as medic must open her card with the PIN and keep one entry in
        // the stored history.
        medic.scan(bracelet(ann.id))
        assertEquals("1234", cardOf(started()).pin)
        assertEquals(1, setting.medicHistory!!.size)

        // Stopping and resuming must rebuild the history list from what was stored: still one row,
        // which opens the same card.
        medic.pause().stop().start().resume()
        val history = medic.get().findViewById<RecyclerView>(R.id.history)
        assertEquals(1, history.adapter!!.itemCount)
        item(history, 0).performClick()
        assertEquals(ann.id, cardOf(started())._id)

        shadowOf(medic.get()).clickMenuItem(R.id.menu_refresh)
        assertEquals(0, medic.get().findViewById<RecyclerView>(R.id.history).adapter!!.itemCount)
    }

    @Test
    fun foremanChecksPeopleInListsEachOnceAndOpensTheirCards() {
        signedIn("foreman")
        val ann = person()
        val foreman = controller(TaskmasterActivity::class.java)
        val tag = bracelet(ann.id)
        foreman.scan(tag)
        val list = foreman.get().findViewById<RecyclerView>(R.id.employees)
        // The first scan must check Ann in on the server and add one row; a second scan checks her
        // in again, but her row is not added twice.
        waitFor { list.adapter!!.itemCount == 1 }
        assertTrue(server.checkIns.any { it["id"] == ann.id })
        foreman.scan(tag)
        waitFor { server.checkIns.count { it["id"] == ann.id } == 2 }
        assertEquals(listOf("Ann" to ann.id), (list.adapter as EmployeesAdapter).employees)

        item(list, 0).performClick()
        assertEquals(ann.id, cardOf(started())._id)

        shadowOf(foreman.get()).clickMenuItem(R.id.menu_refresh)
        // Runs the main-thread work left by the menu click before the list is counted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, foreman.get().findViewById<RecyclerView>(R.id.employees).adapter!!.itemCount)
    }

    @Test
    fun aLogReachesTheServer() {
        // The listener receives the server's answer to the log, and the text must be in the
        // server's log list.
        var answer: Stub? = null
        UserPresenterImpl(app, object : UserListener {
            override fun onLogSended(result: Stub?) {
                answer = result
            }
        }).sendLog("scanner stalled")
        waitFor { answer != null }
        assertTrue(server.logs.contains("scanner stalled"))
        assertNotNull(answer)
    }
}
