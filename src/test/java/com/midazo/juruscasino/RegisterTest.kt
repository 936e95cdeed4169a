/*
 * Robolectric tests that run RegisterActivity against BackendStandIn. launch builds the screen
 * from an intent with the public IP, the domain and an empty newtab. open then waits until the
 * bank reply has moved bank_id and curId off "0". signUp fills every field from one username,
 * enters the shown rndCode and submits.
 */
package com.midazo.juruscasino

import android.content.Intent
import android.os.SystemClock
import android.widget.CheckBox
import android.widget.EditText
import backend.BackendStandIn
import kotlinx.android.synthetic.main.activity_register.*
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @Before
    fun startBackend() = BackendStandIn.start()

    private fun launch(): RegisterActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java)
            .putExtra("pubIP", "127.0.0.1").putExtra("httpUri", "https://api.gameserver.example/play").putExtra("newtab", "")
        return Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
    }

    private fun open() = launch().also { activity -> waitUntil { activity.bank_id != "0" && activity.curId != "0" } }

    private fun signUp(activity: RegisterActivity, username: String, confirmation: String = "secret1") {
        activity.txtaccname.setText(username)
        activity.txtpwd.setText("secret1")
        activity.txtconpwd.setText(confirmation)
        activity.txtBankAcc.setText("Carol")
        activity.txtBankNum.setText("20$username")
        activity.txtEmail.setText("$username@mail.example")
        activity.txtPhoneNum.setText("0812345")
        activity.txtconcode.setText(activity.rndCode)
        activity.btnRegisterProgress.performClick()
    }

    @Test
    fun bankListHoldsEachTypeOneBankOnce() {
        val activity = open()
        val banks = activity.spnBank.adapter
        // The spinner must list exactly these two names in order, and the first entry must set
        // bank_id to 11 and curId to 1.
        assertEquals(listOf("First Bank", "Second Bank"), (0 until banks.count).map { banks.getItem(it) })
        assertEquals("11", activity.bank_id)
        assertEquals("1", activity.curId)
        activity.spnBank.setSelection(1)
        waitUntil { activity.bank_id == "13" }
    }

    @Test
    fun failedBankInfoIsAskedAgain() {
        val banks = BackendStandIn.banks
        BackendStandIn.banks = JSONArray()
        val activity = try {
            val start = SystemClock.uptimeMillis()
            // Keeps the empty list for at least a second of uptime so that the screen's first bank
            // request meets it.
            launch().also { waitUntil { SystemClock.uptimeMillis() - start >= 1000 } }
        } finally {
            BackendStandIn.banks = banks
        }
        // Once the banks are back, the screen must ask again and settle on the first bank's ids.
        waitUntil { activity.bank_id == "11" && activity.curId == "1" }
    }

    @Test
    fun signUpLogsInAndLoginScreenShowsTheAccount() {
        val activity = open()
        // A new account is logged in at once: MainActivity starts with a non-empty session id.
        signUp(activity, "carol")
        val main = nextStarted(activity)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getStringExtra("sessid")!!.isNotEmpty())

        // A fresh LoginActivity comes prefilled with the new credentials and with checkBox2
        // ticked.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("carol", login.findViewById<EditText>(R.id.txtusername).text.toString())
        assertEquals("secret1", login.findViewById<EditText>(R.id.txtpwd).text.toString())
        assertTrue(login.findViewById<CheckBox>(R.id.checkBox2).isChecked)
        waitUntil { login.httpUri.isNotEmpty() }
    }

    @Test
    fun signUpErrorsShowTheirDialogs() {
        val activity = open()
        signUp(activity, "")
        assertEquals("Please enter your username", dialogMessage())
        signUp(activity, "dave", "other")
        assertEquals("Your passwords do not match", dialogMessage())
        BackendStandIn.signUp(mapOf("useracc" to "erin", "password" to "secret1", "bankno" to "3003"))
        signUp(activity, "erin")
        waitUntil { dialogMessage() == "Username has been used" }
    }

    @Test
    fun backReturnsToLogin() {
        val activity = open()
        activity.btnBack.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals(R.anim.slide_in_left, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
    }
}
