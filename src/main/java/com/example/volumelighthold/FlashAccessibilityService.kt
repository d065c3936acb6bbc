package com.example.volumelighthold

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class FlashAccessibilityService : AccessibilityService() {

    private lateinit var prefs: Prefs
    private lateinit var torchController: TorchController
    private lateinit var powerManager: PowerManager

    private val handler = Handler(Looper.getMainLooper())

    private var isPressingTargetKey = false
    private var longPressActivated = false
    private var appOwnsTorchSession = false
    private var activeKeyCode: Int? = null

    private val longPressRunnable = Runnable {
        // Skips the run if the key was released before the delay ran out.
        if (!isPressingTargetKey) return@Runnable

        longPressActivated = true

        if (!torchController.torchIsOn && torchController.torchAvailable) {
            torchController.setTorchMode(true)
            // Marks the torch as switched on by this press, so release or teardown switches off
            // only a torch the service turned on.
            appOwnsTorchSession = true
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        prefs = Prefs(this)
        torchController = TorchController(this)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Not used.
    }

    override fun onInterrupt() {
        // Not used.
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Key events can arrive before onServiceConnected sets these fields, so they pass through
        // untouched until then.
        if (!this::prefs.isInitialized || !this::torchController.isInitialized || !this::powerManager.isInitialized) {
            return super.onKeyEvent(event)
        }

        if (!prefs.featureEnabled) {
            return super.onKeyEvent(event)
        }

        // This runs before the allowed check, so with both keys disabled, VOL UP is re-enabled and
        // saved before this event is judged.
        normalizePrefsIfNeeded()

        val allowed = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> prefs.volumeUpEnabled
            KeyEvent.KEYCODE_VOLUME_DOWN -> prefs.volumeDownEnabled
            else -> false
        }

        if (!allowed) {
            return super.onKeyEvent(event)
        }

        /**
         * Important:
         * Do not intercept while the screen is interactive, except the key of a hold
         * that began with the screen off, so its release still ends the hold.
         * This keeps normal Android volume controls working normally.
         */
        if (powerManager.isInteractive && event.keyCode != activeKeyCode) {
            return super.onKeyEvent(event)
        }

        /**
         * Important:
         * Once we intercept an allowed volume key while the screen is off, we own
         * the complete DOWN/UP cycle. This prevents the final UP event from
         * adjusting system volume.
         */
        return handleVolumeKeyEvent(event)
    }

    private fun normalizePrefsIfNeeded() {
        /**
         * If both VOL UP and VOL DOWN are disabled, enable VOL UP again so the
         * feature can still be triggered.
         */
        if (!prefs.volumeUpEnabled && !prefs.volumeDownEnabled) {
            prefs.volumeUpEnabled = true
        }
    }

    private fun handleVolumeKeyEvent(event: KeyEvent): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> handleActionDown(event)
            KeyEvent.ACTION_UP -> handleActionUp(event)
        }

        // Every action, including ones neither branch handles, is consumed here.
        return true
    }

    private fun handleActionDown(event: KeyEvent) {
        /**
         * Ignore hardware repeat events. This prevents repeated ACTION_DOWN
         * events from cancelling or restarting the timer.
         */
        if (event.repeatCount > 0) {
            return
        }

        /**
         * If another key is currently being held, ignore extra keys to keep the
         * state machine simple and predictable.
         */
        if (isPressingTargetKey) {
            // The extra key's events are still consumed; its UP is then dropped by the key code
            // check in handleActionUp.
            return
        }

        isPressingTargetKey = true
        longPressActivated = false
        appOwnsTorchSession = false
        activeKeyCode = event.keyCode

        // Clearing first leaves at most one pending timer.
        handler.removeCallbacks(longPressRunnable)
        handler.postDelayed(longPressRunnable, prefs.longPressMs)
    }

    private fun handleActionUp(event: KeyEvent) {
        /**
         * Only the ACTION_UP of the key that started the press ends it.
         */
        if (activeKeyCode != event.keyCode) {
            return
        }

        isPressingTargetKey = false
        handler.removeCallbacks(longPressRunnable)

        // The torch is switched off only if this press turned it on, so a torch that was already
        // on before the hold stays on after release.
        if (longPressActivated && appOwnsTorchSession) {
            torchController.setTorchMode(false)
            appOwnsTorchSession = false
        }

        longPressActivated = false
        activeKeyCode = null
    }

    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacks(longPressRunnable)

        // Runs before unregister so an owned torch is switched off while the controller is still
        // usable.
        if (this::torchController.isInitialized && appOwnsTorchSession) {
            torchController.setTorchMode(false)
            appOwnsTorchSession = false
        }

        isPressingTargetKey = false
        longPressActivated = false
        activeKeyCode = null

        if (this::torchController.isInitialized) {
            torchController.unregister()
        }
    }
}
