/*
 * Robolectric tests of MainActivity covering its status text, the preference switches, the system
 * settings buttons, and copying and sharing the download link. setup() carries the activity
 * through create, start and resume before each test. The status text is rebuilt from the
 * accessibility setting, camera state and Prefs on a repeating one-second main-looper loop, so
 * tests advance the clock to see changes. Clicks on views stand in for user input, and their
 * effects are read back from Prefs, the started intents, the clipboard and the latest toast.
 */
package com.example.volumelighthold

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * Registers camera "0" with a flash, so the status can report the torch as available.
     */
    private fun addFlashCamera() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", chars)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Reads the whole status TextView as one string; the assertions check single lines within it
     * with contains.
     */
    private fun MainActivity.status() = findViewById<TextView>(R.id.textStatus).text.toString()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun statusShowsStateAndRefreshesEverySecond() {
        // The colon-separated list puts another service first, so the activity has to find its own
        // component among several entries.
        Settings.Secure.putString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/other.Service:com.example.volumelighthold/${FlashAccessibilityService::class.java.name}"
        )
        addFlashCamera()
        val activity = start().get()

        assertTrue(activity.findViewById<TextView>(R.id.textNotice).text.contains("画面オフ時のみ"))
        assertTrue(activity.status().contains("Accessibilityサービス: 有効"))
        assertTrue(activity.status().contains("ライト利用可否: 利用可能"))
        assertTrue(activity.status().contains("ライト状態: 消灯中"))

        // The torch changes outside the app, and the status shows it only after a one-second idle,
        // the loop's refresh period.
        cameraManager.setTorchMode("0", true)
        idle(1000)
        assertTrue(activity.status().contains("ライト状態: 点灯中"))
    }

    @Test
    fun statusWithoutServiceOrFlash() {
        val activity = start().get()
        assertTrue(activity.status().contains("Accessibilityサービス: 無効"))
        assertTrue(activity.status().contains("ライト利用可否: 利用不可"))
    }

    @Test
    fun featureSwitchIsStoredAndShown() {
        val activity = start().get()
        activity.findViewById<SwitchMaterial>(R.id.switchFeature).performClick()
        assertFalse(Prefs(activity).featureEnabled)
        assertTrue(activity.status().contains("常駐機能: 無効"))
    }

    @Test
    fun volumeSwitchesKeepOneKeyOn() {
        val activity = start().get()
        val up = activity.findViewById<SwitchMaterial>(R.id.switchVolumeUp)
        val down = activity.findViewById<SwitchMaterial>(R.id.switchVolumeDown)

        down.performClick()
        assertTrue(Prefs(activity).volumeDownEnabled)
        up.performClick()
        assertFalse(Prefs(activity).volumeUpEnabled)
        assertTrue(activity.status().contains("音量アップで点灯: OFF"))

        down.performClick()
        assertTrue(Prefs(activity).volumeUpEnabled)
        assertTrue(up.isChecked)
        assertFalse(down.isChecked)
        assertEquals("両方OFFにはできないため「音量アップボタンで点灯」をONにしました", ShadowToast.getTextOfLatestToast())

        up.performClick()
        assertTrue(Prefs(activity).volumeDownEnabled)
        assertTrue(down.isChecked)
        assertEquals("両方OFFにはできないため「音量ダウンボタンで点灯」をONにしました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedBothOffIsSetBackToVolumeUp() {
        Prefs(context).apply { volumeUpEnabled = false; volumeDownEnabled = false }
        val activity = start().get()
        assertTrue(Prefs(activity).volumeUpEnabled)
        assertTrue(activity.findViewById<SwitchMaterial>(R.id.switchVolumeUp).isChecked)
    }

    @Test
    fun settingsButtonsStartTheSystemScreens() {
        val activity = start().get()
        activity.findViewById<TextView>(R.id.btnOpenAppSettings).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.parse("package:com.example.volumelighthold"), details.data)

        activity.findViewById<TextView>(R.id.btnOpenAccessibility).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun settingsThatCannotStartShowAToast() {
        val activity = start().get()
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<TextView>(R.id.btnOpenAppSettings).performClick()
        assertEquals("アプリ設定画面を開けませんでした", ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.btnOpenAccessibility).performClick()
        assertEquals("アクセシビリティ設定を開けませんでした", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun copyLinkPutsItOnTheClipboard() {
        val activity = start().get()
        activity.findViewById<TextView>(R.id.btnCopyLink).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://apps.example/appdl/quick_light.apk", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("ダウンロードリンクをコピーしました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareLinkStartsAChooser() {
        val activity = start().get()
        activity.findViewById<TextView>(R.id.btnShareLink).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("即ライト！", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://apps.example/appdl/quick_light.apk"))
    }

    @Test
    fun destroyStopsTheStatusLoopAndTheTorchCallback() {
        addFlashCamera()
        val controller = start()
        val activity = controller.get()
        val torchController: TorchController = ReflectionHelpers.getField(activity, "torchController")
        controller.pause().stop().destroy()

        Prefs(activity).featureEnabled = false
        cameraManager.setTorchMode("0", true)
        idle(2000)
        assertTrue(activity.status().contains("常駐機能: 有効"))
        assertFalse(torchController.torchIsOn)
    }
}
