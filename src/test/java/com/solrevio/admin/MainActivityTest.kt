/*
 * Tests MainActivity's five platform channels through DartSide, which plays the Dart caller on the
 * activity's engine messenger and turns each reply into one line of text through Reply. Before
 * each test, start() builds a fresh activity. Most calls go through dart.call, which idles the
 * main looper so that replies posted there arrive before the assertions run. Robolectric shadows
 * set the device state the handlers read, such as notification policy access, installed packages
 * and started activities. Errors are compared by their code alone, the first word after "error: ".
 */
package com.solrevio.admin

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Rebuilt before every test, so window flags, pending shares and stream listeners start fresh
     * each time.
     */
    private lateinit var dart: DartSide

    @Before
    fun start() {
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @Test
    fun startRegistersAllFiveChannels() {
        val known = mapOf(SHAZAM to "stopRecognition", ATTESTATION to "requestToken", DND to "isGranted",
            SCREEN to "isCaptured", SNAP to "status")
        // A reply starting with "success: " proves the channel has a handler, because a channel
        // with no handler also answers notImplemented; the second assertion shows an unknown
        // method is not swallowed.
        for ((channel, method) in known) {
            assertTrue(channel, dart.call(channel, method)!!.startsWith("success: "))
            assertEquals(channel, "notImplemented", dart.call(channel, "unknown"))
        }
    }

    @Test
    fun songRecognitionWithoutCredentials() {
        // Missing credentials still succeed, with a map whose toString gives
        // {error=no_credentials}, rather than failing the call.
        assertEquals("success: {error=no_credentials}", dart.call(SHAZAM, "startRecognition"))
        assertEquals("success: null", dart.call(SHAZAM, "stopRecognition"))
    }

    @Test
    fun integrityTokenCarriesTheNonceOnceTheMainLooperRuns() {
        val reply = Reply()
        // Invoked directly instead of through call so the reply can be checked before the looper
        // runs; the null reply shows the token arrives through the main looper.
        dart.messenger.invokeMethod(ATTESTATION, "requestToken", mapOf("nonce" to "bm9uY2UtZm9yLXRlc3Q"), reply)
        assertNull(reply.line)
        shadowOf(Looper.getMainLooper()).idle()
        val token = JSONObject(reply.line!!.removePrefix("success: ")).getJSONObject("requestDetails")
        assertEquals("bm9uY2UtZm9yLXRlc3Q", token.getString("nonce"))
        assertEquals("com.solrevio.admin", token.getString("requestPackageName"))
    }

    @Test
    fun integrityTokenIsNullForAMissingBlankOrNotBase64Nonce() {
        // Three failing cases: null arguments give no nonce, a blank nonce, and '+' and '/', which
        // the integrity manager's web-safe pattern rejects; each ends in a null success, not an
        // error.
        for (arguments in listOf(null, mapOf("nonce" to " "), mapOf("nonce" to "not+web/safe"))) {
            assertEquals("success: null", dart.call(ATTESTATION, "requestToken", arguments))
        }
    }

    @Test
    fun doNotDisturbNeedsPolicyAccess() {
        val manager = dart.activity.application.getSystemService(NotificationManager::class.java)!!
        // Captured so the test can show that a refused enable leaves the interruption filter
        // untouched.
        val filter = manager.currentInterruptionFilter
        assertEquals("success: false", dart.call(DND, "isGranted"))
        assertEquals("success: false", dart.call(DND, "enable"))
        assertEquals(filter, manager.currentInterruptionFilter)

        // Once access is granted, enable sets INTERRUPTION_FILTER_NONE and restore brings it back
        // to INTERRUPTION_FILTER_ALL.
        shadowOf(manager).setNotificationPolicyAccessGranted(true)
        assertEquals("success: true", dart.call(DND, "isGranted"))
        assertEquals("success: true", dart.call(DND, "enable"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, manager.currentInterruptionFilter)
        assertEquals("success: null", dart.call(DND, "restore"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.currentInterruptionFilter)
    }

    @Test
    fun doNotDisturbOpensThePolicyAccessSettingsInANewTask() {
        assertEquals("success: null", dart.call(DND, "openSettings"))
        val started = shadowOf(dart.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started.action)
        // Masking with `and` checks only the new-task bit, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun secureModeSetsAndClearsFlagSecure() {
        // The infix `and` binds tighter than `!=`, so this reads (flags and FLAG_SECURE) != 0.
        fun secure() = dart.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertEquals("success: false", dart.call(SCREEN, "isCaptured"))
        assertEquals("success: null", dart.call(SCREEN, "setSecureMode", mapOf("enabled" to true)))
        assertEquals(true, secure())
        dart.call(SCREEN, "setSecureMode", mapOf("enabled" to false))
        assertEquals(false, secure())
        dart.call(SCREEN, "setSecureMode", mapOf("enabled" to true))
        // With no arguments, "enabled" is null, and the flag ends up cleared.
        dart.call(SCREEN, "setSecureMode")
        assertEquals(false, secure())
    }

    @Test
    fun screenshotsAreSentOnlyWhileListening() {
        val events = mutableListOf<Any?>()
        // Events land in the list only while a listener is registered; after cancel, the second
        // screenshot leaves the size at 1.
        dart.messenger.listen("gplus/screen_capture/events", null) { events += it }
        dart.screenshot()
        assertEquals(listOf(mapOf("type" to "screenshot", "captured" to false, "platform" to "android")), events)
        dart.messenger.cancel("gplus/screen_capture/events", null)
        dart.screenshot()
        assertEquals(1, events.size)
    }

    @Test
    fun snapchatStatusFollowsTheInstalledPackage() {
        assertEquals("success: not_installed", dart.call(SNAP, "status"))
        installSnapchat()
        assertEquals("success: ready", dart.call(SNAP, "status"))
    }

    @Test
    fun shareSendsTheStoryImageAndReplyLinkToSnapchat() {
        installSnapchat()
        // A 1080x1920 image passes the story check, while the 1080x1080 image used below gets
        // invalid_story.
        val image = png(1080, 1920)
        assertEquals("success: null", dart.call(SNAP, "share", mapOf("image" to image, "replyLink" to LINK)))
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals("com.snapchat.android", started.`package`)
        val uri = started.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream URI is a file path, and its bytes match the sent PNG byte for byte.
        assertEquals(image.toList(), File(uri.path!!).readBytes().toList())
        assertEquals(LINK, started.getStringExtra("attachmentUrl"))
    }

    @Test
    fun shareRefusesInvalidStoriesAndAbsentSnapchat() {
        val story = mapOf("image" to png(1080, 1920), "replyLink" to LINK)
        // A valid story is still refused while the target package is absent.
        assertEquals("not_installed", errorCode(dart.call(SNAP, "share", story)))
        installSnapchat()
        // Refused cases: no image, 100 zero bytes that are not a PNG, a square PNG, and a reply
        // link that differs from LINK.
        for (invalid in listOf(
            mapOf("replyLink" to LINK),
            mapOf("image" to ByteArray(100), "replyLink" to LINK),
            mapOf("image" to png(1080, 1080), "replyLink" to LINK),
            mapOf("image" to png(1080, 1920), "replyLink" to "https://gplusnightclub.com/ask/?u=Name"),
        )) {
            assertEquals("invalid_story", errorCode(dart.call(SNAP, "share", invalid)))
        }
    }

    @Test
    fun shareIsBusyUntilTheFirstShareReplies() {
        installSnapchat()
        val story = mapOf("image" to png(1080, 1920), "replyLink" to LINK)
        val first = Reply()
        // Not idled, so the first share's reply is still pending when the second arrives; the idle
        // inside call then delivers it.
        dart.messenger.invokeMethod(SNAP, "share", story, first)
        assertEquals("busy", errorCode(dart.call(SNAP, "share", story)))
        assertEquals("success: null", first.line)
    }

    private fun installSnapchat() = dart.install("com.snapchat.android")

    /**
     * Encodes an all-black RGB image of the given size as PNG bytes.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * Reply writes "error: code message", so the code is the first word; a null line stays null.
     */
    private fun errorCode(line: String?) = line?.removePrefix("error: ")?.substringBefore(' ')

    /**
     * Channel names the activity registers its handlers under; a mismatch makes calls answer
     * notImplemented.
     */
    private companion object {
        const val SHAZAM = "com.gplus/shazam"
        const val ATTESTATION = "gplus.attestation"
        const val DND = "com.solrevio/dnd"
        const val SCREEN = "gplus/screen_capture"
        const val SNAP = "gplus/snapchat_share"
        const val LINK = "https://gplusnightclub.com/ask/?u=night_owl"
    }
}
