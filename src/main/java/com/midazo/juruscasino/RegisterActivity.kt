/*
 * Runs the sign-up screen: it loads bank and currency choices, checks the form against a local
 * four-digit code, posts the sign-up, and on success logs the same user in and opens MainActivity.
 * Network calls go through Volley, and their listeners write shared fields (bank_id, curId) that
 * the submit click later reads. onCreate starts both loads, and a single retry four seconds later
 * repeats them if no bank has been chosen yet. A sign-up answer of "1" leads on to loginRequest,
 * which saves the credentials, RSA-encrypts a joined session string and hands it to MainActivity.
 * Any other result code is turned into a localized dialog, after which a fresh code is drawn.
 */
package com.midazo.juruscasino

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.juruscasino.adapter.BankAdapter
import com.midazo.juruscasino.adapter.BankModel
import com.midazo.juruscasino.adapter.MyPreference
import com.midazo.juruscasino.adapter.UserModel
import com.midazo.juruscasino.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the whole sign-up flow; its mutable fields are read and written both by click handlers and
 * by Volley listeners.
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * Takes the keyboard down from whichever view has focus, then sets the window's soft input
     * mode so the keyboard also stays hidden when the window next takes focus.
     */
    private fun AppCompatActivity.hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken,0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }
    /**
     * Every close of this screen plays the slide-left/slide-right pair; loginRequest calls
     * overridePendingTransition again right after finish() with the opposite-direction pair.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

    }
    /**
     * Counts taps on the register button; the click handler puts it back to 0 before it returns,
     * so each tap is handled on its own.
     */
    var countClick = 0

    /**
     * Set in attachBaseContext, which runs before onCreate, so it is ready before any view code
     * uses it.
     */
    lateinit var myPreference: MyPreference

    /**
     * Used to build the key and cipher in toPublickey and encrypt; the key length actually comes
     * from the key string passed to encrypt.
     */
    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"

    /**
     * Language tag for WrapperLanguage when dialog text is looked up; "in" is stored here as "id".
     */
    var langs = ""
    /**
     * The four-digit code currently shown on btnshowcode; registerValidate compares the typed code
     * with it.
     */
    var rndCode = ""
    /**
     * Currency id from loadCurrency; it stays "0" until a load succeeds, and registerValidate
     * refuses "0".
     */
    var curId = "0"
    /**
     * Id of the bank picked in the spinner; "0" means none yet, which both blocks validation and
     * triggers the delayed retry in onCreate.
     */
    var bank_id = "0"
    /**
     * httpUri and newtab are only passed on to MainActivity as extras after a successful login.
     */
    var httpUri = ""
    var newtab = ""

    /**
     * Sets up the screen in order: full screen, layout, data loads, button handlers, first code,
     * intent extras, and finally the delayed reload.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()
        setContentView(R.layout.activity_register)
        // The bank and currency loads only start when ConnectionDetector reports a connection; if
        // it does not, only the four-second retry below tries again.
        val cd = ConnectionDetector()
        if(cd.isConnected(this)) {
            loadBank()

            loadCurrency()

        }


        // A tap on the form background hides the keyboard and re-applies the immersive flags.
        findViewById<LinearLayout>(R.id.lnRegisterForm).setOnClickListener {
            setFullScreen()
            hideKeyboard()

        }

        // Both back controls open LoginActivity and then close this screen, which plays the
        // slide-out animation from finish().
        findViewById<Button>(R.id.btnBack).setOnClickListener {
            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))

            finish()
        }
        findViewById<ImageView>(R.id.btnArrowBack).setOnClickListener {
            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))

            finish()
        }
        // Draws a code before any tap, so rndCode is never empty when validation runs; tapping the
        // code button draws a new one.
        generateCaptcha()
        findViewById<Button>(R.id.btnshowcode).setOnClickListener {
            generateCaptcha()
        }

        // getStringExtra gives null for a missing extra, and Kotlin's toString() on null gives the
        // text "null", so these fields are never null.
        val pubIP = intent.getStringExtra("pubIP").toString()
        httpUri = intent.getStringExtra("httpUri").toString()
        newtab = intent.getStringExtra("newtab").toString()

        // Shows the progress bar on every tap and hides it two seconds later, whatever the network
        // result.
        findViewById<View>(R.id.btnRegisterProgress).setOnClickListener {
            var bar = findViewById<ProgressBar>(R.id.proRegister)
            bar.visibility = View.VISIBLE

            // With countClick at 0 before each tap, the first branch runs: it reads all fields,
            // validates them, and only then sends the request.
            countClick++
                if (countClick == 1) {

                    val username = findViewById<EditText>(R.id.txtaccname).text.toString()
                    val password = findViewById<EditText>(R.id.txtpwd).text.toString()
                    val conpwd = findViewById<EditText>(R.id.txtconpwd).text.toString()
                    val referral = findViewById<EditText>(R.id.txtreferal).text.toString()

                    val code = findViewById<EditText>(R.id.txtconcode).text.toString()
                    val bankno = findViewById<EditText>(R.id.txtBankNum).text.toString()
                    val bankacc = findViewById<EditText>(R.id.txtBankAcc).text.toString()
                    val email = findViewById<EditText>(R.id.txtEmail).text.toString()
                    val tel = findViewById<EditText>(R.id.txtPhoneNum).text.toString()


                    // curId and bank_id come from the loaders and rndCode from generateCaptcha,
                    // not from text fields.
                    if (registerValidate(username, password, conpwd, code, rndCode, curId, bank_id, bankacc, bankno,email, tel)) {
                        // A new code is drawn right after the request is queued, so a retry after
                        // a failed sign-up needs the new code.
                        registerRequest(this, username, password, curId, code, pubIP, referral, bank_id, bankacc, bankno, email, tel)
                        generateCaptcha()
                    }
                    // Resetting here lets the next tap go through the first branch again.
                    countClick = 0

                } else {
                    // Clears the counter two seconds after a tap that did not take the first
                    // branch.
                    Handler().postDelayed({
                        countClick = 0
                    }, 2000)

                }
                Handler().postDelayed({
                    var bar = findViewById<ProgressBar>(R.id.proRegister)
                    bar.visibility = View.GONE

                }, 2000)

        }

        // Retry loading the bank list if it has not arrived yet
        Handler().postDelayed({
            // Checks bank_id once only; it is no longer "0" if the spinner has already reported a
            // selection.
            if(bank_id == "0"){
                if(cd.isConnected(this)){
                    loadBank()
                    loadCurrency()
                }
            }
        }, 4000)
    }

    /**
     * Posts the sign-up form; a result code of "1" chains straight into loginRequest with the same
     * username, password and IP.
     */
    private fun registerRequest(context: Context, usernames: String, passwords: String, currencyids: String, captchas: String, ips: String, referrals: String, bank_id: String, bankacc: String, bankno: String, email: String, tel: String) {
        val url = "https://api.backend.example/index.php?page=signup_submitter"
        val que = Volley.newRequestQueue(context)

        // The body must be a JSON object with a string "code"; any code other than "1" is shown
        // through showMessageRegister.
        val listener = Response.Listener<String> { response ->
            if (response != null) {

                val root = JSONObject(response)
                val code = root.getString("code")
                if (code == "1") {
                    loginRequest(this, usernames, passwords, ips)


                } else {
                    showMessageRegister(code)

                }


            }
        }
        // Network failures are only logged, so the user sees no dialog and just the progress bar
        // disappearing.
        val errorListener = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
        }
        // Volley sends the map returned by getParams as the form body of the POST.
        val postRequest: StringRequest = object : StringRequest(Method.POST, url, listener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                val webid = gApp.gweb_id
                val IPs = ips + " - " + gApp.fromWhere
                val frm = gApp.fromWhere
                params["web_id"] = webid
                params["useracc"] = usernames
                params["password"] = passwords
                params["currency"] = currencyids
                params["captcha"] = captchas
                params["ip"] = IPs
                params["from"] = frm
                params["referrall_id"] = referrals
                params["bank"] = bank_id
                params["bankaccount"] = bankacc
                params["bankno"] = bankno
                params["email"] = email
                params["tel"] = tel

                return params
            }
        }
        que.add(postRequest)
    }

    /**
     * Logs in with the given credentials; on code "1" it saves them, builds an encrypted token
     * from the session data and opens MainActivity.
     */
    fun loginRequest(context: Context, username: String, password: String, pubIP: String) {
        val url = "https://api.backend.example/index.php?page=login_submitter"
        val que = Volley.newRequestQueue(context)

        val listener = Response.Listener<String> { response ->
            if (response != null) {

                val gson = Gson()
                // Gson maps the body onto UserEntity.MineUserInfo; the code, data.session_id and
                // data.user_id read below come from it.
                val myjson = gson.fromJson(response, UserEntity.MineUserInfo::class.java)
                val code = myjson.code

                if (code == "1") {
                    val gApp = GlobalVariable()
                    val webids = gApp.gweb_id
                    val froms = gApp.fromWhere
                    val mysess = myjson.data.session_id
                    val userids = myjson.data.user_id

                    // The credentials are stored before encryption is tried, so they are kept even
                    // if building the token then fails.
                    savePreferences(username, password)

                    val plainText = webids + "**" + username + "**" + password + "**" + pubIP + "**" + froms + "**" + mysess + "**" + userids

                    try {
                        // Swaps "+", "/" and "=" for ".", "_" and "-". With a 2048-bit key the
                        // ciphertext is 256 bytes, giving 344 Base64 characters that end in "==",
                        // which become "--".
                        val keys = encrypt(plainText, gApp.pubKey).replace("+", ".").replace("/", "_").replace("=", "-")


                        // MainActivity gets the user id, session id, token and the two extras
                        // passed through from the launching intent.
                        val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                        intent.putExtra("userid", userids)
                        intent.putExtra("sessid", mysess)
                        intent.putExtra("keys", keys)

                        intent.putExtra("httpUri", httpUri)
                        intent.putExtra("newtab", newtab)

                        startActivity(intent)

                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        // Cleared here too because this code runs in a later callback, after the
                        // click handler has returned.
                        countClick = 0

                    } catch (err: Exception) {
                        // Any failure while decoding the key, encrypting or starting MainActivity
                        // is only logged, and the user stays on this screen.
                        Log.d("888key", err.message.toString())
                    }
                } else {
                    // Login result codes other than "1" get a dialog, and showMessageLogin draws a
                    // new code.
                    showMessageLogin(code)

                }


            }
        }
        val errorListener = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
        }
        val postRequest: StringRequest = object : StringRequest(Method.POST, url, listener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                val webid = gApp.gweb_id
                val IPs = pubIP + " - " + gApp.fromWhere
                val frm = gApp.fromWhere
                params["username"] = username
                params["password"] = password
                params["web_id"] = webid
                params["IP"] = IPs
                params["from"] = frm


                return params
            }
        }
        que.add(postRequest)
    }


    /**
     * Checks the fields in a fixed order; the first failure shows a dialog, focuses the field
     * involved where there is one, and returns false, so only one problem is reported per tap.
     */
    private fun registerValidate(username: String, password: String, conpwd: String,  code: String, showcode: String, currencyid: String, bank_id: String, bankacc: String, bankno: String, email: String, tel: String): Boolean {
        val context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        val cd = ConnectionDetector()
        // With no connection nothing is checked; the no-internet dialog is shown instead.
        if (cd.isConnected(this)) {
            if (username.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_username))
                findViewById<EditText>(R.id.txtaccname).requestFocus()
                return false
            }

            if (password.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_password))
                findViewById<EditText>(R.id.txtpwd).requestFocus()
                return false
            }

            if (conpwd.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_confirm_password))
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                return false
            }
            // The bank and currency are checked through their ids, not text fields, so these two
            // failures move no focus.
            if (bank_id.equals("0")) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_select_bank))
                return false
            }

            if (bankacc.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Bank_account_unavailable))
                findViewById<EditText>(R.id.txtBankAcc).requestFocus()
                return false
            }

            if (bankno.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_enter_your_bank_account_number))
                findViewById<EditText>(R.id.txtBankNum).requestFocus()

                return false
            }

            // Reached only after the bank fields pass; curId is still "0" if loadCurrency never
            // succeeded.
            if (currencyid.equals("0")) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_currency))
                return false
            }

            if (email.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_enter_your_valid_email))
                findViewById<EditText>(R.id.txtEmail).requestFocus()

                return false
            }

            if (tel.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_enter_your_valid_phone_number))
                findViewById<EditText>(R.id.txtPhoneNum).requestFocus()

                return false
            }

            if (code.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_verify_code_empty))
                findViewById<EditText>(R.id.txtconcode).requestFocus()

                return false
            }

            // The two passwords are compared only after every field is known to be non-empty.
            if (password != conpwd) {
                if (password != "") {
                    alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.your_password_not_match))
                    findViewById<EditText>(R.id.txtconpwd).requestFocus()

                    return false
                }
            }

            // An exact string match against the code on screen, so "0472" typed as "472" fails.
            if (code != showcode) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.your_code_not_match))
                findViewById<EditText>(R.id.txtconcode).requestFocus()
                return false
            }
        } else {
            // Code "1" selects the no-internet dialog and also draws a new code.
            showMessageLogin("1")
            return false
        }
        return true
    }


    /**
     * Builds four independent digits, each from 0 to 9, and joins them as text, so leading zeros
     * stay, e.g. 0, 4, 7, 2 give "0472"; there are 10,000 possible codes.
     */
    private fun generateCaptcha() {
        rndCode = ""
        val rnd1 = (0..9).random().toString()
        val rnd2 = (0..9).random().toString()
        val rnd3 = (0..9).random().toString()
        val rnd4 = (0..9).random().toString()
        // The button text and rndCode always hold the same value, which is what registerValidate
        // relies on.
        rndCode = rnd1 + rnd2 + rnd3 + rnd4
        findViewById<Button>(R.id.btnshowcode).text = rndCode
    }

    /**
     * Runs before onCreate, so the saved language is applied to the base context before any layout
     * is inflated.
     */
    override fun attachBaseContext(newBase: Context?) {
        myPreference = MyPreference(newBase!!)

        val lang = myPreference.language
        // The stored tag "in" is kept as "id" for later lookups, while the base context below is
        // wrapped with the stored value itself.
        if (lang == "in") {
            langs = "id"
        } else {
            langs = lang.toString()
        }
        // lang!! throws if MyPreference returns no language.
        super.attachBaseContext(WrapperLanguage.wrap(newBase, lang!!))
    }

    /**
     * Maps login result codes, plus "1" for the offline case from registerValidate, to localized
     * dialog texts; it always draws a new code at the end.
     */
    fun showMessageLogin(msg: String) {
        val context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        when (msg) {
            "0" -> {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Failed_to_Login))
            }
            "1" -> {
                alertDialog(resour.getString(R.string.No_internet_connection), resour.getString(R.string.Please_turn_on_your_internet))
            }
            "2" -> {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_input_again))

            }
            "3" -> {
                alertDialog(resour.getString(R.string.Data_empty), resour.getString(R.string.Please_input_your_data))

            }
            "-1" -> {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Username_or_password_malformed_input))
            }
            "-2" -> {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Username_and_password_not_match))
            }
            "-3" -> {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Empty_some_data_requirement))

            }
            "-4" -> {
                alertDialog(resour.getString(R.string.Please_waiting), resour.getString(R.string.Loginmany))
            }
            "-5" -> {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Captcha_not_match))
            }
            "-22" -> {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.User_suspended))
            }
            else -> {
                // Any code not listed falls through to a fixed, unlocalized text.
                alertDialog("Defualt!", "Defualt")

            }
        }
        // Runs after every message, so the code on screen never stays the same after a failed
        // attempt.
        generateCaptcha()
    }

    /**
     * Maps sign-up result codes from registerRequest to localized warning texts and then draws a
     * new code.
     */
    fun showMessageRegister(msg: String) {
        val context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        when (msg) {
            "-1" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.User_names_containing_special_symbols))
            }
            "-2" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Bank_account_unavailable))

            }
            "-3" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Incorrect_information))

            }
            "-4" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Username_has_been_used))

            }
            "-5" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Bank_account_number_has_been_used))

            }
            "-6" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Phone_number_has_been_used))

            }
            "-7" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Field_referral_cannot_empty))

            }

            "-9" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Full_name_has_been_used))

            }
            "-10" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Bank_account_name_has_been_used))
            }
            "-11" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Email_has_been_used))

            }
            "-12" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Invalid_phone_number))

            }
            "-13" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Invalid_verification_code))

            }
            "-20" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Line_can_only_contain_alphanumeric))

            }
            "-30" -> {
                alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Invalid_contact_number))

            }
            else -> {
                // Codes that are not listed, such as "-8", show the same fixed text as in
                // showMessageLogin.
                alertDialog("Defualt!", "Defualt")

            }
        }
        // The click handler also calls generateCaptcha, so a rejected sign-up draws a code twice;
        // only the second is shown and checked.
        generateCaptcha()
    }



    /**
     * Shows a custom dialog from alert_dialog_internet with the given title and text.
     */
    fun alertDialog(setT: String, msg: String) {
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)
        val mAlertDialog =AlertDialog.Builder(this)
                .setView(mDView).show()

        // The texts are filled in after show(); the dialog's views are updated in place.
        mDView.findViewById<TextView>(R.id.tvTitle).text = setT
        mDView.findViewById<TextView>(R.id.tvContent).text = msg
        // Fixed size of 700 by 600 pixels, not density-independent units.
        mAlertDialog.window!!.setLayout(700, 600)
        // A transparent window background lets only the inflated layout's own background show.
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // dismiss() does not fire the cancel listener, so closing with this button leaves the
        // immersive flags as they are.
        mDView.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            mAlertDialog.dismiss()
        }
        // The cancel button and a back-key or outside-tap cancel both re-apply full screen.
        mDView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            mAlertDialog.dismiss()
            setFullScreen()

        }
        mAlertDialog.setOnCancelListener {

            setFullScreen()
        }
    }

    /**
     * Posts to the same bank-info page as loadBank but keeps only the currency of the first entry
     * in "data".
     */
    private fun loadCurrency() {
        val url = "https://api.backend.example/index.php?page=get_bankinfo"
        val que = Volley.newRequestQueue(this)

        val listener = Response.Listener<String> { response ->
            if (response != null) {
                try {
                val root = JSONObject(response)
                val code = root.getString("code")
                // "data" is read before code is checked, so a body without an array there fails
                // with a JSONException even when code is not "1".
                val data = root.getJSONArray("data")
                if (code == "1") {
                    // An empty array makes getJSONObject(0) throw, which is caught below and
                    // leaves curId at "0".
                    val myData = data.getJSONObject(0)
                  curId = myData.getString("currency")
                }
                } catch (e: JSONException) {
                    // Parsing failures are only logged; validation later reports the missing
                    // currency.
                    Log.d("88888", e.message.toString())
                }

            } else {
                Log.d("88888", "Data Empty!")
            }

        }
        val errorListener = Response.ErrorListener { error ->
            Log.d("88888", error.message.toString())
        }
        val postRequest: StringRequest = object : StringRequest(Method.POST, url, listener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                val webid = gApp.gweb_id
                params["web_id"] = webid
                return params
            }
        }
        que.add(postRequest)
    }

    /**
     * Linear, case-sensitive scan for a UserModel with exactly this name.
     */
    fun contains(list: ArrayList<UserModel>, names: String): Boolean {
        for (item in list) {
            if (item.name.equals(names)) {
                return true
            }
        }
        return false
    }

    /**
     * Fills the bank spinner from the bank-info page and updates bank_id whenever the selection
     * changes.
     */
    private fun loadBank() {
        var list = ArrayList<BankModel>()

        val url = "https://api.backend.example/index.php?page=get_bankinfo"
        val que = Volley.newRequestQueue(this)

        val listener = Response.Listener<String> { response ->
            if (response != null) {

                try {
                    val root = JSONObject(response)
                    val code = root.getString("code")
                    val data = root.getJSONArray("data")
                    // First collects entries whose "type" is "1"; a missing field throws and ends
                    // in the error dialog.
                    var lists = ArrayList<BankModel>()

                    if (code == "1") {
                        var length: Int = data.length()

                        for (i in 0 until length) {
                            val item = data.getJSONObject(i)

                            var bank_name: String = item.getString("bank_name")
                            var id_mod_bank: String = item.getString("id_mod_bank")
                            var type: String = item.getString("type")

                            // Compared as text, so a type sent as "01" is skipped.
                            if (type.equals("1")) {
                                lists.add(BankModel(id_mod_bank, bank_name))
                            }

                        }

                        // Drops later entries whose name is already in the list, keeping the first
                        // id, e.g. (3, "X") and (7, "X") leave only id 3.
                        val size = lists.size
                        for (i in 0 until size) {
                            val item = lists[i]

                            if (!containsBank(list, item.name)) {
                                list.add(BankModel(item.id, item.name))
                            }
                        }
                        // The adapter and the listener both use the same list, so position lines
                        // up with an entry in it.
                        val adapter = BankAdapter(this, list)
                        findViewById<Spinner>(R.id.spnBank).adapter = adapter
                        findViewById<Spinner>(R.id.spnBank).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                            override fun onNothingSelected(parent: AdapterView<*>?) {

                            }

                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // This is the only place bank_id changes from "0".
                                bank_id = list[position].id

                            }
                        }


                    } else {

                        // A code other than "1" leaves the spinner empty and bank_id at "0".
                        alertDialog("Incorrect", "Data Bank & Currency are empty")
                    }
                } catch (e: JSONException) {
                    // Malformed JSON shows the same fixed message as an empty result.
                    alertDialog("Incorrect", "Data Bank & Currency are empty")
                }

            } else {
                Log.d("88888", "Data Empty!")
            }

        }
        val errorListener = Response.ErrorListener { error ->
            Log.d("88888", error.message.toString())
        }
        val postRequest: StringRequest = object : StringRequest(Method.POST, url, listener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                val webid = gApp.gweb_id
                params["web_id"] = webid


                return params
            }
        }
        que.add(postRequest)
    }

    /**
     * Used by loadBank to drop duplicates; a linear, case-sensitive name comparison, so "x" and
     * "X" count as different banks.
     */
    fun containsBank(list: ArrayList<BankModel>, names: String): Boolean {
        for (item in list) {
            if (item.name.equals(names)) {
                return true
            }
        }
        return false
    }


    /**
     * Encrypts the UTF-8 bytes of message with an RSA public key given as Base64 X.509 text, using
     * PKCS#1 v1.5 padding. A 2048-bit key takes at most 245 bytes; longer input makes doFinal
     * throw, which loginRequest catches.
     */
    fun encrypt(message: String, key: String): String {
        val pubKey = key.toPublickey()
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)

        val encryptedText = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        // Base64.DEFAULT also inserts line breaks, which the character swaps in loginRequest leave
        // in place.
        return Base64.encodeToString(encryptedText, Base64.DEFAULT)

    }

    /**
     * Decodes the Base64 text and builds an RSA public key from the X.509 bytes; bad Base64 or a
     * bad key throws.
     */
    @Throws(Exception::class)
    private fun String.toPublickey(): PublicKey {
        val keyBytes = Base64.decode(this, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance( CRYPTO_METHOD)
        return keyFactory.generatePublic(spec)
    }

    /**
     * Stores the username and password that just logged in, as plain strings.
     */
    fun savePreferences(username: String, password: String) {

        // The file takes its name from LoginActivity's simple class name rather than this class's.
        val pref = getSharedPreferences(LoginActivity::class.java.simpleName, MODE_PRIVATE)
        val edit = pref.edit()

        edit.putString("username", username)
        edit.putString("password", password)

        // apply() changes the in-memory values at once and writes to disk in the background.
        edit.apply()
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; swiping brings the bars back
     * for a while, and the other handlers call this again after taps and cancelled dialogs.
     */
    private fun setFullScreen() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }


}
