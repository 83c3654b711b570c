/*
 * Hosts a single-page web app in a WebView and gives its JavaScript access to native features
 * through a bridge object. Pages are served from the WebView asset-loader domain, and files
 * unpacked from a downloaded update bundle take precedence over the packaged assets. Page calls
 * arrive on NativeBridge methods, which do device work such as speech recognition, camera and file
 * picking, push tokens, PDF sharing or download, and update install. Results go back by evaluating
 * optional window callback functions. Activity-result launchers declared as fields feed permission
 * and picker results into the same flows. Fields such as fileChooserCallback, pendingCameraUri and
 * pendingPush hold state between a request and its result. Navigation stays in the WebView only
 * for hosts accepted by isAppHost; other links go to other apps.
 */
package com.fenlenix.automann

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader

import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/**
 * Single activity that owns the WebView, an offline panel and all bridge state. Its result
 * launchers are field initialisers because the activity result API requires registration before
 * the activity is started.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var offlineView: LinearLayout
    /**
     * Set by showOffline and cleared by load. onPageFinished reads it so that a failed load's
     * finish event does not hide the offline panel again.
     */
    private var loadFailed = false
    /**
     * JSON text built by capturePush, delivered at most once. The page can pull it through
     * consumePendingPush, or onNewIntent can push it into window.__openFromPush. Both paths clear
     * it, so the same notification tap is never handled twice.
     */
    private var pendingPush: String? = null
    /**
     * Only one recognizer exists at a time. beginSpeech destroys the old one before creating a new
     * one, and stopSpeech and onDestroy act on whichever is current.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Callback for the page's current file input. It must receive one value (a Uri array or null)
     * per chooser session, so every exit path answers it and then sets it to null.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept while the CAMERA permission prompt is open, so cameraPermission can relaunch the
     * chooser with the same parameters.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Content URI of the temporary photo file. It is the fallback result when the camera returns
     * OK without data.
     */
    private var pendingCameraUri: Uri? = null

    /**
     * Receives the RECORD_AUDIO result requested by requestSpeech. A grant starts recognition; a
     * refusal sends a "permission" error to the page.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) beginSpeech() else emitSpeechEvent("error", "permission")
    }

    /**
     * Handles the return from either the camera or the document picker. Only RESULT_OK produces
     * URIs; a cancel yields null, which lets the page's file input reset.
     */
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            // A camera capture writes to EXTRA_OUTPUT and usually returns no data, so parseResult
            // gives null and the elvis falls back to the saved photo URI. For example, OK with
            // null data gives arrayOf(pendingCameraUri).
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                ?: pendingCameraUri?.let { arrayOf(it) }
        } else {
            null
        }
        // Delivering and then clearing all three fields ends the session. A callback left behind
        // would be answered with null by the next onShowFileChooser.
        fileChooserCallback?.onReceiveValue(uris)
        fileChooserCallback = null
        pendingFileChooserParams = null
        pendingCameraUri = null
    }

    /**
     * Launched only from onShowFileChooser for an image capture. On refusal, or when the
     * parameters are already gone, the file input gets null and the state is cleared. The user
     * sees a toast and the page gets a "permission-denied" camera event.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val params = pendingFileChooserParams
        if (granted && params != null) {
            launchFileChooser(params)
        } else {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            pendingFileChooserParams = null
            pendingCameraUri = null
            Toast.makeText(this, "Camera permission is required to take a photo.", Toast.LENGTH_LONG).show()
            emitCameraEvent("permission-denied", "Camera permission was not granted.")
        }
    }

    // Reports the POST_NOTIFICATIONS result to the web app
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        emitPushEvent("permission", if (granted) "granted" else "denied")
    }

    /**
     * The result is ignored. Per-origin geolocation access is decided later in
     * onGeolocationPermissionsShowPrompt.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The result is not used.
    }

    /**
     * Order matters here. The lateinit views are looked up before the insets listener and load use
     * them. configureWebView installs the asset loader and bridge before load requests the first
     * page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing puts content behind the system bars. The insets listener below
        // pushes both views back inside them.
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        offlineView = findViewById(R.id.offlineView)

        // Ask for location access up front
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            locationPermission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }

        // Gives the WebView and the offline panel margins equal to the system bar insets, so
        // neither draws under the status or navigation bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (webView.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = bars.top; bottomMargin = bars.bottom; leftMargin = bars.left; rightMargin = bars.right
            }.also { webView.layoutParams = it }
            (offlineView.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = bars.top; bottomMargin = bars.bottom; leftMargin = bars.left; rightMargin = bars.right
            }.also { offlineView.layoutParams = it }
            insets
        }

        // Retry reruns load, which clears loadFailed and swaps the offline panel back to the
        // WebView.
        findViewById<Button>(R.id.retryButton).setOnClickListener { load() }

        Push.ensureChannel(this)
        // Messages passed to this handler while the activity lives go to the page as "message"
        // push events. onDestroy removes the handler.
        Push.setOnMessage { payload -> emitPushEvent("message", payload) }
        // On a cold start from a notification, the page has not loaded yet. The payload is only
        // stored here and has to be pulled through consumePendingPush.
        capturePush(intent)

        configureWebView()
        load()

        // Back presses go to the page first. evaluateJavascript returns the result as JSON text.
        // If the result is literal false, null or absent, the page did not handle it; the
        // expression also gives false when window.handleBack is undefined.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                webView.evaluateJavascript("window.handleBack ? window.handleBack() : false") { result ->
                    if (result == null || result == "false" || result == "null") {
                        // Sends the task to the background instead of finishing it, so the WebView
                        // and its page state survive.
                        moveTaskToBack(true)
                    }
                }
            }
        })
    }

    // A push tapped while the app is already open/running arrives here
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent rather than the launching one.
        setIntent(intent)
        capturePush(intent)
        // Unlike the cold-start path, the page is assumed loaded, so the payload is pushed
        // straight into window.__openFromPush and cleared. A later consumePendingPush then returns
        // an empty string.
        pendingPush?.let { payload ->
            pendingPush = null
            runOnUiThread {
                // JSONObject.quote turns the JSON text into a JavaScript string literal, so the
                // page receives a string it must parse, not an object.
                webView.evaluateJavascript(
                    "window.__openFromPush && window.__openFromPush(${JSONObject.quote(payload)});",
                    null
                )
            }
        }
    }

    private fun capturePush(from: Intent?) {
        // Only intents carrying a "view" extra count as a push tap; any other intent leaves
        // pendingPush unchanged.
        val view = from?.getStringExtra("view") ?: return
        // Missing extras get defaults. For example, view "orders" with no other extras gives
        // {"view":"orders","params":"{}","notification_id":""}, and params stays as a raw string.
        pendingPush = JSONObject().apply {
            put("view", view)
            put("params", from.getStringExtra("params") ?: "{}")
            put("notification_id", from.getStringExtra("notification_id") ?: "")
        }.toString()
        from.removeExtra("view") // so the same push is not captured again
    }

    /**
     * Every emit helper uses this pattern. It moves to the UI thread because evaluateJavascript
     * must run there, and callers include bridge and worker threads. The "window.X &&
     * window.X(...)" guard makes the call do nothing when the page has not defined the handler.
     */
    private fun emitPushEvent(type: String, payload: String) {
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__onPushEvent && window.__onPushEvent(${JSONObject.quote(type)}, ${JSONObject.quote(payload)});",
                null
            )
        }
    }

    private fun load() {
        // Resetting the flag before loading means a retry that succeeds is not hidden by an
        // earlier failure.
        loadFailed = false
        offlineView.visibility = View.GONE
        webView.visibility = View.VISIBLE

        // The local asset origin uses the same scheme as the API base URL
        val scheme = if ("https://api.service.example/".startsWith("http://")) "http" else "https"

        // The host is the fixed WebViewAssetLoader domain. The request is intercepted in
        // shouldInterceptRequest and answered by LiveUpdatePathHandler under /assets/.
        webView.loadUrl(
            scheme + "://appassets.androidplatform.net/assets/index.html"
        )
    }

    /**
     * Called from onReceivedError on a main-frame failure of the local page. It stays visible
     * until load runs again.
     */
    internal fun showOffline() {
        loadFailed = true
        webView.visibility = View.GONE
        offlineView.visibility = View.VISIBLE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // setHttpAllowed(true) lets the loader also answer http on the asset domain, matching the
        // http scheme that load can choose. Only the /assets/ prefix is routed to
        // LiveUpdatePathHandler.
        val assetLoader = WebViewAssetLoader.Builder().setHttpAllowed(true)
            .addPathHandler("/assets/", LiveUpdatePathHandler())
            .build()

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // Turning geolocation on here still leaves each request to
            // onGeolocationPermissionsShowPrompt, which allows only app hosts.
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it needs the view as an argument.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Exposes NativeBridge as window.AndroidNative. Its @JavascriptInterface methods are
        // called on a WebView background thread, not the UI thread, which is why most of them post
        // work with runOnUiThread.
        webView.addJavascriptInterface(NativeBridge(), "AndroidNative")

        // Any download the page starts goes to an app that can view the URL. Failures, such as no
        // matching app, are ignored.
        webView.setDownloadListener { url, _, _, _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
        }

        webView.webViewClient = object : WebViewClient() {
            // Every request, subresources included, is offered to the asset loader. It returns
            // null for other hosts and paths, so those load normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            // Checks run in a fixed order: non-web schemes, then download-like URLs, then app
            // hosts, then everything else. Returning true cancels the navigation inside the
            // WebView; false lets it proceed there.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val scheme = uri.scheme?.lowercase().orEmpty()
                if (scheme != "http" && scheme != "https") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: Exception) {}
                    return true
                }

                val path = uri.path?.lowercase().orEmpty()
                val forceDownload = uri.getQueryParameter("download") == "1"
                val forcePrint = uri.getQueryParameter("print") == "1"
                // The document check runs before isAppHost. For example, a URL on an app host
                // ending in "?print=1" still opens in another app.
                val isDocument = path.endsWith(".apk") ||
                    path.endsWith(".zip") ||
                    path.contains("/download/app") ||
                    path.contains("/download-app") ||
                    forceDownload ||
                    forcePrint
                if (isDocument) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: Exception) {}
                    return true
                }

                // Known hosts and their subdomains stay inside the WebView;
                // everything else opens externally.
                if (isAppHost(uri)) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) {}
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame failure of the local page switches to the offline panel.
                // Failing subresources and remote pages are left to the WebView.
                if (request.isForMainFrame && request.url.host == "appassets.androidplatform.net") {
                    showOffline()
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished also fires after a failed load; the flag keeps the offline panel
                // showing in that case.
                if (!loadFailed) offlineView.visibility = View.GONE
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams?
            ): Boolean {
                // Answers any earlier, unanswered callback with null before taking the new one, so
                // the WebView is never left waiting on two choosers.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = callback
                pendingFileChooserParams = params
                // An image capture request needs the CAMERA permission first;
                // the chooser is launched once it has been granted.
                if (
                    params?.isCaptureEnabled == true &&
                    acceptsImages(params) &&
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                    // Returning true tells the WebView this code owns the callback.
                    // cameraPermission must answer it later, either by launching the chooser or
                    // with null.
                    return true
                }
                // Without parameters no intent can be built. The state is cleared and false tells
                // the WebView no chooser was shown, so it will not wait for the callback.
                return params?.let { launchFileChooser(it) } ?: run {
                    fileChooserCallback = null
                    pendingFileChooserParams = null
                    false
                }
            }

            // Only the app's own pages get location, camera and microphone; other frames are refused
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // The third argument, false, means the decision is not retained, so every request
                // from a frame is checked again.
                callback?.invoke(origin, isAppHost(Uri.parse(origin.orEmpty())), false)
            }
            override fun onPermissionRequest(request: PermissionRequest?) {
                // App hosts get every requested resource, such as camera or microphone. Other
                // origins are denied, and a null request is ignored.
                if (request != null && isAppHost(request.origin)) request.grant(request.resources) else request?.deny()
            }
        }
    }

    // The app's own hosts and their subdomains: they stay inside the WebView
    private fun isAppHost(uri: Uri): Boolean {
        // A URI without a host yields an empty string. Blank entries are filtered from the list so
        // an empty host can never match by equality.
        val host = uri.host?.lowercase().orEmpty()
        // The host is taken from the same API base URL string that load and getApiBaseUrl use. A
        // parse failure gives null, which then becomes an empty entry and is filtered out.
        val configuredHost = runCatching {
            Uri.parse("https://api.service.example/").host?.lowercase()
        }.getOrNull()
        val inAppHosts = listOf("appassets.androidplatform.net", configuredHost.orEmpty(), "service.example", "api.service.example", "10.0.2.2", "localhost").filter { it.isNotEmpty() }
        // A host matches an entry when it is equal or ends with a dot plus the entry. With entry
        // "b.c", "a.b.c" matches but "xb.c" does not.
        return inAppHosts.any { host == it || host.endsWith(".$it") }
    }

    private fun acceptsImages(params: WebChromeClient.FileChooserParams): Boolean {
        // Blank accept types are dropped, and no types at all means anything is accepted. For
        // example, [] gives true, ["image/png"] gives true and ["", "application/pdf"] gives
        // false.
        val types = params.acceptTypes.filter(String::isNotBlank)
        return types.isEmpty() || types.any { it == "*/*" || it.startsWith("image/") }
    }

    /**
     * Returns true once an intent is launched, and the result arrives in fileChooser. On any
     * exception the callback gets null, the state is cleared, and the user and page are told;
     * false is returned.
     */
    private fun launchFileChooser(params: WebChromeClient.FileChooserParams): Boolean {
        return try {
            val intent = if (params.isCaptureEnabled && acceptsImages(params)) {
                // A fresh temp file in cacheDir for each capture, shared through the
                // "<package>.fileprovider" authority. This requires a matching FileProvider
                // declaration.
                val photoFile = File.createTempFile(
                    "fieldbook_capture_",
                    ".jpg",
                    cacheDir
                )
                val uri = FileProvider.getUriForFile(
                    this,
                    "$packageName.fileprovider",
                    photoFile
                )
                pendingCameraUri = uri
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    // Putting the URI in ClipData together with the grant flags gives the camera
                    // app write access to it; EXTRA_OUTPUT alone does not carry that grant.
                    clipData = ClipData.newRawUri("Fieldbook evidence photo", uri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.also {
                    emitCameraEvent("opening", "Opening camera")
                }
            } else {
                // Cleared so fileChooser cannot return a stale photo URI for a picker that
                // returned no data.
                pendingCameraUri = null
                // Uses the intent the WebView builds from the input's accept types, limited to
                // content that can be opened as a stream.
                params.createIntent().apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
            }
            fileChooser.launch(intent)
            true
        } catch (error: Exception) {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            pendingFileChooserParams = null
            pendingCameraUri = null
            Toast.makeText(
                this,
                "Unable to open camera or file picker.",
                Toast.LENGTH_LONG
            ).show()
            emitCameraEvent(
                "error",
                error.message ?: "Unable to open camera or file picker"
            )
            false
        }
    }

    private fun emitCameraEvent(type: String, message: String) {
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__nativeCameraEvent && window.__nativeCameraEvent(${JSONObject.quote(type)}, ${JSONObject.quote(message)});",
                null
            )
        }
    }

    /**
     * Appends parameter=1 unless the URL text already contains "parameter=". This is a plain
     * substring check on the whole URL. Example: ("…/r/5", "pdf") becomes "…/r/5?pdf=1", while a
     * URL containing "pdf=0" is returned unchanged.
     */
    private fun withDocumentMode(url: String, parameter: String): String {
        if (url.contains("$parameter=")) return url
        return Uri.parse(url).buildUpon()
            .appendQueryParameter(parameter, "1")
            .build()
            .toString()
    }

    private fun emitDocumentEvent(type: String, message: String) {
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__nativeDocumentEvent && window.__nativeDocumentEvent(${JSONObject.quote(type)}, ${JSONObject.quote(message)});",
                null
            )
        }
    }

    /**
     * Reached on the UI thread through startSpeech. Without a recognition service it reports
     * "unavailable". Otherwise it starts at once, or after the RECORD_AUDIO prompt through
     * micPermission.
     */
    private fun requestSpeech() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            emitSpeechEvent("error", "unavailable")
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            beginSpeech()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun beginSpeech() {
        // Destroying the previous recognizer first means a second start replaces the first instead
        // of running alongside it.
        speechRecognizer?.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onResults(results: Bundle?) {
                    // Only the final result and errors reach the page; the other listener
                    // callbacks do nothing. One result is requested, so the first entry is taken,
                    // and a blank transcript counts as "no-match".
                    val transcript = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    if (transcript.isNullOrBlank()) {
                        emitSpeechEvent("error", "no-match")
                    } else {
                        emitSpeechEvent("result", transcript)
                    }
                }
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
                override fun onError(error: Int) {
                    emitSpeechEvent("error", speechError(error))
                }
            })
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // The language tag is fixed, so recognition does not follow the device locale.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-ZW")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        speechRecognizer?.startListening(intent)
    }

    /**
     * Maps platform error codes to four strings the page understands. Any unlisted code, for
     * example ERROR_CLIENT or ERROR_RECOGNIZER_BUSY, becomes "unavailable".
     */
    private fun speechError(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "offline"
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no-match"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
        else -> "unavailable"
    }

    private fun emitSpeechEvent(type: String, payload: String) {
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__nativeSpeechEvent && window.__nativeSpeechEvent(${JSONObject.quote(type)}, ${JSONObject.quote(payload)});",
                null
            )
        }
    }

    override fun onDestroy() {
        // Removing the handler stops later messages from being forwarded to this activity's
        // WebView. The recognizer is released before super.onDestroy.
        Push.setOnMessage(null)
        speechRecognizer?.destroy()
        speechRecognizer = null
        super.onDestroy()
    }

    private fun emitUpdateEvent(type: String, payload: String) {
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__onOtaUpdateEvent && window.__onOtaUpdateEvent(${JSONObject.quote(type)}, ${JSONObject.quote(payload)});",
                null
            )
        }
    }

    private fun downloadAndApplyUpdate(bundleUrl: String, newVersion: String) {
        Thread {
            var connection: HttpURLConnection? = null
            try {
                emitUpdateEvent("downloading", "Downloading update bundle...")
                val url = URL(bundleUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.requestMethod = "GET"

                // Only HTTP 200 is accepted. Any other status, including 204 or 206, is reported
                // as an error before anything on disk changes.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    emitUpdateEvent("error", "Download failed (HTTP ${connection.responseCode})")
                    return@Thread
                }

                // A fixed name, so each run overwrites any zip left by an earlier one.
                val tmpZip = File(cacheDir, "ota_update.zip")
                connection.inputStream.use { input ->
                    tmpZip.outputStream().use { output -> input.copyTo(output) }
                }

                emitUpdateEvent("installing", "Unpacking update...")

                val stagingDir = File(filesDir, "www_staging")
                // Cleared first so files from an earlier, interrupted unpack cannot mix into this
                // bundle.
                if (stagingDir.exists()) stagingDir.deleteRecursively()
                stagingDir.mkdirs()

                ZipFile(tmpZip).use { zip ->
                    for (entry in zip.entries()) {
                        // Entries whose resolved path falls outside the staging directory, such as
                        // names containing "../", are skipped without failing the update.
                        val outFile = File(stagingDir, entry.name)
                        // Zip-slip protection
                        if (!outFile.canonicalPath.startsWith(stagingDir.canonicalPath + File.separator)) continue
                        if (entry.isDirectory) {
                            outFile.mkdirs()
                        } else {
                            // Parent directories are created for each file because a zip may list
                            // files without separate directory entries.
                            outFile.parentFile?.mkdirs()
                            zip.getInputStream(entry).use { input ->
                                outFile.outputStream().use { output -> input.copyTo(output) }
                            }
                        }
                    }
                }

                // Sanity check
                if (!File(stagingDir, "index.html").exists()) {
                    // The live www directory is not touched on this path, so the current bundle
                    // keeps being served.
                    stagingDir.deleteRecursively()
                    tmpZip.delete()
                    emitUpdateEvent("error", "Invalid bundle: missing index.html")
                    return@Thread
                }

                // The swap uses two renames. Between them no www directory exists, and any request
                // in that window falls back to the packaged assets.
                val liveDir   = File(filesDir, "www")
                val backupDir = File(filesDir, "www_backup")
                if (backupDir.exists()) backupDir.deleteRecursively()
                if (liveDir.exists()) liveDir.renameTo(backupDir)

                // If activating the staging directory fails, the backup is renamed back so the
                // previous bundle stays live.
                if (!stagingDir.renameTo(liveDir)) {
                    if (backupDir.exists()) backupDir.renameTo(liveDir)
                    tmpZip.delete()
                    emitUpdateEvent("error", "Failed to activate update")
                    return@Thread
                }

                // After success the backup is deleted, so no rollback copy remains; resetToFactory
                // returns to the packaged assets.
                backupDir.deleteRecursively()
                tmpZip.delete()

                // The version is recorded only after the swap succeeds. getLiveVersion reads it
                // back.
                getSharedPreferences("ba_ota", MODE_PRIVATE)
                    .edit().putString("live_version", newVersion).apply()

                runOnUiThread {
                    emitUpdateEvent("success", newVersion)
                    // reload fetches index.html again, now served by the path handler from the new
                    // www directory.
                    webView.reload()
                }
            } catch (e: Exception) {
                // Network, I/O and zip errors all end here, and only the exception message reaches
                // the page.
                emitUpdateEvent("error", e.message ?: "Update exception")
            } finally {
                // Runs on every exit, including the early returns, so the connection is always
                // released.
                connection?.disconnect()
            }
        }.start()
    }

    // ── JS Bridge ──────────────────────────────────────────────────────────────
    inner class NativeBridge {

        /**
         * Returns the stored push once and then an empty string. The empty string is how the page
         * learns there is nothing pending.
         */
        @JavascriptInterface
        fun consumePendingPush(): String {
            val payload = pendingPush ?: return ""
            pendingPush = null
            return payload
        }

        /**
         * Reflects the app-level notification switch. Below Android 13 there is no runtime prompt,
         * so this is the only state to report.
         */
        @JavascriptInterface
        fun notificationsAllowed(): Boolean =
            NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()

        /**
         * Only Android 13 and later without the grant shows the prompt, whose result comes through
         * notificationPermission. Otherwise the current state is reported at once. Either way the
         * page gets one "permission" event per call.
         */
        @JavascriptInterface
        fun requestNotificationPermission() {
            runOnUiThread {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    emitPushEvent("permission", if (notificationsAllowed()) "granted" else "denied")
                }
            }
        }

        @JavascriptInterface
        fun requestPushToken() {
            val context = this@MainActivity
            // The saved token is sent first so the page has one at once. A fresh Firebase token is
            // then saved and sent again, so the page may get two "token" events. A failure is
            // reported only when no saved token was sent.
            val saved = Push.savedToken(context)
            if (saved.isNotEmpty()) emitPushEvent("token", saved)
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful && !task.result.isNullOrEmpty()) {
                        Push.saveToken(context, task.result)
                        emitPushEvent("token", task.result)
                    } else if (saved.isEmpty()) {
                        emitPushEvent("error", task.exception?.message ?: "No token")
                    }
                }
            } catch (e: Exception) {
                emitPushEvent("error", e.message ?: "Firebase unavailable")
            }
        }

        @JavascriptInterface
        fun openNotificationSettings() {
            runOnUiThread {
                // Opens this app's own notification settings page, where the user can turn
                // notifications back on.
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                startActivity(intent)
            }
        }

        @JavascriptInterface
        fun startSpeech() {
            // SpeechRecognizer must be used from the main thread, so both speech calls move there
            // from the bridge thread.
            runOnUiThread { requestSpeech() }
        }

        @JavascriptInterface
        fun stopSpeech() {
            runOnUiThread { speechRecognizer?.stopListening() }
        }

        /**
         * A fixed string that is also the default returned by getLiveVersion.
         */
        @JavascriptInterface
        fun appVersion(): String = "1.0.37"

        /**
         * The same base URL string that load uses for its scheme and isAppHost uses for its host
         * list.
         */
        @JavascriptInterface
        fun getApiBaseUrl(): String = "https://api.service.example/"

        /**
         * Returns true only when the active network reports the INTERNET capability; actual
         * reachability is not tested. No network gives false, while an exception gives true.
         */
        @JavascriptInterface
        fun isOnline(): Boolean {
            return try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                val network = cm?.activeNetwork
                val caps = network?.let { cm.getNetworkCapabilities(it) }
                caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } catch (e: Exception) { true }
        }

        /**
         * The default is returned until an update succeeds, and again after resetToFactory clears
         * the preferences.
         */
        @JavascriptInterface
        fun getLiveVersion(): String =
            getSharedPreferences("ba_ota", MODE_PRIVATE)
                .getString("live_version", "1.0.37") ?: "1.0.37"

        /**
         * Checks for the same www/index.html that the update sanity check requires.
         */
        @JavascriptInterface
        fun isUsingLiveUpdate(): Boolean =
            File(filesDir, "www/index.html").let { it.exists() && it.isFile }

        @JavascriptInterface
        fun applyOtaUpdate(bundleUrl: String, newVersion: String) {
            // A bundle becomes the app's own code, so it comes only from the app's hosts
            if (!isAppHost(Uri.parse(bundleUrl))) return emitUpdateEvent("error", "Update refused: not an app host")
            // The work runs on its own thread, so this call returns at once; progress arrives as
            // update events.
            downloadAndApplyUpdate(bundleUrl, newVersion)
        }

        /**
         * Deleting www makes LiveUpdatePathHandler fall back to the packaged assets, and clearing
         * the preferences resets the live version to its default. The reload shows the packaged
         * page.
         */
        @JavascriptInterface
        fun resetToFactory() {
            try {
                val liveDir = File(filesDir, "www")
                if (liveDir.exists()) liveDir.deleteRecursively()
                getSharedPreferences("ba_ota", MODE_PRIVATE).edit().clear().apply()
                runOnUiThread { webView.reload() }
            } catch (e: Exception) {
                emitUpdateEvent("error", "Reset error: ${e.message}")
            }
        }

        @JavascriptInterface
        fun shareText(title: String, text: String, url: String) {
            runOnUiThread {
                try {
                    // The URL is appended on a new line unless the text already contains it.
                    // Examples: ("a", "x") gives "a\nx", ("", "x") gives "x", and ("see x", "x")
                    // gives "see x".
                    val shareText = when {
                        url.isNotEmpty() && !text.contains(url) -> if (text.isNotEmpty()) "$text\n$url" else url
                        text.isNotEmpty() -> text
                        else -> url
                    }
                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_SUBJECT, title)
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        type = "text/plain"
                    }
                    val chooser = Intent.createChooser(intent, title)
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(chooser)
                } catch (e: Exception) {
                    // Failures are reported through the update event channel as "error" events.
                    emitUpdateEvent("error", "Share error: ${e.message}")
                }
            }
        }

        @JavascriptInterface
        fun openExternal(url: String) {
            runOnUiThread {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (_: Exception) {}
            }
        }

        /**
         * Downloads the PDF on a worker thread and shares it as an attachment. On any failure it
         * shares the link through shareText instead.
         */
        @JavascriptInterface
        fun sharePdf(url: String, title: String, text: String) {
            val appContext = applicationContext
            emitDocumentEvent("preparing-share", "Preparing PDF for sharing...")
            Thread {
                var connection: HttpURLConnection? = null
                try {
                    // The title becomes a file name: "Q3 report" gives "Q3_report.pdf" and an
                    // empty title gives "Document.pdf". Calls with the same title overwrite the
                    // same cache file.
                    val safeName = if (title.isNotEmpty()) {
                        title.replace(Regex("[^a-zA-Z0-9_-]"), "_")
                    } else {
                        "Document"
                    }
                    val tmpFile = File(appContext.cacheDir, "$safeName.pdf")
                    // Requests the PDF form with pdf=1 and an Accept header. A non-2xx status or a
                    // non-PDF content type throws, which sends control to the link fallback.
                    val pdfUrl = withDocumentMode(url, "pdf")
                    connection = URL(pdfUrl).openConnection() as HttpURLConnection
                    connection.connectTimeout = 8000
                    connection.readTimeout = 12000
                    connection.setRequestProperty("Accept", "application/pdf")

                    val responseCode = connection.responseCode
                    val contentType = connection.contentType.orEmpty().lowercase()
                    if (
                        responseCode !in 200..299 ||
                        !contentType.contains("application/pdf")
                    ) {
                        throw IllegalStateException(
                            "The server did not return a PDF (HTTP $responseCode)."
                        )
                    }

                    connection.inputStream.use { input ->
                        tmpFile.outputStream().use { output -> input.copyTo(output) }
                    }
                    if (!tmpFile.exists() || tmpFile.length() == 0L) {
                        throw IllegalStateException("The downloaded PDF was empty.")
                    }

                    // The FileProvider URI plus FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                    // app read the cached file without storage permission.
                    val fileUri = FileProvider.getUriForFile(
                        appContext,
                        "${appContext.packageName}.fileprovider",
                        tmpFile
                    )

                    runOnUiThread {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "application/pdf"
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            putExtra(Intent.EXTRA_TEXT, text)
                            putExtra(Intent.EXTRA_STREAM, fileUri)
                            clipData = ClipData.newRawUri(title, fileUri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        val chooser = Intent.createChooser(shareIntent, title)
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The page is told the share is ready just before the chooser opens.
                        emitDocumentEvent("share-ready", "PDF ready to share.")
                        startActivity(chooser)
                    }
                } catch (_: Exception) {
                    emitDocumentEvent(
                        "share-fallback",
                        "PDF attachment unavailable. Sharing its secure link instead."
                    )
                    runOnUiThread {
                        // Falls back with the original URL, without pdf=1. shareText posts to the
                        // UI thread again by itself.
                        shareText(title, text, url)
                    }
                } finally {
                    connection?.disconnect()
                }
            }.start()
        }

        /**
         * The system DownloadManager performs the transfer using the URL with download=1. ".pdf"
         * is added unless present, checked case-insensitively, and then other characters are
         * replaced. Example: "Invoice #12" becomes "Invoice #12.pdf" and then "Invoice__12.pdf".
         */
        @JavascriptInterface
        fun downloadPdf(url: String, filename: String) {
            runOnUiThread {
                try {
                    val downloadUrl = withDocumentMode(url, "download")
                    val cleanFilename =
                        if (filename.endsWith(".pdf", true)) filename else "$filename.pdf"
                    val safeName = cleanFilename.replace(
                        Regex("[^a-zA-Z0-9._-]"),
                        "_"
                    )
                    val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                        setTitle(safeName)
                        setDescription("Downloading Fieldbook PDF")
                        setMimeType("application/pdf")
                        addRequestHeader("Accept", "application/pdf")
                        setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            safeName
                        )
                    }
                    val manager =
                        getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // enqueue only queues the download. The page gets "download-started" but no
                    // completion event.
                    manager.enqueue(request)
                    emitDocumentEvent(
                        "download-started",
                        "$safeName is downloading to Downloads."
                    )
                    Toast.makeText(
                        this@MainActivity,
                        "Downloading $safeName...",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (_: Exception) {
                    // If building or queuing the request throws, the page is told and the original
                    // URL, without download=1, opens in another app.
                    emitDocumentEvent(
                        "download-fallback",
                        "Opening PDF in the browser."
                    )
                    openExternal(url)
                }
            }
        }
    }

    // PathHandler to serve files from internal storage for OTA updates
    inner class LiveUpdatePathHandler : WebViewAssetLoader.PathHandler {
        /**
         * Serves the packaged copy of any path the update bundle does not provide.
         */
        private val defaultHandler = WebViewAssetLoader.AssetsPathHandler(this@MainActivity)
        /**
         * The same directory that downloadAndApplyUpdate activates and resetToFactory deletes.
         */
        private val liveDir = File(filesDir, "www")

        /**
         * The path is relative to /assets/. For example, a request for /assets/js/app.js gives
         * "js/app.js", read from filesDir/www/js/app.js when that file exists and otherwise from
         * the packaged assets. Each file falls back on its own.
         */
        override fun handle(path: String): WebResourceResponse? {
            val liveFile = File(liveDir, path)
            if (liveFile.exists() && liveFile.isFile) {
                // Internal storage file found
                val mimeType = getMimeType(path)
                try {
                    return WebResourceResponse(mimeType, "UTF-8", FileInputStream(liveFile))
                } catch (e: Exception) {
                    // Fallback to assets if anything goes wrong
                    return defaultHandler.handle(path)
                }
            }
            // Fallback to assets
            return defaultHandler.handle(path)
        }

        /**
         * Chosen by file ending only, and the match is case-sensitive. Any other ending, for
         * example .jpg or .woff2, is served as text/plain.
         */
        private fun getMimeType(path: String): String {
            return when {
                path.endsWith(".html") -> "text/html"
                path.endsWith(".css")  -> "text/css"
                path.endsWith(".js")   -> "application/javascript"
                path.endsWith(".json") -> "application/json"
                path.endsWith(".png")  -> "image/png"
                path.endsWith(".webp") -> "image/webp"
                path.endsWith(".svg")  -> "image/svg+xml"
                else -> "text/plain"
            }
        }
    }
}
