// Stand-in for the app's backend (api.gameserver.example and api.backend.example, index.php?page=app_info,
// get_bankinfo, signup_submitter, login_submitter) and the public-IP service api.ipify.org, none of which
// can be had here. One HTTPS server on 127.0.0.1:443 answers all three names (the JVM's hosts file points
// them here and its trust store holds server.p12's certificate); accounts live in memory.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object BackendStandIn {
    private const val DIR = "stubs/backend"
    private val PASSWORD = "changeit".toCharArray()

    /** android_version, android_link, new_tab and domain, as app_info hands them out. */
    val appInfo = JSONObject(File("$DIR/app_info.json").readText())
    /** get_bankinfo's list; with none it answers a failure code and no data. */
    var banks = JSONArray(File("$DIR/banks.json").readText())

    private class Account(val password: String, val userId: String, val bankNo: String)
    private val accounts = HashMap<String, Account>()

    private val server by lazy {
        val keys = KeyStore.getInstance("PKCS12")
        File("$DIR/server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, PASSWORD)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(managers.keyManagers, null, null)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun start() {
        server
    }

    /** signup_submitter: the code the app reads back. */
    @Synchronized
    fun signUp(form: Map<String, String>): String {
        val user = form["useracc"].orEmpty()
        val bankNo = form["bankno"].orEmpty()
        return when {
            !user.matches(Regex("[A-Za-z0-9]+")) -> "-1"
            user in accounts -> "-4"
            accounts.values.any { it.bankNo == bankNo } -> "-5"
            else -> {
                accounts[user] = Account(form["password"].orEmpty(), (accounts.size + 1).toString(), bankNo)
                "1"
            }
        }
    }

    @Synchronized
    private fun logIn(form: Map<String, String>): JSONObject {
        val account = accounts[form["username"]]
        if (account == null || account.password != form["password"]) return JSONObject().put("code", "-2")
        val session = JSONObject().put("session_id", UUID.randomUUID().toString()).put("user_id", account.userId)
        return JSONObject().put("code", "1").put("data", session)
    }

    private fun answer(exchange: HttpExchange) {
        val form = parse(exchange.requestBody.readBytes().decodeToString())
        // Any request to api.ipify.org gets JSON holding the caller's address here, whatever its
        // path or query. The public service answers in plain text unless format=json is asked for.
        val reply = if (exchange.requestHeaders.getFirst("Host").orEmpty().startsWith("api.ipify.org")) {
            JSONObject().put("ip", exchange.remoteAddress.address.hostAddress)
        } else when (parse(exchange.requestURI.rawQuery.orEmpty())["page"]) {
            "app_info" -> JSONObject().put("code", "1").put("data", appInfo)
            "get_bankinfo" -> if (banks.length() == 0) JSONObject().put("code", "0") else JSONObject().put("code", "1").put("data", banks)
            "signup_submitter" -> JSONObject().put("code", signUp(form))
            "login_submitter" -> logIn(form)
            else -> null
        }
        val body = reply?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun parse(text: String): Map<String, String> = text.split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}
