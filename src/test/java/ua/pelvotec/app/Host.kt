package ua.pelvotec.app

import android.os.Looper
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl

import com.google.mlkit.common.internal.MlKitInitProvider

import keystore.AndroidKeyStoreProvider

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.security.Security

/**
 * The host's part, as a phone does it, for the tests and the start: the phone's Android Keystore,
 * a new process (no WorkManager left from an earlier app) whose manifest providers are created,
 * then the launch of MainActivity.
 */
object Host {
    fun boot() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance")
            .apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        for (p in listOf(InitializationProvider::class.java, MlKitInitProvider::class.java, FileProvider::class.java)) {
            Robolectric.buildContentProvider(p).create()
        }
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper until the server's URL is loaded or the start has failed. */
    fun waitStart(a: MainActivity): String? {
        val web = shadowOf(a.findViewById<android.webkit.WebView>(R.id.web))
        val splash = a.findViewById<TextView>(R.id.splashText)
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (web.lastLoadedUrl != null) return web.lastLoadedUrl
            if (splash.text != a.getString(R.string.starting)) return null
            Thread.sleep(20)
        }
        return null
    }
}
