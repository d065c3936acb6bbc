/*
 * Controls the torch of the first camera that reports a flash unit, chosen once during
 * construction. The init block picks that camera and registers a torch callback on the main
 * looper. The callback keeps torchIsOn and torchAvailable in step with system changes, so
 * setTorchMode only sends a request and the state updates later. unregister removes the callback,
 * and nothing re-registers it afterwards.
 */
package com.example.volumelighthold

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

class TorchController(context: Context) {
    private val cameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraId: String? = null
    var torchIsOn: Boolean = false
        private set
    var torchAvailable: Boolean = false
        private set
    private var isCallbackRegistered = false

    /**
     * Only events for the chosen camera are applied. A mode change also marks the torch available
     * again after an earlier unavailable event.
     */
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            if (this@TorchController.cameraId == cameraId) {
                torchIsOn = enabled
                torchAvailable = true
            }
        }
        override fun onTorchModeUnavailable(cameraId: String) {
            if (this@TorchController.cameraId == cameraId) {
                torchAvailable = false
                torchIsOn = false
            }
        }
    }

    init {
        // Use the first camera that reports a flash unit
        try {
            for (id in cameraManager.cameraIdList) {
                val chars = cameraManager.getCameraCharacteristics(id)
                // The key returns a nullable Boolean, so comparing to true treats a missing value
                // as no flash.
                if (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                    cameraId = id
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The callback is registered even when no flash camera was found. It then ignores every
        // event, since cameraId stays null.
        registerCallback()
        // An exception during the scan leaves cameraId null, so the torch is reported unavailable.
        torchAvailable = cameraId != null
    }

    private fun registerCallback() {
        if (!isCallbackRegistered) {
            try {
                cameraManager.registerTorchCallback(torchCallback, Handler(Looper.getMainLooper()))
                isCallbackRegistered = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setTorchMode(enabled: Boolean) {
        // Without a flash camera this does nothing. torchIsOn is not set here; only the callback
        // updates it.
        val id = cameraId ?: return
        try {
            cameraManager.setTorchMode(id, enabled)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unregister() {
        if (isCallbackRegistered) {
            try {
                cameraManager.unregisterTorchCallback(torchCallback)
                // The flag is cleared only when the call succeeds, so a failed unregister can be
                // tried again.
                isCallbackRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
