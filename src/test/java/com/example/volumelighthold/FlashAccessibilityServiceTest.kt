/*
 * Robolectric tests that drive FlashAccessibilityService the way the system would. Each test
 * registers shadow cameras, connects the service, and then feeds it key events through the
 * protected onKeyEvent. Advancing the main looper clock fires the delayed torch switch, and the
 * tests read the result from the shadow CameraManager. The test, the service and TorchController
 * all share one application context, so Prefs written here are the values the service reads on its
 * next key event. Each test registers its cameras before connecting, except the TorchController
 * test, which builds no service.
 */
package com.example.volumelighthold

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.PowerManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlashAccessibilityServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val prefs = Prefs(context)

    /**
     * Sets FLASH_INFO_AVAILABLE to the given flag, registers the camera under id, and switches its
     * torch off so getTorchMode reads false from the start.
     */
    private fun addCamera(id: String, flash: Boolean) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadowOf(cameraManager).addCamera(id, chars)
        cameraManager.setTorchMode(id, false)
    }

    /**
     * Sets the shadow PowerManager's interactive state, which stands for the screen being on or
     * off.
     */
    private fun screenOn(on: Boolean) =
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsInteractive(on)

    /**
     * Defaults to camera "0", the id most tests register as their flash camera.
     */
    private fun torch(id: String = "0") = shadowOf(cameraManager).getTorchMode(id)

    /**
     * Moves the main looper clock forward by ms and runs every posted callback that falls due in
     * that span, such as the pending long-press switch.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Creates the service and connects it as the system does once the user enables it. */
    private fun connect(): FlashAccessibilityService {
        val service = Robolectric.buildService(FlashAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        return service
    }

    /** Hands the service a key event as the system does; onKeyEvent is protected. */
    private fun AccessibilityService.key(action: Int, code: Int, repeat: Int = 0): Boolean =
        ReflectionHelpers.callInstanceMethod(
            this, "onKeyEvent", ClassParameter.from(KeyEvent::class.java, KeyEvent(0, 0, action, code, repeat))
        )

    /**
     * Every test starts with the screen off, since the service acts only then.
     */
    @Before
    fun screenOff() = screenOn(false)

    @Test
    fun holdLightsTheTorchAndReleaseSwitchesItOff() {
        addCamera("0", flash = true)
        val service = connect()

        // The down is consumed at once, but the torch lights only when the delay has passed: still
        // off at 349 ms and on at 350 ms with the stored defaults.
        assertTrue(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        idle(349)
        assertFalse(torch())
        idle(1)
        assertTrue(torch())
        assertTrue(service.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(torch())
    }

    @Test
    fun releaseAfterTheScreenTurnsOnDuringAHoldStillSwitchesOff() {
        addCamera("0", flash = true)
        val service = connect()
        service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        idle(350)
        screenOn(true)
        assertTrue(service.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(torch())
        assertFalse(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun volumeDownLightsOnlyWhenItsSwitchIsOn() {
        addCamera("0", flash = true)
        val service = connect()
        // Volume down is not consumed with the stored defaults, and it is handled once its
        // preference is set.
        assertFalse(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))

        prefs.volumeDownEnabled = true
        assertTrue(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        idle(350)
        assertTrue(torch())
    }

    /**
     * With longPressMs at 1000, a release at 999 ms cancels the pending switch; the extra 1000 ms
     * idle shows nothing fires late.
     */
    @Test
    fun holdShorterThanStoredLongPressLightsNothing() {
        addCamera("0", flash = true)
        prefs.longPressMs = 1000
        val service = connect()
        service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        idle(999)
        service.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)
        idle(1000)
        assertFalse(torch())
    }

    /**
     * A torch that was already lit before the hold is left on after the release.
     */
    @Test
    fun torchOnBeforeTheHoldStaysOn() {
        addCamera("0", flash = true)
        val service = connect()
        cameraManager.setTorchMode("0", true)
        service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        idle(350)
        service.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(torch())
    }

    /**
     * Covers each pass-through case in turn: an unconnected service, a non-volume key, the screen
     * on, and the feature off. The final idle shows none of them started a hold.
     */
    @Test
    fun eventsPassThroughUnlessScreenOffFeatureOnAndKeyEnabled() {
        addCamera("0", flash = true)
        val unconnected = Robolectric.buildService(FlashAccessibilityService::class.java).create().get()
        assertFalse(unconnected.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))

        val service = connect()
        assertFalse(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        screenOn(true)
        assertFalse(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        screenOn(false)
        prefs.featureEnabled = false
        assertFalse(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        idle(1000)
        assertFalse(torch())
    }

    /**
     * The repeat event is consumed but starts no hold, so the torch is still off after 350 ms.
     */
    @Test
    fun repeatsAndASecondKeyDuringAHoldChangeNothing() {
        addCamera("0", flash = true)
        prefs.volumeDownEnabled = true
        val service = connect()
        // A key held since before the screen went off sends only repeats, which start no hold.
        assertTrue(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, repeat = 1))
        idle(350)
        assertFalse(torch())

        // The second key's down neither restarts the timing nor owns the hold: the torch lights at
        // 200 + 150 = 350 ms from the first down, stays lit when the second key is released, and
        // goes off only when the first key is released.
        service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        idle(200)
        assertTrue(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        idle(150)
        assertTrue(torch())
        assertTrue(service.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(torch())
        service.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)
        assertFalse(torch())
    }

    /**
     * With both keys stored off (volume down defaults off), a key event sets volumeUpEnabled back
     * to true and is consumed.
     */
    @Test
    fun bothKeysStoredOffTurnVolumeUpBackOn() {
        addCamera("0", flash = true)
        val service = connect()
        prefs.volumeUpEnabled = false
        assertTrue(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(prefs.volumeUpEnabled)
    }

    /**
     * Camera "0" has no flash, so the controller picks "1", the first flash camera, and leaves "2"
     * alone. torchIsOn follows the torch callback when the torch is switched off from outside.
     */
    @Test
    fun torchUsesTheFirstFlashCameraAndFollowsItsCallback() {
        addCamera("0", flash = false)
        addCamera("1", flash = true)
        addCamera("2", flash = true)
        val controller = TorchController(context)
        assertTrue(controller.torchAvailable)
        controller.setTorchMode(true)
        assertTrue(torch("1"))
        assertFalse(torch("2"))
        assertTrue(controller.torchIsOn)
        cameraManager.setTorchMode("1", false)
        assertFalse(controller.torchIsOn)
    }

    /**
     * Without a flash camera the down is still consumed, but nothing lights.
     */
    @Test
    fun withoutAFlashCameraNothingSwitches() {
        addCamera("0", flash = false)
        val service = connect()
        assertTrue(service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        idle(350)
        assertFalse(torch())
        assertFalse(TorchController(context).torchAvailable)
    }

    /**
     * onDestroy during a lit hold switches the torch off. Afterwards the private controller no
     * longer sees outside torch changes, which shows its callback was removed.
     */
    @Test
    fun destroyDuringAHoldSwitchesItsTorchOffAndUnregisters() {
        addCamera("0", flash = true)
        val service = connect()
        service.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        idle(350)
        service.onDestroy()
        assertFalse(torch())

        val controller: TorchController = ReflectionHelpers.getField(service, "torchController")
        cameraManager.setTorchMode("0", true)
        assertFalse(controller.torchIsOn)
    }

    /**
     * single() fails unless exactly one service answers the accessibility intent, and that service
     * must require the bind permission.
     */
    @Test
    fun manifestDeclaresAKeyFilteringAccessibilityService() {
        val resolved = context.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA
        ).single()
        assertEquals(FlashAccessibilityService::class.java.name, resolved.serviceInfo.name)
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, resolved.serviceInfo.permission)

        // The ResolveInfo constructor is called reflectively to parse the service's metadata the
        // way the system does.
        val info = ReflectionHelpers.callConstructor(
            AccessibilityServiceInfo::class.java,
            ClassParameter.from(ResolveInfo::class.java, resolved),
            ClassParameter.from(Context::class.java, context)
        )
        assertTrue(info.flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS != 0)
        assertTrue(info.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS != 0)
        assertEquals(context.getString(R.string.accessibility_service_description), info.loadDescription(context.packageManager))
    }
}
