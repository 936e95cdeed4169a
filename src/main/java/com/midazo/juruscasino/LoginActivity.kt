/*
 * Runs the login screen. It restores saved credentials, shows a four-digit code that the user must
 * retype, and posts the login with Volley. Before a login or registration goes ahead, it fetches
 * app info from the server (version, download link, domain, tab list) and offers an install dialog
 * when the server version differs from the local one. On success it RSA-encrypts a "**"-joined
 * bundle of session fields and passes it, with the user and session ids, to MainActivity. Async
 * callbacks write shared fields (pubIP, httpUri, newtab, apiVersion) that click handlers read, so
 * what a tap does depends on which responses have already arrived.
 */
package com.midazo.juruscasino

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.juruscasino.adapter.MyPreference
import com.midazo.juruscasino.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.alert_dialog_internet.view.*
import kotlinx.android.synthetic.main.alert_install.view.*

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Guards the login button against repeated taps. Only the tap that brings it to 1 starts work.
     * It goes back to 0 in alertDialog, after a successful login, on the refetch paths, and 2000
     * ms after any extra tap.
     */
    var countClick: Int = 0
    /**
     * Set to 1 when a tap happens offline, so the next connected tap refetches app info before
     * going on. It is cleared once that refetch is queued.
     */
    var appInfoPending: Int = 0
    /**
     * Created in attachBaseContext, which Android calls before onCreate, so it is ready when
     * onCreate and showMessage read it.
     */
    lateinit var myPreference: MyPreference
    /**
     * Algorithm name passed to KeyFactory in toPublickey.
     */
    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    /**
     * Transformation used by encrypt: RSA with PKCS#1 v1.5 padding, where ECB is only the
     * provider's naming and RSA processes a single block.
     */
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"

    /**
     * Sent to the server in loginRequest and placed inside the encrypted bundle. onCreate reads it
     * from preferences, which loadPublicIp fills asynchronously.
     */
    var pubIP: String = ""
    /**
     * httpUri, newtab, apiVersion and androidlink all come from the app_info response and stay
     * empty until loadAppInfo succeeds.
     */
    var httpUri: String = ""
    var newtab: String = ""
    /**
     * While this is still "", it differs from appVersion "1.0.2", so the click handlers refetch
     * app info instead of proceeding.
     */
    var apiVersion: String = ""
    var androidlink: String = ""
    var appVersion: String = ""
    /**
     * The current code, compared as a string with the typed text in login.
     */
    var rndCode: String = ""

    /**
     * Hides the keyboard for the focused view if there is one, and sets the window's soft input
     * mode so the keyboard stays hidden.
     */
    private fun AppCompatActivity.hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Draws four independent digits 0–9 and joins them as text, so leading zeros survive: draws 0,
     * 7, 3, 9 give "0739". Each call replaces the previous code and the button label.
     */
    private fun generateCaptcha(){
        rndCode = ""
        val rnd1 = (0..9).random().toString()
        val rnd2 = (0..9).random().toString()
        val rnd3 = (0..9).random().toString()
        val rnd4 = (0..9).random().toString()
        rndCode = rnd1 + rnd2 + rnd3 + rnd4
        btnShowCode.text = rndCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // hideStatusBar calls requestWindowFeature, which Android only accepts before
        // setContentView, so this order must stay.
        hideStatusBar()
        setFullScreen() // <-- Call this to restore sticky immersive
        setContentView(R.layout.activity_login)

        val cd = ConnectionDetector()

        // Activity-private preferences, shared with savePreferences, clearPreferences and
        // loadPublicIp.
        val pref = getPreferences(Context.MODE_PRIVATE)
        val name = pref.getString("username","")
        val pwd = pref.getString("password","")
        txtusername.setText(name.toString())
        txtpwd.setText(pwd.toString())
        // The remember-me box starts checked only when a username was saved.
        checkBox2.isChecked = name.toString().isNotEmpty()

        // Tapping the background closes the keyboard and re-enters immersive mode.
        linear_login.setOnClickListener {
            hideKeyboard()
            setFullScreen()
        }

        val strFlow = intent.getStringExtra("hello")
        if (strFlow == "99"){
        }

        // A code exists before the first tap, and tapping the code button replaces it.
        generateCaptcha()
        btnShowCode.setOnClickListener{
            generateCaptcha()
        }

        // When online with info pending, this tap only refreshes with type 3, so a second tap is
        // needed. On a version mismatch it refetches with type 2, which shows the install dialog
        // or opens registration. On a match it opens registration directly. When offline it opens
        // at once and marks info pending.
        btnRegister.setOnClickListener {
            val nextScreen = Intent(this, RegisterActivity::class.java)
            nextScreen.putExtra("pubIP",pubIP)
            nextScreen.putExtra("httpUri",httpUri)
            nextScreen.putExtra("newtab",newtab)
            if (cd.isConnected(this)){
                if (appInfoPending == 1){
                    loadAppInfo(this@LoginActivity,"","",3)
                    appInfoPending = 0
                } else {
                    if (appVersion.trim() != apiVersion.trim()){
                        loadAppInfo(this@LoginActivity,"","",2)
                    } else {
                        startActivity(nextScreen)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
            } else {
                appInfoPending = 1
                startActivity(nextScreen)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }

        btnLoginProgress.setOnClickListener {
            proCircular.visibility = View.VISIBLE
            countClick += 1
            // A second tap while a request runs makes this 2, falls to the else branch and
            // schedules a reset after 2 s. Example: if apiVersion is still "", the first tap calls
            // loadAppInfo with type 1, which logs in only after the versions match.
            if(countClick == 1){
                var loginUsername = txtusername.text.toString()
                var loginPassword = txtpwd.text.toString()
                if (cd.isConnected(this)){
                    if (appInfoPending == 1){
                        loadAppInfo(this@LoginActivity,loginUsername,loginPassword,1)
                        appInfoPending = 0
                        countClick = 0
                    } else {
                        if (appVersion.trim() != apiVersion.trim()){
                            loadAppInfo(this@LoginActivity,loginUsername,loginPassword,1)
                            countClick = 0
                        } else {
                            login(loginUsername,loginPassword)
                        }
                    }
                } else {
                    appInfoPending = 1
                    // login itself checks connectivity again, so this offline path ends in the
                    // no-connection dialog.
                    login(loginUsername,loginPassword)
                    countClick = 0
                }
                setFullScreen()
            } else {
                Handler().postDelayed({
                    countClick = 0
                },2000)
            }
            // The spinner is hidden after a fixed 2 s, whatever the request state.
            Handler().postDelayed({
                proCircular.visibility = View.GONE
            },2000)
        }

        // getLanguage must return non-null here, because !! throws otherwise. Applying the
        // language sets the labels and dims the chosen flag.
        val lang = myPreference.getLanguage()
        changeLanguageRealtime(lang!!)

        ivFlagId.setOnClickListener { changeLanguageRealtime("in") }
        ivFlagEn.setOnClickListener { changeLanguageRealtime("en") }
        ivFlagTh.setOnClickListener { changeLanguageRealtime("th") }
        ivFlagCn.setOnClickListener { changeLanguageRealtime("cn") }
        ivFlagHk.setOnClickListener { changeLanguageRealtime("hk") }
        ivFlagKh.setOnClickListener { changeLanguageRealtime("kh") }
        ivFlagKr.setOnClickListener { changeLanguageRealtime("kr") }
        ivFlagVn.setOnClickListener { changeLanguageRealtime("vn") }
        ivFlagMa.setOnClickListener { changeLanguageRealtime("ma") }

        // The startup fetch uses type 3, which only stores version, link, domain and tabs without
        // navigating.
        if (cd.isConnected(this)){
            loadAppInfo(this@LoginActivity,"","",3)
            loadPublicIp()
        } else { appInfoPending = 1 }

        // loadPublicIp stores "publicip" asynchronously, so on a first run the key is usually
        // absent and the first default comes back. In that case the value is read again after 3000
        // ms, giving the fetched address if it has arrived by then, else a second fallback.
        pubIP = pref.getString("publicip","127.0.0.1").toString()
        if (pubIP == "127.0.0.1"){
            Handler().postDelayed({
                pubIP = pref.getString("publicip","203.0.113.38").toString()

            },3000)
        }

        // Compared, after trimming, with android_version from the server. It is set after the
        // startup fetch is queued, but Volley delivers responses on the main thread only after
        // onCreate returns, so the comparison always sees this value.
        appVersion = "1.0.2"
        tvVersion.text = "v$appVersion"
    }

    /**
     * Type 1 logs in with the given credentials after a version match, type 2 opens
     * RegisterActivity, and type 3 only stores the fields. For types 1 and 2 a mismatch shows the
     * install dialog instead. Each call creates a new request queue.
     */
    private fun loadAppInfo(cs: Context, usernames: String, passwords: String, types: Int) {
        val url = "https://api.gameserver.example/index.php?page=app_info"
        val que = Volley.newRequestQueue(cs)
        val postRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                if (response != null){
                    var gson = Gson()
                    var myjson = gson.fromJson(response, UserEntity.DomainInfo::class.java)
                    // Any code other than "1" leaves every field unchanged and shows nothing.
                    if(myjson.code == "1"){
                        val root = JSONObject(response)
                        val jdata = root.getJSONObject("data")
                        apiVersion = jdata.getString("android_version")
                        androidlink = jdata.getString("android_link")
                        // Joins the entries with "##": ["a","b","c"] becomes "a##b##c". An empty
                        // array skips the loop and leaves newtab as it was.
                        val arrnewtab = jdata.getJSONArray("new_tab")
                        val length = arrnewtab.length()
                        for (i in 0 until length) {
                            if(i == 0){
                                newtab = arrnewtab.get(i).toString()
                            } else {
                                newtab += "##"+arrnewtab.get(i).toString()
                            }
                        }
                        httpUri = jdata.getString("domain")
                        if (types != 3){
                            if (appVersion.trim() != apiVersion.trim()){
                                alertInstall(androidlink)
                            } else {
                                if (types == 1) {
                                    login(usernames,passwords)
                                } else {
                                    startActivity(Intent(this, RegisterActivity::class.java).putExtra("pubIP",pubIP).putExtra("httpUri",httpUri).putExtra("newtab",newtab))
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                }
                            }
                        }
                    }
                }
            },
            {
                // Errors are only logged, so a type 1 or 2 tap ends without a dialog.
                Log.d("888", it.message.toString())
            })
        {
            // The body carries only web_id, read from GlobalVariable.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id
                params["web_id"] = webid
                return params
            }
        }
        que.add(postRequest)
    }

    /**
     * Install opens the link with ACTION_VIEW and leaves the dialog open, and the close button
     * dismisses it. Touching outside does not cancel it.
     */
    private fun alertInstall(url: String){
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_install,null)
        val builder = AlertDialog.Builder(this).setView(mDView)
        val mAlertDialog = builder.show()
        // Fixed 700 by 600 px with a transparent window background, so only the inflated layout's
        // own drawing shows.
        mAlertDialog.window!!.setLayout(700, 600)
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDView.btnInstall.text = "Install"
        mDView.btnCloseInstall.setOnClickListener{
            mAlertDialog.dismiss()
        }
        mDView.btnInstall.setOnClickListener {
            val goweb = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(goweb)
        }
        mAlertDialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Wraps this activity in a context for lang, so strings come from that locale's resources. It
     * updates the login label and the two hints, then saves the choice. The chosen flag is dimmed
     * to 0.5 and the rest set to 1. A code outside the when still updates the text and the
     * preference but leaves the flags as they were.
     */
    private fun changeLanguageRealtime(lang: String) {

        val context = WrapperLanguage.wrap(this, lang)
        val r: Resources = context.resources
        // The label is a TextView nested inside the progress button's layout.
        btnLoginProgress.findViewById<TextView>(R.id.tvProgressbar).text = r.getString(R.string.Login)
        txtusername.hint = r.getString(R.string.Username)
        txtpwd.hint = r.getString(R.string.Password)

        myPreference.setLanguage(lang)

        when (lang) {
            "in" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 1f
                ivFlagId.alpha = 0.5f
                ivFlagEn.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 1f
            }
            "en" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 1f
                ivFlagEn.alpha = 0.5f
                ivFlagId.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 1f
            }
            "hk" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 1f
                ivFlagEn.alpha = 1f
                ivFlagId.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 0.5f
                ivFlagKh.alpha = 1f
            }
            "cn" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 1f
                ivFlagId.alpha = 1f
                ivFlagEn.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 0.5f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 1f
            }
            "kh" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 1f
                ivFlagEn.alpha = 1f
                ivFlagId.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 0.5f
            }
            "kr" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 0.5f
                ivFlagVn.alpha = 1f
                ivFlagEn.alpha = 1f
                ivFlagId.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 1f
            }
            "ma" -> {
                ivFlagMa.alpha = 0.5f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 1f
                ivFlagEn.alpha = 1f
                ivFlagId.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 1f
            }
            "th" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 1f
                ivFlagEn.alpha = 1f
                ivFlagId.alpha = 1f
                ivFlagTh.alpha = 0.5f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 1f
            }
            "vn" -> {
                ivFlagMa.alpha = 1f
                ivFlagKr.alpha = 1f
                ivFlagVn.alpha = 0.5f
                ivFlagEn.alpha = 1f
                ivFlagId.alpha = 1f
                ivFlagTh.alpha = 1f
                ivFlagCn.alpha = 1f
                ivFlagHk.alpha = 1f
                ivFlagKh.alpha = 1f
            }
        }
    }

    /**
     * Runs before onCreate and wraps the base context in the saved language, so every resource
     * this activity loads follows it. getLanguage must not return null.
     */
    override fun attachBaseContext(newBase: Context) {
        myPreference = MyPreference(newBase)
        val lang = myPreference.getLanguage()
        val contextWrapper = WrapperLanguage.wrap(newBase, lang!!)
        super.attachBaseContext(contextWrapper)
    }

    /**
     * The GET response is JSON whose "ip" field is stored under "publicip". On error it is only
     * logged, and the stored value stays as before.
     */
    private fun loadPublicIp() {
        val url = "https://api.ipify.org?format=json"
        val que = Volley.newRequestQueue(this)
        val postRequest = JsonObjectRequest(Request.Method.GET,url,null as JSONObject?,
            { response ->
                val pref = getPreferences(Context.MODE_PRIVATE)
                val edit = pref.edit()
                edit.putString("publicip", response.get("ip").toString() )
                edit.apply()
            },
            {
                Log.d("888",it.message.toString())
            })
        que.add(postRequest)
    }

    /**
     * Checks run in order: connectivity ("1"), empty username or password ("3"), code mismatch
     * ("-5"), then the request. The code check is exact string equality, so "739" does not match
     * "0739".
     */
    fun login(username: String, password: String) {
        val cd = ConnectionDetector()
        if (cd.isConnected(this)) {
            val cdValue = txtConCode.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                showMessage("3")
            } else {
                if (cdValue != rndCode){
                    showMessage("-5")
                } else {
                    loginRequest(this, username, password)
                }
            }
        } else {
            showMessage("1")
        }
    }

    /**
     * Server codes from loginRequest arrive here unchanged, for example "-2" selects the not-match
     * text. Unknown codes get fixed English text, while the Cancel label is always localized.
     */
    fun showMessage(msg: String) {
        var title = ""
        var text = ""
        val lang = myPreference.getLanguage()

        val context: Context = WrapperLanguage.wrap(this, lang!!)
        val r: Resources = context.resources

        val strCancel = r.getString(R.string.Cancel)
        when (msg) {
            "0" -> {
                title = r.getString(R.string.Incorrect)
                text = r.getString(R.string.Failed_to_Login)
                alertDialog(title, text,strCancel)
            }
            "1" -> {
                title = r.getString(R.string.No_internet_connection)
                text = r.getString(R.string.Please_turn_on_your_internet)
                alertDialog(title, text,strCancel)
            }
            "2" -> {
                title = r.getString(R.string.Incorrect)
                text = r.getString(R.string.Please_input_again)
                alertDialog(title, text,strCancel)
            }
            "3" -> {
                title = r.getString(R.string.Data_empty)
                text = r.getString(R.string.Please_input_your_data)
                alertDialog(title, text,strCancel)
            }
            "-1" -> {
                title = r.getString(R.string.Incorrect)
                text = r.getString(R.string.Username_or_password_malformed_input)
                alertDialog(title, text,strCancel)
            }
            "-2" -> {
                title = r.getString(R.string.Incorrect)
                text = r.getString(R.string.Username_and_password_not_match)
                alertDialog(title, text,strCancel)
            }
            "-3" -> {
                title = r.getString(R.string.Incorrect)
                text = r.getString(R.string.Empty_some_data_requirement)
                alertDialog(title, text,strCancel)
            }
            "-4" -> {
                title = r.getString(R.string.Please_waiting)
                text = r.getString(R.string.Loginmany)
                alertDialog(title, text,strCancel)
            }
            "-5" -> {
                title = r.getString(R.string.Incorrect)
                text = r.getString(R.string.Captcha_not_match)
                alertDialog(title, text, strCancel)
            }
            "-22" -> {
                title = r.getString(R.string.Incorrect)
                text = r.getString(R.string.User_suspended)
                alertDialog(title, text,strCancel)
            }
            else -> {
                title = "Defualt!"
                text = "Defualt"
                alertDialog(title, text,strCancel)
            }
        }
    }

    /**
     * Every dialog resets countClick so login can be tapped again. Cancel and a back-press cancel
     * restore immersive mode, while the close button only dismisses.
     */
    private fun alertDialog(setT: String, msg: String, strCancel: String) {
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet,null)
        val builder = AlertDialog.Builder(this).setView(mDView)
        val mAlertDialog = builder.show()
        mAlertDialog.window!!.setLayout(700, 600)
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDView.tvTitle.text = setT
        mDView.tvContent.text = msg
        mDView.btnCancel.text = strCancel
        mDView.btnCloseInternet.setOnClickListener{
            mAlertDialog.dismiss()
        }
        mDView.btnCancel.setOnClickListener{
            mAlertDialog.dismiss()
            setFullScreen()
        }
        mAlertDialog.setOnCancelListener {
            setFullScreen()
        }
        countClick = 0
    }

    /**
     * super is not called, so back never leaves this screen and only re-applies immersive mode.
     */
    override fun onBackPressed() {
        setFullScreen()
    }

    /**
     * Blanks the values instead of removing them, so onCreate reads "" and leaves the box
     * unchecked.
     */
    private fun clearPreferences() {
        val pref = getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("username","")
        edit.putString("password","")
        edit.apply()
    }

    @Throws(
        java.security.InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class

    )
    /**
     * Decodes the key, encrypts the UTF-8 bytes and returns standard Base64. With a 2048-bit key,
     * PKCS#1 v1.5 accepts at most 245 bytes (256 − 11), and longer input makes doFinal throw
     * IllegalBlockSizeException. The padding is random, so the same message encrypts differently
     * on each call.
     */
    fun encrypt(message: String, key: String): String {
        val pubKey = key.toPublickey()
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)
        val encryptedBytes = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        return  android.util.Base64.encodeToString(encryptedBytes, android.util.Base64.DEFAULT)
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun String.toPublickey(): PublicKey {
        val keyBytes = android.util.Base64.decode(this, android.util.Base64.DEFAULT)
        val keySpec =  X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * On code "1" it saves or clears credentials, encrypts the session bundle, starts MainActivity
     * and finishes. Other codes go to showMessage, and a network error shows "0".
     */
    private fun loginRequest(cs: Context, usernames: String, passwords: String) {
        val url = "https://api.gameserver.example/index.php?page=login_submitter"
        val que = Volley.newRequestQueue(cs)
        val postRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                if (response != null){
                    var gson = Gson()
                    var myjson = gson.fromJson(response, UserEntity.MineUserInfo::class.java)
                    var code = myjson.code
                    if(code == "1"){
                        val gApp = GlobalVariable()
                        var webids = gApp.gweb_id
                        var froms = gApp.fromWhere
                        var mysess = myjson.data.session_id
                        var userids = myjson.data.user_id
                        // The remember-me box is read when the response arrives, not when the
                        // button was tapped.
                        if (checkBox2.isChecked) {
                            savePreferences(usernames,passwords)
                        } else { clearPreferences() }
                        // Seven fields in fixed order: web id, username, password, public IP,
                        // from, session id, user id, for example "w**u**p**ip**f**s**7".
                        val plainText = "$webids**$usernames**$passwords**$pubIP**$froms**$mysess**$userids"
                        try {
                            // Swaps characters of the Base64 alphabet: "ab+c/d==" becomes
                            // "ab.c_d--".
                            var keys = encrypt(plainText, gApp.pubKey).replace("+",".").replace("/","_").replace("=","-")
                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("userid",userids)
                            intent.putExtra("sessid",mysess)
                            intent.putExtra("keys",keys)
                            intent.putExtra("httpUri",httpUri)
                            intent.putExtra("newtab",newtab)
                            startActivity(intent)
                            // Finishing removes login from the back stack, so back from
                            // MainActivity does not return here.
                            finish()
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            countClick = 0
                        } catch (err: Exception){
                            Log.d("888key",err.message.toString())
                        }
                    } else {
                        showMessage(code)
                    }
                }
            },
            {
                Log.d("888",it.message.toString())
                showMessage("0")
            })
        {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id
                // IP is pubIP and fromWhere joined by " - ".
                var IPs = pubIP+" - "+gApp.fromWhere
                var frm = gApp.fromWhere
                params["username"] = usernames
                params["password"] = passwords
                params["web_id"] = webid
                params["IP"] = IPs
                params["from"] = frm
                return params
            }
        }
        que.add(postRequest)
    }

    /**
     * Called only after a successful login with the box checked, and read back in onCreate.
     */
    fun savePreferences(username: String, password: String) {
        val pref = getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("username",username)
        edit.putString("password",password)
        edit.apply()
    }

    /**
     * Bars are hidden and reappear briefly on a swipe, while the layout stays stable. It is
     * re-applied after dialogs, keyboard dismissal and back-presses.
     */
    private fun setFullScreen(){ // set sticky immersive mode always
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Removes the title bar and sets the fullscreen window flag, and must run before
     * setContentView.
     */
    private fun hideStatusBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
