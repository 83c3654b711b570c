/*
 * Tests speech input. With a recognition service installed and the microphone granted, startSpeech
 * runs the recognizer and reports the first transcript or a mapped error. Without a service it
 * reports unavailable, and a refused microphone reports permission.
 */
package com.fenlenix.automann

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class SpeechTest : AppTest() {

    /**
     * Registers a fake recognition service so the package manager finds one; without it, speech
     * counts as unavailable.
     */
    private fun installRecognitionService() {
        val service = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
    }

    @Test
    fun startSpeechListensAndReportsTheTranscriptOrTheError() {
        start()
        installRecognitionService()
        grant(Manifest.permission.RECORD_AUDIO)

        bridge.startSpeech()
        // The recognizer created most recently, which startSpeech has just made.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)
        // One transcript in the results bundle, which the page receives as it is.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello there"))
        })
        awaitScript("__nativeSpeechEvent(\"result\", \"hello there\")")

        // The network error code reaches the page as offline.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        awaitScript("__nativeSpeechEvent(\"error\", \"offline\")")
    }

    @Test
    fun noRecognizerOrARefusedMicrophoneIsReported() {
        start()
        // No service is installed yet, so no permission is asked for.
        bridge.startSpeech()
        awaitScript("__nativeSpeechEvent(\"error\", \"unavailable\")")

        installRecognitionService()
        bridge.startSpeech()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        answerPermission(false)
        awaitScript("__nativeSpeechEvent(\"error\", \"permission\")")
    }
}
