/*
 * Tests the live-update path. A zip fetched from a local server is unpacked into files/www and
 * served in place of the bundled copy until resetToFactory restores the bundled version. A bundle
 * without index.html, an HTTP error or a host that is not allowed must leave the current copy and
 * version unchanged.
 */
package com.fenlenix.automann

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LiveUpdateTest : AppTest() {

    /**
     * Builds a zip in memory and returns it with its content type, ready to use as a serve route.
     */
    private fun zip(vararg entries: Pair<String, String>): Pair<String, ByteArray> {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return "application/zip" to bytes.toByteArray()
    }

    /**
     * The file the shell serves in place of the bundled index once it exists.
     */
    private val liveIndex get() = File(activity.filesDir, "www/index.html")

    @Test
    fun aBundleWithIndexHtmlBecomesTheLiveCopyUntilResetToFactory() {
        start()
        val base = serve("/v2.zip" to zip("index.html" to "<p>v2</p>", "js/app.js" to "1", "../escape.txt" to "x"))

        bridge.applyOtaUpdate("$base/v2.zip", "2.0.0")
        awaitScript("__onOtaUpdateEvent(\"success\", \"2.0.0\")")

        assertEquals("<p>v2</p>", liveIndex.readText())
        assertTrue(File(activity.filesDir, "www/js/app.js").exists())
        assertFalse(File(activity.filesDir, "escape.txt").exists())
        assertEquals("2.0.0", bridge.getLiveVersion())
        assertTrue(bridge.isUsingLiveUpdate())
        // One reload after the update and a second after the reset.
        assertEquals(1, shadowWebView.reloadInvocations)

        bridge.resetToFactory()
        assertFalse(bridge.isUsingLiveUpdate())
        // After the reset, the bridge reports the bundled version again.
        assertEquals("1.0.37", bridge.getLiveVersion())
        assertEquals(2, shadowWebView.reloadInvocations)
    }

    @Test
    fun aBundleWithoutIndexHtmlAnHttpErrorOrAForeignHostLeavesTheLiveCopyAsItWas() {
        start()
        // Seeds an existing live copy so the failures can be checked against it.
        liveIndex.parentFile!!.mkdirs()
        liveIndex.writeText("<p>v1</p>")
        val base = serve("/no-index.zip" to zip("app.js" to "1"), "/v2.zip" to zip("index.html" to "<p>v2</p>"))

        // The numeric address instead of localhost makes the same server count as a host the app
        // refuses.
        bridge.applyOtaUpdate(base.replace("localhost", "127.0.0.1") + "/v2.zip", "2.0.0")
        awaitScript("Update refused: not an app host")
        bridge.applyOtaUpdate("$base/no-index.zip", "2.0.0")
        awaitScript("Invalid bundle: missing index.html")
        // No route matches this path, so the server answers 404.
        bridge.applyOtaUpdate("$base/gone.zip", "2.0.0")
        awaitScript("Download failed (HTTP 404)")

        assertEquals("<p>v1</p>", liveIndex.readText())
        assertEquals("1.0.37", bridge.getLiveVersion())
    }
}
