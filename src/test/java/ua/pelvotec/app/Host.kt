package ua.pelvotec.app

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl

import com.google.mlkit.common.internal.MlKitInitProvider

import keystore.AndroidKeyStoreProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.security.Security

/**
 * The host's part, as a phone does it, for the tests and the start: the phone's Android Keystore,
 * a new process (no WorkManager left from an earlier app) whose manifest providers are created,
 * then the launch of MainActivity.
 */
object Host {
    private var mlKit = false

    fun boot() {
        // The app's own process, named after the package as a phone names it.
        RuntimeEnvironment.getApplication().applicationInfo.processName = "ua.pelvotec.app"
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // Nothing is left from an earlier process's WorkManager, start-up and FileProvider.
        for ((c, f, v) in listOf(Triple(WorkManagerImpl::class.java, "sDefaultInstance", null),
                Triple(WorkManagerImpl::class.java, "sDelegatedInstance", null),
                Triple(AppInitializer::class.java, "sInstance", null),
                Triple(FileProvider::class.java, "sCache", HashMap<String, Any>()))) {
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
        }
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        Robolectric.buildContentProvider(FileProvider::class.java).create()
        // ML Kit keeps its context for the JVM's life: it is started once.
        if (!mlKit) Robolectric.buildContentProvider(MlKitInitProvider::class.java).create()
        mlKit = true
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun shown(a: MainActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    fun web(a: MainActivity) = shadowOf(a.findViewById<WebView>(R.id.web))

    /** Runs the main looper until the server's URL is loaded or the start has failed. */
    fun waitStart(a: MainActivity): String? {
        val splash = a.findViewById<TextView>(R.id.splashText)
        repeat(1000) {
            idle()
            web(a).lastLoadedUrl?.let { return it }
            if (splash.text != a.getString(R.string.starting)) return null
            Thread.sleep(20)
        }
        return null
    }

    /** The WebView has loaded the server's page, as a phone's WebView does. */
    fun loaded(a: MainActivity = launch().get()): MainActivity {
        val url = waitStart(a) ?: return a
        val view = a.findViewById<WebView>(R.id.web)
        web(a).webViewClient.run { onPageStarted(view, url, null); onPageFinished(view, url) }
        idle()
        return a
    }

    fun bridge(a: MainActivity) = web(a).getJavascriptInterface("PelvotecAndroid") as MainActivity.Bridge
}
