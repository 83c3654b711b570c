/*
 * Base class for the app tests, which boots MainActivity under Robolectric with two shadows: one
 * records every evaluated script so tests can wait for page callbacks, and the other answers
 * file-picker results. Subclasses call start first, and it leaves the activity with its launch
 * permission prompt already answered. They then drive the NativeBridge, the WebView clients and
 * the permission answers, using await to poll for results made on other threads. serve runs a
 * local HTTP server, and stopServer shuts it down after each test.
 */
package com.fenlenix.automann

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

// Keeps every script the activity evaluates, not just the last one
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Kept in call order, so awaitScript finds the oldest matching script first.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calls through so the base shadow still updates the last script and callback that other
        // tests read.
        super.evaluateJavascript(script, callback)
    }
}

// Stands in for WebView's provider, which Robolectric lacks: the picked file, if any
@Implements(WebChromeClient.FileChooserParams::class)
class PickerResult {
    companion object {
        /**
         * Gives the picked URI only for an OK result that carries data; a cancelled or empty
         * result gives null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

// Starts MainActivity as Android does and drives it the way the page and Android do
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, PickerResult::class])
abstract class AppTest {

    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    private var server: HttpServer? = null
    val served = CopyOnWriteArrayList<String>()

    val webView: WebView get() = activity.findViewById(R.id.webView)
    val shadowWebView: RecordingWebView get() = Shadow.extract(webView)
    val bridge get() = shadowWebView.getJavascriptInterface("AndroidNative") as MainActivity.NativeBridge

    fun start(intent: Intent? = null) {
        // FileProvider keeps its roots across tests, but each test has its own data folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup runs the whole launch sequence, through resume and showing the activity.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        answerPermission(false) // the location request at start
        // Clears the launch intents so that tests see only the activities they cause.
        shadowOf(activity).clearNextStartedActivities()
    }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    // The user's answer to the activity's pending permission request, as Android delivers it
    fun answerPermission(granted: Boolean) {
        // Robolectric models a permission request as a started-for-result intent that carries the
        // permission names, so this takes the oldest one pending.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    }

    // Runs the main looper until probe finds what the activity did, for work on its own threads
    fun <T> await(what: String, probe: () -> T?): T {
        // A ten-second budget with 20 ms pauses, so roughly 500 rounds before the test fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        // Lists every recorded script, so a failure shows what did arrive.
        throw AssertionError("no $what in ${shadowWebView.scripts}")
    }

    fun awaitScript(text: String): String = await(text) { shadowWebView.scripts.firstOrNull { text in it } }

    // A server on this machine: each path answers with its type and body, others with 404
    fun serve(vararg routes: Pair<String, Pair<String, ByteArray>>): String {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, answer) in routes) {
            http.createContext(path) { exchange ->
                served += exchange.requestURI.toString()
                exchange.responseHeaders.add("Content-Type", answer.first)
                exchange.sendResponseHeaders(200, answer.second.size.toLong())
                exchange.responseBody.use { it.write(answer.second) }
            }
        }
        http.start()
        server = http
        // Returns the localhost name with the chosen port, although the server is bound to the
        // numeric address; tests swap in the number to make it look like another host.
        return "http://localhost:${http.address.port}"
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /**
     * A minimal GET request with the given URL and frame flag, for calling the client callbacks
     * directly.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
