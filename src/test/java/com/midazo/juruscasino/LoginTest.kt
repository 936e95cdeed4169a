package com.midazo.juruscasino

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import backend.BackendStandIn
import java.io.File
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The expected httpUri of each started screen and the prefix of the URL that MainActivity
     * loads.
     */
    private val domain = "https://api.gameserver.example/play"

    /**
     * start creates the lazy HTTPS server only once, so later tests share it and the accounts it
     * holds.
     */
    @Before
    fun startBackend() = BackendStandIn.start()

    /** Waits until the screen has the backend's app_info and the stored public IP. */
    private fun fetched(activity: LoginActivity): LoginActivity {
        waitUntil { activity.httpUri.isNotEmpty() && activity.getPreferences(Context.MODE_PRIVATE).contains("publicip") }
        return activity
    }

    private fun open() = fetched(Robolectric.buildActivity(LoginActivity::class.java).setup().get())

    /**
     * code defaults to the screen's own rndCode, so the code check passes unless a test supplies
     * another value such as "code".
     */
    private fun logIn(activity: LoginActivity, username: String, password: String, code: String = activity.rndCode) {
        activity.txtusername.setText(username)
        activity.txtpwd.setText(password)
        activity.txtConCode.setText(code)
        activity.btnLoginProgress.performClick()
    }

    /**
     * Gathers, depth first, the text of every visible TextView, or its hint when the text is
     * empty; a hidden view hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        else -> emptyList()
    }

    /** The README's start command: what the activity that the manifest marks MAIN/LAUNCHER shows. */
    @Test
    fun launcherShowsCodeVersionAndFetchesInfo() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity comes from the package manager instead of being named, and the
        // cast fails if it is not LoginActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = fetched(Robolectric.buildActivity(screen, launch).setup().get() as LoginActivity)
        println(texts(activity.window.decorView).joinToString("\n"))

        // Expects a four-digit code such as 0427, the version label, the English flag dimmed to
        // 0.5 as the current choice, and the loopback address saved as the public IP.
        assertTrue(activity.findViewById<TextView>(R.id.btnShowCode).text.matches(Regex("\\d{4}")))
        assertEquals("v1.0.2", activity.findViewById<TextView>(R.id.tvVersion).text)
        assertEquals(0.5f, activity.findViewById<View>(R.id.ivFlagEn).alpha)
        assertEquals("127.0.0.1", activity.getPreferences(Context.MODE_PRIVATE).getString("publicip", ""))
    }

    @Test
    fun flagRelabelsLoginAndIsRemembered() {
        val activity = open()
        // Clicking ivFlagId relabels the login button and the username hint in Indonesian; the
        // chosen flag dims to 0.5 and ivFlagEn goes back to 1.
        activity.ivFlagId.performClick()
        assertEquals("Masuk", activity.tvProgressbar.text)
        assertEquals("Nama pengguna", activity.txtusername.hint)
        assertEquals(0.5f, activity.ivFlagId.alpha)
        assertEquals(1f, activity.ivFlagEn.alpha)
        // A newly opened screen keeps the Indonesian label, so the choice outlives the activity.
        assertEquals("Masuk", open().tvProgressbar.text)
    }

    @Test
    fun loginOpensMainScreenWithEncryptedSession() {
        BackendStandIn.signUp(mapOf("useracc" to "alice", "password" to "secret1", "bankno" to "1001"))
        val activity = open()
        activity.checkBox2.isChecked = true
        logIn(activity, "alice", "secret1")
        val started = nextStarted(activity)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(domain, started.getStringExtra("httpUri"))
        assertEquals("https://chat.example##https://help.example", started.getStringExtra("newtab"))
        val keys = started.getStringExtra("keys")!!
        // The decrypted keys line joins seven fields with "**": 1, the username, the password, the
        // public IP, android, and the session and user ids that are also passed as extras.
        val line = "1**alice**secret1**127.0.0.1**android**${started.getStringExtra("sessid")}**${started.getStringExtra("userid")}"
        assertEquals(line, decrypt(keys))
        assertEquals("alice", activity.getPreferences(Context.MODE_PRIVATE).getString("username", ""))

        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val web = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val url = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertTrue(url.toString().startsWith(domain))
        assertEquals(keys, url.getQueryParameter("keys"))
        // A link on the domain stays in the WebView. A link with a newtab prefix goes to
        // ACTION_VIEW, which the shadow records as a started activity.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, "$domain/lobby"))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "https://help.example/faq"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }

    /**
     * The keys text uses '.', '_' and '-' in place of Base64's '+', '/' and '='. They are swapped
     * back before decoding and RSA/PKCS#1 decryption with the private key file, whose path is
     * relative to the working directory.
     */
    private fun decrypt(keys: String): String {
        val text = File("stubs/backend/private_key.txt").readText()
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(text, Base64.DEFAULT)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        val bytes = Base64.decode(keys.replace(".", "+").replace("_", "/").replace("-", "="), Base64.DEFAULT)
        return String(cipher.doFinal(bytes))
    }

    @Test
    fun loginErrorsShowTheirDialogs() {
        val activity = open()
        // Empty fields and a wrong code give their dialogs at once. Only the unknown account has
        // to wait for the backend's reply, after which no screen starts.
        logIn(activity, "", "")
        assertEquals("Please input your data", dialogMessage())
        logIn(activity, "nobody", "secret1", "code")
        assertEquals("The code does not match", dialogMessage())
        logIn(activity, "nobody", "secret1")
        waitUntil { dialogMessage() == "Username and password do not match" }
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        val network = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(network).setActiveNetworkInfo(null)
        logIn(activity, "nobody", "secret1")
        assertEquals("Please turn on your internet", dialogMessage())
    }

    @Test
    fun outdatedVersionPromptsInstall() {
        // A backend android_version above the app's v1.0.2 makes a login attempt show the install
        // dialog. The finally block restores the value because appInfo lives in a shared object.
        BackendStandIn.appInfo.put("android_version", "1.0.3")
        try {
            val activity = open()
            logIn(activity, "alice", "secret1")
            waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnInstall) != null }
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(R.id.btnInstall).performClick()
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("https://api.gameserver.example/download/app.apk", install.dataString)
            dialog.findViewById<View>(R.id.btnCloseInstall).performClick()
            assertFalse(dialog.isShowing)
        } finally {
            BackendStandIn.appInfo.put("android_version", "1.0.2")
        }
    }

    @Test
    fun registerButtonOpensSignUp() {
        val activity = open()
        activity.btnRegister.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertEquals("127.0.0.1", next.getStringExtra("pubIP"))
        assertEquals(domain, next.getStringExtra("httpUri"))
    }

    @Test
    fun registerBeforeAppInfoOpensSignUpOnceItArrives() {
        val activity = open()
        // apiVersion is cleared as if app_info had not arrived yet; nextStarted then waits for
        // sign-up to open once a later reply brings it.
        activity.apiVersion = ""
        activity.btnRegister.performClick()
        val next = nextStarted(activity)
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertEquals(domain, next.getStringExtra("httpUri"))
    }
}
