/*
 * Tests the sharing and document calls on the bridge. Text and links go out through a chooser. A
 * PDF is fetched into the cache and shared through FileProvider, or the link is shared instead
 * when the fetch does not return a PDF. Downloads go to DownloadManager under a cleaned name, or
 * to an outside viewer for other schemes.
 */
package com.fenlenix.automann

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ShareTest : AppTest() {

    /**
     * Checks that a chooser was started and unwraps the intent it offers.
     */
    private fun shared(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * Polls, because the activity may start the intent only after looper or background work.
     */
    private fun awaitStarted() = await("started activity") { shadowOf(activity).nextStartedActivity }

    @Test
    fun shareTextJoinsTextAndLinkAndOpenExternalViewsTheUrl() {
        start()
        bridge.shareText("Order", "See this", "https://x.example/o/1")
        // The text and the link are joined with a newline.
        assertEquals("See this\nhttps://x.example/o/1", shared(awaitStarted()).getStringExtra(Intent.EXTRA_TEXT))
        // The text already holds the link, so the link is not added again.
        bridge.shareText("Order", "See https://x.example/o/1", "https://x.example/o/1")
        assertEquals("See https://x.example/o/1", shared(awaitStarted()).getStringExtra(Intent.EXTRA_TEXT))

        bridge.openExternal("https://x.example/")
        val opened = awaitStarted()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://x.example/", opened.dataString)
    }

    @Test
    fun sharePdfSharesTheFetchedFileOrFallsBackToTheLink() {
        start()
        val base = serve(
            "/doc" to ("application/pdf" to "%PDF-1.4".toByteArray()),
            "/page" to ("text/html" to "<html></html>".toByteArray())
        )
        bridge.sharePdf("$base/doc", "Report 1", "Here")
        awaitScript("__nativeDocumentEvent(\"share-ready\"")
        val pdf = shared(awaitStarted())
        assertEquals("application/pdf", pdf.type)
        val uri = pdf.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        // The title becomes the file name, with the space changed to an underscore and .pdf added.
        assertTrue(uri, uri.startsWith("content://com.fenlenix.automann.fileprovider/") && uri.endsWith("/Report_1.pdf"))
        assertEquals("%PDF-1.4", File(activity.cacheDir, "Report_1.pdf").readText())
        // The fetch appends pdf=1 to the URL and runs exactly once.
        assertEquals("/doc?pdf=1", served.single())

        // An HTML answer is not a PDF, so the text and the link are shared instead.
        bridge.sharePdf("$base/page", "Report 1", "Here")
        awaitScript("__nativeDocumentEvent(\"share-fallback\"")
        assertEquals("Here\n$base/page", shared(awaitStarted()).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadPdfQueuesASafelyNamedDownloadOrOpensTheBrowser() {
        start()
        bridge.downloadPdf("https://api.service.example/r/9?lang=en", "Report 9/final")
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        // download=1 is joined with & because the URL already has a query.
        assertEquals("https://api.service.example/r/9?lang=en&download=1", request.uri.toString())
        // The space and the slash both become underscores, and then .pdf is added.
        assertEquals("Report_9_final.pdf", request.title)
        awaitScript("__nativeDocumentEvent(\"download-started\"")

        // An ftp URL is not queued; it goes to an outside viewer instead.
        bridge.downloadPdf("ftp://files.example/r.pdf", "r")
        awaitScript("__nativeDocumentEvent(\"download-fallback\"")
        assertEquals("ftp://files.example/r.pdf", awaitStarted().dataString)
    }
}
