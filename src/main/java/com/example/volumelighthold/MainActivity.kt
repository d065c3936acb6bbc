/*
 * Serves as the app's settings and status screen: three switches persist to Prefs, buttons open
 * system settings or copy and share a download link, and a status text is rebuilt from the stored
 * flags, the accessibility setting and the torch controller. onCreate repairs the stored volume
 * flags, wires listeners, then loads the switch states with callbacks muted so loading writes
 * nothing back. The volume listeners keep the rule that at least one volume key stays enabled. A
 * self-reposting main-thread runnable refreshes the status every second until onDestroy clears the
 * handler.
 */
package com.example.volumelighthold

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var torchController: TorchController

    private lateinit var btnOpenAppSettings: Button
    private lateinit var btnOpenAccessibility: Button
    private lateinit var btnCopyLink: Button
    private lateinit var btnShareLink: Button

    private lateinit var switchFeature: SwitchMaterial
    private lateinit var switchVolumeUp: SwitchMaterial
    private lateinit var switchVolumeDown: SwitchMaterial

    private lateinit var textStatus: TextView
    private lateinit var textNotice: TextView

    /**
     * Bound to the main looper so the posted runnable can touch views; startStatusUpdate posts to
     * it and onDestroy clears everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val downloadUrl = "https://apps.example/appdl/quick_light.apk"

    // Set while switches are updated from code so their listeners ignore the change
    private var suppressSwitchCallbacks = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = Prefs(this)
        torchController = TorchController(this)

        // Runs before bindSwitchStates so the switches load the repaired values rather than a
        // state with both keys off.
        normalizePrefsIfNeeded()

        bindViews()
        bindEvents()
        // bindEvents runs first, so every isChecked assignment here would reach a listener;
        // bindSwitchStates mutes them so loading does not write the same values back or trigger
        // the both-off repair.
        bindSwitchStates()
        startStatusUpdate()
    }

    private fun bindViews() {
        btnOpenAppSettings = findViewById(R.id.btnOpenAppSettings)
        btnOpenAccessibility = findViewById(R.id.btnOpenAccessibility)
        btnCopyLink = findViewById(R.id.btnCopyLink)
        btnShareLink = findViewById(R.id.btnShareLink)
        switchFeature = findViewById(R.id.switchFeature)
        switchVolumeUp = findViewById(R.id.switchVolumeUp)
        switchVolumeDown = findViewById(R.id.switchVolumeDown)
        textStatus = findViewById(R.id.textStatus)
        textNotice = findViewById(R.id.textNotice)
    }

    private fun normalizePrefsIfNeeded() {
        // If both flags read false, volume up is switched on, matching the getter defaults of up
        // on and down off.
        if (!prefs.volumeUpEnabled && !prefs.volumeDownEnabled) {
            prefs.volumeUpEnabled = true
        }
    }

    private fun bindEvents() {
        btnOpenAppSettings.setOnClickListener {
            openAppSettings()
        }

        btnOpenAccessibility.setOnClickListener {
            openAccessibilitySettings()
        }

        btnCopyLink.setOnClickListener {
            copyDownloadLink()
        }

        btnShareLink.setOnClickListener {
            shareDownloadLink()
        }

        switchFeature.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitchCallbacks) return@setOnCheckedChangeListener
            // Only the stored flag changes here; the volume switches are not affected.
            prefs.featureEnabled = isChecked
            updateStatusText()
        }

        switchVolumeUp.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitchCallbacks) return@setOnCheckedChangeListener

            prefs.volumeUpEnabled = isChecked
            // The user's choice is saved first, then checked: with up on and down off, turning up
            // off stores up false, the check sees both false, stores down true and shows a toast,
            // and the refresh below checks the down switch to match.
            ensureAtLeastOneVolumeKeyEnabled(changedByVolumeUp = true)
            refreshVolumeSwitches()
            updateStatusText()
        }

        switchVolumeDown.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitchCallbacks) return@setOnCheckedChangeListener

            prefs.volumeDownEnabled = isChecked
            ensureAtLeastOneVolumeKeyEnabled(changedByVolumeUp = false)
            refreshVolumeSwitches()
            updateStatusText()
        }
    }

    private fun bindSwitchStates() {
        suppressSwitchCallbacks = true

        switchFeature.isChecked = prefs.featureEnabled
        switchVolumeUp.isChecked = prefs.volumeUpEnabled
        switchVolumeDown.isChecked = prefs.volumeDownEnabled

        suppressSwitchCallbacks = false

        textNotice.text = "※このアプリは画面オフ時のみ動作します。\n※機種によっては仕様により、画面オフ時に反応しない場合があります。"
    }

    /**
     * Both switches are reloaded because the check may have changed the other key's stored flag
     * without its switch being touched.
     */
    private fun refreshVolumeSwitches() {
        suppressSwitchCallbacks = true
        switchVolumeUp.isChecked = prefs.volumeUpEnabled
        switchVolumeDown.isChecked = prefs.volumeDownEnabled
        suppressSwitchCallbacks = false
    }

    private fun ensureAtLeastOneVolumeKeyEnabled(changedByVolumeUp: Boolean) {
        // Nothing to do while either key is on, so this only acts on the change that turned off
        // the last enabled key.
        if (prefs.volumeUpEnabled || prefs.volumeDownEnabled) return

        // The key opposite to the one just switched off is turned on, so the user's own change
        // still stands.
        if (changedByVolumeUp) {
            prefs.volumeDownEnabled = true
            Toast.makeText(
                this,
                "両方OFFにはできないため「音量ダウンボタンで点灯」をONにしました",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            prefs.volumeUpEnabled = true
            Toast.makeText(
                this,
                "両方OFFにはできないため「音量アップボタンで点灯」をONにしました",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun openAppSettings() {
        try {
            // The package: URI selects this app's details page; startActivity throws if no
            // activity can handle it, which the catch logs and reports with a toast.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "アプリ設定画面を開けませんでした", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openAccessibilitySettings() {
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "アクセシビリティ設定を開けませんでした", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyDownloadLink() {
        try {
            // The plain-text clip carries the download link under a display label; any failure is
            // logged and shown as a toast.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("即ライト！ダウンロードリンク", downloadUrl)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "ダウンロードリンクをコピーしました", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "コピーに失敗しました", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareDownloadLink() {
        try {
            val text = "即ライト！ ダウンロードはこちら\n$downloadUrl"
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "即ライト！")
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Wrapping in a chooser lets the user pick the target app each time; a failure to
            // start it is caught like the other actions.
            startActivity(Intent.createChooser(intent, "共有方法を選択"))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "共有に失敗しました", Toast.LENGTH_SHORT).show()
        }
    }

    // Refreshes the status text once a second until the activity is destroyed
    private fun startStatusUpdate() {
        // Each run schedules itself again 1000 ms later, so the single post below starts a loop
        // that lasts until the handler's callbacks are removed.
        val runnable = object : Runnable {
            override fun run() {
                updateStatusText()
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(runnable)
    }

    private fun updateStatusText() {
        // Every value is read fresh on each call, so both the once-a-second loop and the switch
        // listeners show current storage, system setting and torch state.
        val accessibilityEnabled = isAccessibilityServiceEnabled(this, FlashAccessibilityService::class.java)
        val featureEnabled = prefs.featureEnabled
        val torchIsOn = torchController.torchIsOn
        val torchAvailable = torchController.torchAvailable

        textStatus.text = """
            [現在状態]
            Accessibilityサービス: ${if (accessibilityEnabled) "有効" else "無効"}
            常駐機能: ${if (featureEnabled) "有効" else "無効"}
            音量アップで点灯: ${if (prefs.volumeUpEnabled) "ON" else "OFF"}
            音量ダウンで点灯: ${if (prefs.volumeDownEnabled) "ON" else "OFF"}
            動作条件: 画面オフ時のみ
            ライト状態: ${if (torchIsOn) "点灯中" else "消灯中"}
            ライト利用可否: ${if (torchAvailable) "利用可能" else "利用不可"}
            バージョン: 0.0.10
        """.trimIndent()
    }

    private fun isAccessibilityServiceEnabled(
        context: Context,
        service: Class<out AccessibilityService>
    ): Boolean {
        // The setting holds colon-separated component names of the form package/class; a null
        // setting or an empty string means no service counts as enabled.
        val enabledServices = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        if (enabledServices.isEmpty()) return false

        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        colonSplitter.setString(enabledServices)

        // The expected entry pairs the package name with the service's full class name, for
        // example
        // com.example.volumelighthold/com.example.volumelighthold.FlashAccessibilityService, and
        // entries are compared ignoring case.
        val expected = "${context.packageName}/${service.name}"

        while (colonSplitter.hasNext()) {
            val componentName = colonSplitter.next()
            if (componentName.equals(expected, ignoreCase = true)) {
                return true
            }
        }

        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, including the status loop, so no further
        // refresh runs after destruction; the torch controller's unregister is then called.
        handler.removeCallbacksAndMessages(null)
        torchController.unregister()
    }
}
