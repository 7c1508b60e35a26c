package ua.pelvotec.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Обгортка. Запускає вбудований сервер PELVOTEC у потоці (Python через Chaquo),
 * відкриває його адресу у WebView. Бекграунд-синхронізація — окремий Worker.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /** Розпакувати вбудований фронт (web/) з assets у filesDir і повернути шлях. */
        fun unpackWeb(ctx: Context): File {
            // The folder name changes with every install or update. For example, version 1.2
            // updated at time T unpacks to pelvotec-web/1.2-T. Any older folders are deleted below.
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val stamp = info.versionName + "-" + info.lastUpdateTime
            val base = File(ctx.filesDir, "pelvotec-web")
            val dir = File(base, stamp)
            val marker = File(dir, ".ok")
            if (marker.exists()) return File(dir, "web")
            base.deleteRecursively()
            copyAssets(ctx, "web", File(dir, "web"))
            // The marker is written only after the whole copy, so an interrupted unpack is redone
            // on the next start instead of serving partial files.
            marker.writeText("ok")
            return File(dir, "web")
        }

        private fun copyAssets(ctx: Context, path: String, out: File) {
            // assets.list gives an empty array for a file, so an empty list is treated as a single
            // file to copy.
            val children = ctx.assets.list(path) ?: emptyArray()
            if (children.isEmpty()) {
                out.parentFile?.mkdirs()
                ctx.assets.open(path).use { input ->
                    out.outputStream().use { output -> input.copyTo(output) }
                }
            } else {
                out.mkdirs()
                for (c in children) copyAssets(ctx, "$path/$c", File(out, c))
            }
        }

        /**
         * Falls back to an empty string when the system returns no id.
         */
        fun deviceId(ctx: Context): String =
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        /** Поточна Activity — щоб відкрити зовнішній файл/посилання з Python-потоку. */
        private var current: WeakReference<MainActivity>? = null

        // Рядки діалогу біометрії: українська, російська, англійська.
        private val TEXTS = mapOf(
            "bio_title" to arrayOf("Вхід у Pelvotec", "Вход в Pelvotec", "Sign in to Pelvotec"),
            "bio_sub" to arrayOf("Прикладіть палець", "Приложите палец",
                "Touch the fingerprint sensor"),
            "bio_on_title" to arrayOf("Вхід за відбитком", "Вход по отпечатку", "Fingerprint sign-in"),
            "bio_on_sub" to arrayOf("Підтвердіть, щоб увімкнути", "Подтвердите, чтобы включить",
                "Confirm to switch it on"),
            "bio_locked" to arrayOf("Pelvotec заблокована", "Pelvotec заблокирована", "Pelvotec is locked"),
            "bio_btn" to arrayOf("Розблокувати", "Разблокировать", "Unlock"),
            "bio_none" to arrayOf(
                "На телефоні не налаштовано відбиток чи блокування екрана",
                "На телефоне не настроен отпечаток или блокировка экрана",
                "No fingerprint or screen lock is set up on this phone"),
            "bio_reset" to arrayOf(
                "На телефоні змінили відбитки — увійдіть паролем і ввімкніть "
                    + "вхід за відбитком знову",
                "На телефоне изменили отпечатки — войдите паролем и включите "
                    + "вход по отпечатку снова",
                "Fingerprints changed on the phone — sign in with the password "
                    + "and switch fingerprint sign-in on again"),
            "cancel" to arrayOf("Скасувати", "Отмена", "Cancel"),
        )

        /** Відкрити файл або посилання в окремому застосунку пристрою. */
        @JvmStatic
        fun openExternal(kind: String, target: String) {
            // With no live activity the request is dropped.
            val a = current?.get() ?: return
            a.runOnUiThread {
                try {
                    val intent = if (kind == "file") {
                        val f = File(target)
                        // Throws IllegalArgumentException for a file outside the provider's
                        // configured paths. The authority must equal packageName + ".files".
                        val uri = androidx.core.content.FileProvider.getUriForFile(
                            a, a.packageName + ".files", f)
                        // Тип — від провайдера, інакше за розширенням.
                        val mime = a.contentResolver.getType(uri) ?: mime(f.name)
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        Intent(Intent.ACTION_VIEW, Uri.parse(target))
                    }
                    a.startActivity(Intent.createChooser(intent, null))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(a, a.getString(R.string.no_app), Toast.LENGTH_LONG).show()
                } catch (e: IllegalArgumentException) {
                    // Файл поза шляхами, дозволеними FileProvider.
                    Toast.makeText(a, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        /** MIME за розширенням — для системного вікна вибору застосунку. */
        private fun mime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "mp4" -> "video/mp4"
            "ogg" -> "audio/ogg"
            "txt", "csv" -> "text/plain"
            "html" -> "text/html"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "zip" -> "application/zip"
            else -> "*/*"
        }
    }

    private lateinit var web: WebView
    /** Адреса вбудованого сервера; пишеться з потоку запуску. */
    @Volatile private var appUrl: String? = null
    /** Колбек вибору файлів для <input type="file"> (кілька файлів). */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val pickFiles =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            fileCallback?.onReceiveValue(uris.toTypedArray())
            // Cleared after the reply so each file request is answered once. A cancelled picker
            // gives an empty list, which is sent as an empty array.
            fileCallback = null
        }

    /** Результат запиту дозволу сповіщень передаємо сторінці. */
    private val askNotify =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            web.evaluateJavascript(
                "window.pelvotecNotifyResult && window.pelvotecNotifyResult(" + granted
                    + ")", null)
        }

    /** Сторінку відкрито → показати її (а не білий екран у момент запуску). */
    private var pageLoaded = false
    /** Екран заблоковано відбитком, поки читач не пройдено. */
    private var locked = false
    private lateinit var bio: Bio
    /** Пароль сеансу лишається лише у пам'яті й не живе після блокування. */
    private var pagePw: String? = null
    private var pagePwAt = 0L
    // Пароль пишуть з UI-потоку, а читає міст з іншого потоку.
    private val pwLock = Any()
    /** Остання URL сторінки — щоб міст перевіряв, хто його кличе. */
    @Volatile private var pageUrl: String? = null
    private var stoppedAt = 0L
    private var prompting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        setContentView(R.layout.activity_main)
        Notify.init(this) // канали сповіщень — до запуску сервера
        bio = Bio(this)

        web = findViewById(R.id.web)
        findViewById<Button>(R.id.bioBtn).setOnClickListener { askBio() }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.textZoom = 100
        web.addJavascriptInterface(Bridge(), "PelvotecAndroid")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Order matters. Our own server stays in the WebView. Other subframes are blocked.
                // Non-local main-frame links go to an external app. A local address on another
                // port is blocked with no action.
                if (isPelvotec(url.toString())) return false  // наша сторінка — у WebView
                if (!request.isForMainFrame) return true  // не впускати сторонній iframe
                // Інше, крім локальних адрес, — у зовнішній браузер.
                if (url.host != "127.0.0.1" && url.host != "localhost") {
                    openExternal("url", url.toString())
                }
                return true
            }
            // Updated when loading starts, not when it finishes, so bridge calls made during a
            // navigation are judged against the new address.
            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                // Нова адреса — нові права; міст перевіряє її знову.
                pageUrl = url
                super.onPageStarted(view, url, favicon)
            }
            override fun onPageFinished(view: WebView, url: String) {
                pageLoaded = true
                findViewById<android.view.View>(R.id.splash).visibility = android.view.View.GONE
                // A page that finishes loading under the lock stays hidden until unlock.
                if (!locked) web.visibility = android.view.View.VISIBLE
            }
        }

        // <input type="file"> на сторінці — через системний вибір файлів.
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                // Answer any pending chooser with null before taking the new one, so every WebView
                // callback gets exactly one reply.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // Only the first accept type that looks like a MIME type is used. Extension
                // entries such as ".pdf" are skipped. With none left, any file may be picked.
                val type = params.acceptTypes.firstOrNull { it.isNotBlank() && it.contains("/") }
                pickFiles.launch(type ?: "*/*")
                return true
            }
        }

        // Назад: історія WebView, інакше вихід.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        startPelvotec()

        // Бекграунд-синхронізація кожні 15 хв.
        scheduleSync()

        // On launch either the lock or the first notification request runs, never both.
        if (bio.enabled) lockApp() else firstNotifyAsk()
    }

    /** Коротке згортання не в рахунок; повне повернення (>60 с) — знову пальцем. */
    override fun onStop() {
        super.onStop(); stoppedAt = System.currentTimeMillis()
    }

    override fun onStart() {
        super.onStart()
        // stoppedAt is 0 when there was no onStop, for example on first launch. A stop longer than
        // 60_000 ms (60 s) drops the session password and locks again.
        if (stoppedAt > 0 && bio.enabled && !locked
            && System.currentTimeMillis() - stoppedAt > 60_000
        ) { setPagePw(null); lockApp() }
        stoppedAt = 0L
    }

    // ── блокування відбитком ────────────────────────────────────────

    /** Накрити сторінку шторкою і лишити лише розпізнавання. */
    private fun lockApp() {
        locked = true
        web.visibility = android.view.View.INVISIBLE
        findViewById<android.view.View>(R.id.bioLock).visibility = android.view.View.VISIBLE
        findViewById<TextView>(R.id.bioText).text = tr("bio_locked")
        findViewById<Button>(R.id.bioBtn).text = tr("bio_btn")
        // Запит відбитка — наступним кроком черги UI.
        web.post { askBio() }
    }

    /** Системний запит відбитка. */
    private fun askBio() {
        // A prompt can be asked for from lockApp, the unlock button and the bridge. This flag
        // keeps a second prompt from opening while one is shown.
        if (prompting) return // запит уже показано
        prompting = true
        bio.unlock(this::tr) { ok, pw ->
            prompting = false
            if (ok) {
                locked = false
                setPagePw(pw) // пароль, повернутий розблокуванням
                findViewById<android.view.View>(R.id.bioLock).visibility = android.view.View.GONE
                if (pageLoaded) web.visibility = android.view.View.VISIBLE
                web.evaluateJavascript(
                    "window.pelvotecBioDone && window.pelvotecBioDone(true)", null)
            } else {
                // Невдача: показати текст помилки. Якщо вхід за відбитком
                // вимкнувся (напр. змінились відбитки), зняти шторку.
                val tv = findViewById<TextView>(R.id.bioText)
                // On failure the second value carries the error text, not a password. When it is
                // empty, the locked text is shown instead.
                tv.text = pw.ifEmpty { tr("bio_locked") }
                // bio.enabled is read after the failed attempt. If that attempt switched
                // fingerprint sign-in off, the page is uncovered rather than left locked with no
                // way in.
                if (!bio.enabled) {
                    locked = false
                    findViewById<android.view.View>(R.id.bioLock).visibility = android.view.View.GONE
                    if (pageLoaded) web.visibility = android.view.View.VISIBLE
                    Toast.makeText(this, tr("bio_reset"), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** Один раз при першому запуску — спитати дозвіл сповіщень. */
    private fun firstNotifyAsk() {
        val prefs = getSharedPreferences("pelvotec-ui", MODE_PRIVATE)
        // Below Android 13 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Notify.allowed(this)
            || prefs.getBoolean("notify_asked", false)
        ) return
        // The flag is saved before the request, so the request is made at most once even if the
        // dialog is dismissed.
        prefs.edit().putBoolean("notify_asked", true).apply()
        askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // ── довіра до джерела команд ────────────────────────────────────

    /** Поточна URL — адреса нашого сервера (не файл, не чужа). */
    private fun isPelvotec(url: String?): Boolean {
        val app = appUrl ?: return false
        if (url.isNullOrEmpty()) return false
        val a = Uri.parse(app)
        val u = Uri.parse(url)
        return u.scheme == "http" && u.host == "127.0.0.1"
            && a.port > 0 && u.port == a.port
    }

    /** Мосту довіряємо лише зі сторінки нашого сервера; інша URL
     *  отримує пусту відповідь. */
    private fun bridgeOk(): Boolean = isPelvotec(pageUrl)

    /** Пароль сеансу — лише в пам'ять, з позначкою часу. */
    fun setPagePw(pw: String?) {
        synchronized(pwLock) {
            // An empty password is stored as null. The timestamp is refreshed on every call,
            // including clears.
            pagePw = pw?.ifEmpty { null }
            pagePwAt = System.currentTimeMillis()
        }
    }

    /** Забрати пароль одним споживанням, лише свіжий (не старший за 2 хв):
     *  прочитаний він більше ніде не лежить. */
    private fun takePagePw(): String = synchronized(pwLock) {
        val p = pagePw ?: return ""
        pagePw = null
        // The password is consumed even when it is older than 120_000 ms (2 min), so a stale value
        // cannot be read later.
        if (System.currentTimeMillis() - pagePwAt > 120_000) "" else p
    }

    // ── переклад діалогу біометрії ──────────────────────────────────

    private fun lang(): String =
        getSharedPreferences("pelvotec-ui", MODE_PRIVATE).getString("lang", "uk") ?: "uk"

    fun tr(key: String): String {
        // An unknown key is returned as is. Any language other than ru or en falls back to
        // Ukrainian.
        val row = TEXTS[key] ?: return key
        return when (lang()) {
            "ru" -> row[1]
            "en" -> row[2]
            else -> row[0]
        }
    }

    private fun startPelvotec() {
        Thread {
            try {
                val webDir = unpackWeb(this)
                // Python is started once per process. A recreated activity reuses the running
                // instance.
                if (!Python.isStarted()) Python.start(AndroidPlatform(applicationContext))
                val py = Python.getInstance().getModule("pelvotec_android")
                val url = py.callAttr("start", filesDir.absolutePath, deviceId(this), webDir.absolutePath).toString()
                appUrl = url
                runOnUiThread { web.loadUrl(url) }
            } catch (e: Throwable) {
                runOnUiThread {
                    findViewById<TextView>(R.id.splashText).text =
                        getString(R.string.start_failed) + "\n\n" + e.message
                }
            }
        }.start()
    }

    private fun scheduleSync() {
        // 15 minutes is the shortest period WorkManager allows. KEEP leaves an existing schedule
        // untouched on later launches.
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork("pelvotec-sync", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /**
     * Clear only if the reference is still this instance. A recreated activity runs its onCreate
     * before the old onDestroy, and must keep the reference it just set.
     */
    override fun onDestroy() { if (current?.get() === this) current = null; super.onDestroy() }

    // ── QR (ML Kit) ─────────────────────────────────────────────────

    /** Результат сканування — назад на сторінку рядком JSON. */
    fun sendQr(text: String) {
        // JSONObject.quote gives a quoted, escaped string literal, so any scanned text is passed
        // as data.
        web.evaluateJavascript(
            "window.pelvotecQrResult && window.pelvotecQrResult(" + org.json.JSONObject.quote(text) + ")", null)
    }

    /**
     * Its methods run on the WebView's bridge thread, so UI work is posted with runOnUiThread.
     * Each method first checks the calling page's address.
     */
    inner class Bridge {
        /** Скануємо через GmsBarcodeScanning. Відповідь — назад на сторінку. */
        @JavascriptInterface
        fun scanQr() {
            if (!bridgeOk()) return
            val a = this@MainActivity
            a.runOnUiThread {
                val scanner = GmsBarcodeScanning.getClient(a)
                scanner.startScan()
                    .addOnSuccessListener { barcode -> a.sendQr(barcode.rawValue ?: "") }
                    .addOnCanceledListener { a.sendQr("") }
                    .addOnFailureListener {
                        // Текст помилки сканера, інакше просто «QR».
                        Toast.makeText(a, it.message ?: "QR", Toast.LENGTH_LONG).show()
                        a.sendQr("")
                    }
            }
        }

        /** Сторінка питає: якщо true — всередині нативної оболонки. */
        @JavascriptInterface
        fun isAndroid(): Boolean = bridgeOk()

        /** Сторінка передає обрану мову — нативні діалоги йдуть за нею. */
        @JavascriptInterface
        fun setLang(l: String) {
            if (!bridgeOk()) return
            getSharedPreferences("pelvotec-ui", MODE_PRIVATE).edit()
                .putString("lang", if (l in listOf("uk", "ru", "en")) l else "uk").apply()
        }

        /** Стан блокування відбитком як JSON: kind, available, enabled, password. */
        @JavascriptInterface
        fun bioState(): String {
            // An untrusted page gets an empty object with no fields.
            if (!bridgeOk()) return "{}"
            return org.json.JSONObject()
                .put("kind", bio.kind())
                .put("available", bio.kind().isNotEmpty())
                .put("enabled", bio.enabled)
                .put("password", bio.hasPassword)
                .toString()
        }
        /** Увімкнути вхід за відбитком; пароль дає сторінка. */
        @JavascriptInterface
        fun bioEnable(password: String) {
            if (!bridgeOk()) return
            val a = this@MainActivity
            a.runOnUiThread {
                a.bio.enable(password, a::tr) { ok, err ->
                    // Після ввімкнення пароль сторінки більше не тримаємо.
                    if (ok) { setPagePw(null) }
                    a.web.evaluateJavascript(
                        "window.pelvotecBioResult && window.pelvotecBioResult("
                        + org.json.JSONObject().put("ok", ok).put("error", err) + ")", null)
                }
            }
        }
        /** Вимкнути вхід за відбитком і забути пароль сторінки. */
        @JavascriptInterface
        fun bioDisable() {
            if (!bridgeOk()) return
            bio.disable()
            setPagePw(null)
        }
        /** Пароль одним споживанням — або нічого, якщо він не свіжий. */
        @JavascriptInterface
        fun bioPassword(): String {
            if (!bridgeOk()) return ""
            return takePagePw()
        }

        /** Показати запит відбитка на прохання сторінки. */
        @JavascriptInterface
        fun bioUnlock() {
            if (!bridgeOk()) return
            runOnUiThread { askBio() }
        }

        /** Чи ввімкнено сповіщення (наш дозвіл + загальний перемикач). */
        @JavascriptInterface
        fun notifyAllowed(): Boolean =
            bridgeOk() && Notify.allowed(this@MainActivity)
                && NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()

        /** Запит дозволу (штатне вікно на Android 13+) або перехід у
         *  налаштування сповіщень застосунку. */
        @JavascriptInterface
        fun notifyAsk() {
            if (!bridgeOk()) return
            val a = this@MainActivity
            a.runOnUiThread {
                // On Android 13+ without the permission, the system dialog is shown. Otherwise the
                // app's notification settings screen opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !Notify.allowed(a)) {
                    a.askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    try {
                        a.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(a, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
