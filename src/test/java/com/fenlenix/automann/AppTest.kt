package com.fenlenix.automann

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.fail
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

// Keeps every script the activity evaluates, not just the last one
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

// Starts MainActivity as Android does and drives it the way the page and Android do
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {

    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    private var server: HttpServer? = null

    val webView: WebView get() = activity.findViewById(R.id.webView)
    val shadowWebView: RecordingWebView get() = Shadow.extract(webView)
    val bridge get() = shadowWebView.getJavascriptInterface("AndroidNative") as MainActivity.NativeBridge

    fun start(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        shadowOf(activity).clearNextStartedActivities() // the location request at start
        return activity
    }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    // Android's answer to the activity's last permission request
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    // Runs the main looper until the activity has evaluated a script holding text
    fun awaitScript(text: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowWebView.scripts.firstOrNull { text in it }?.let { return it }
            Thread.sleep(20)
        }
        fail("no script with $text in ${shadowWebView.scripts}")
        throw AssertionError()
    }

    // A server on this machine: each path answers with its status, type and body
    fun serve(vararg routes: Pair<String, Triple<Int, String, ByteArray>>): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, answer) in routes) {
            http.createContext(path) { exchange ->
                exchange.responseHeaders.add("Content-Type", answer.second)
                exchange.sendResponseHeaders(answer.first, answer.third.size.toLong())
                exchange.responseBody.use { it.write(answer.third) }
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
