/*
 * Checks how the page's file inputs are answered. A capture input asks for the camera, opens image
 * capture with a FileProvider output URI and hands that URI back. A refused camera ends the
 * request with null, and a plain input opens an openable content picker.
 */
package com.fenlenix.automann

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FileChooserTest : AppTest() {

    /**
     * Fake params like those WebView would pass; only the accept types and the capture flag vary.
     */
    private class Input(private val types: Array<String>, private val capture: Boolean) :
        WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    private var answered = false
    private var chosen: Array<Uri>? = null

    /**
     * The callback records both that an answer came and what it held, so null after an answer is
     * told apart from no answer.
     */
    private fun choose(input: Input) = shadowWebView.webChromeClient.onShowFileChooser(webView, {
        answered = true
        chosen = it
    }, input)

    @Test
    fun aCaptureInputAsksForTheCameraAndHandsBackThePhoto() {
        start()
        assertTrue(choose(Input(arrayOf("image/*"), capture = true)))
        // A capture input asks for the camera permission before anything else.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        grant(Manifest.permission.CAMERA)
        answerPermission(true)

        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(photo.toString(), photo.toString().startsWith("content://com.fenlenix.automann.fileprovider/"))
        awaitScript("__nativeCameraEvent(\"opening\"")

        // The result has no data, so PickerResult would give null; matching the photo shows the
        // activity returns the output URI it stored.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), chosen?.toList())
    }

    @Test
    fun aRefusedCameraHandsBackNothingAndAPlainInputOpensThePicker() {
        start()
        choose(Input(arrayOf("image/*"), capture = true))
        // Refusing the camera still answers the page, with null.
        answerPermission(false)
        assertTrue(answered)
        assertNull(chosen)
        awaitScript("__nativeCameraEvent(\"permission-denied\"")

        // An empty accept type with capture off skips the camera entirely.
        assertTrue(choose(Input(arrayOf(""), capture = false)))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
    }
}
