/*
 * Tests the WebView shell around the page. The bundled index loads from the asset host with the
 * AndroidNative bridge, and a live copy in files/www is served in its place. Main-frame failures
 * on that host show the offline screen, back goes to the page first, and outside links and
 * downloads leave the app. Web permission prompts are granted only to the app's own origins, and
 * the version, the API base and the online state are reported through the bridge.
 */
package com.fenlenix.automann

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

class WebShellTest : AppTest() {

    /**
     * The asset-host URL that the activity loads first.
     */
    private val indexUrl = "https://appassets.androidplatform.net/assets/index.html"

    private fun serveIndex(): Pair<String, String> {
        // Calls the client's interceptor directly, as WebView would for that URL.
        val response = shadowWebView.webViewClient.shouldInterceptRequest(webView, request(indexUrl))!!
        return response.mimeType to response.data.bufferedReader().readText()
    }

    @Test
    fun startLoadsTheBundledPageThroughTheBridgeAndServesALiveCopyFirst() {
        start()

        assertEquals(indexUrl, shadowWebView.lastLoadedUrl)
        assertTrue(shadowWebView.getJavascriptInterface("AndroidNative") is MainActivity.NativeBridge)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The bundled index is served and mentions the bridge name.
        assertTrue(serveIndex().second.contains("AndroidNative"))

        // Once a live index exists, it is served in place of the bundled one, as text/html.
        File(activity.filesDir, "www").mkdirs()
        File(activity.filesDir, "www/index.html").writeText("<p>live</p>")
        assertEquals("text/html" to "<p>live</p>", serveIndex())
    }

    @Test
    fun aMainFrameErrorOnTheAssetHostShowsTheOfflineScreenAndRetryLoadsAgain() {
        start()
        val offlineView = activity.findViewById<View>(R.id.offlineView)
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        val client = shadowWebView.webViewClient

        // An error on another host, or in a subframe on the asset host, leaves the page showing.
        client.onReceivedError(webView, request("https://other.example/x"), error)
        client.onReceivedError(webView, request(indexUrl, mainFrame = false), error)
        assertEquals(View.GONE, offlineView.visibility)

        client.onReceivedError(webView, request(indexUrl), error)
        assertEquals(View.VISIBLE, offlineView.visibility)
        assertEquals(View.GONE, webView.visibility)

        // Changes the last URL, so the reload made by retry can be seen.
        webView.loadUrl("about:blank")
        activity.findViewById<Button>(R.id.retryButton).performClick()
        assertEquals(View.GONE, offlineView.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(indexUrl, shadowWebView.lastLoadedUrl)
    }

    @Test
    fun backAsksThePageAndMovesToTheBackUnlessItHandledIt() {
        start()
        // Back runs handleBack in the page and waits for its answer.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("window.handleBack()"))
        // true means the page handled back, so the task stays in front.
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // Any other answer, here null, moves the task to the back.
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun linksToOtherSchemesDocumentsAndForeignHostsOpenOutside() {
        start()
        val client = shadowWebView.webViewClient
        // Another scheme, an apk file, a download query and a foreign host each open in an outside
        // viewer.
        for (url in listOf(
            "tel:+263000", "https://app.service.example/build.apk",
            "https://api.service.example/report?download=1", "https://elsewhere.example/page"
        )) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        // The app host, the asset index and localhost all stay in the WebView.
        for (url in listOf("https://app.service.example/orders", indexUrl, "http://localhost:8080/")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        // None of those links started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Downloads that the WebView offers go straight out to a viewer.
        shadowWebView.downloadListener.onDownloadStart("https://cdn.example/f.bin", "", "", "", 1)
        assertEquals("https://cdn.example/f.bin", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun appFactsTellTheVersionTheApiAndWhetherThereIsANetwork() {
        start()
        assertEquals("1.0.37", bridge.appVersion())
        assertEquals("https://api.service.example/", bridge.getApiBaseUrl())

        // An active network with the internet capability counts as online.
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        assertTrue(bridge.isOnline())

        // With no default network and no network info, the bridge reports offline.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(bridge.isOnline())
    }

    @Test
    fun webPermissionRequestsAreGrantedToTheAppsOwnPagesOnly() {
        start()
        val geolocation = mutableListOf<Boolean>()
        // Only the asset host is allowed geolocation.
        for (origin in listOf("https://appassets.androidplatform.net/", "https://a.example/")) {
            shadowWebView.webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> geolocation += allow }
        }
        assertEquals(listOf(true, false), geolocation)

        val answers = mutableListOf<String>()
        // The app host is granted the camera resource, and another origin is denied.
        for (origin in listOf("https://app.service.example/", "https://a.example/")) {
            shadowWebView.webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = android.net.Uri.parse(origin)
                override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += resources.single() }
                override fun deny() { answers += "denied" }
            })
        }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied"), answers)
    }
}
