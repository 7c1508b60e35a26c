package ua.pelvotec.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private lateinit var a: MainActivity
    private val view get() = a.findViewById<WebView>(R.id.web)

    @Before fun boot() {
        Host.boot()
        a = Host.loaded()
        shadowOf(a).clearNextStartedActivities() // the launch's notification request
    }

    private fun link(url: String, main: Boolean = true) = Host.web(a).webViewClient.shouldOverrideUrlLoading(
        view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /** The chooser's inner intent, if one was started. */
    private fun opened() = shadowOf(a).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)

    @Test fun linksStayBlockOrOpenOutside() {
        assertFalse(link(Host.web(a).lastLoadedUrl + "page"))
        assertTrue(link("https://example.org/frame", main = false))
        assertTrue(link("http://127.0.0.1:1/") && link("http://localhost:8080/"))
        assertNull(opened())
        assertTrue(link("https://example.org/"))
        assertEquals(Uri.parse("https://example.org/"), opened()!!.data)
    }

    private fun choose(vararg accept: String, reply: (Array<Uri>?) -> Unit) = Host.web(a).webChromeClient
        .onShowFileChooser(view, ValueCallback(reply), object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })

    @Test fun fileUploadAnswersEachRequestOnce() {
        val got = mutableListOf<List<Uri>?>()
        choose(".pdf", "image/*") { got += it?.toList() }
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        val two = Intent().apply {
            clipData = ClipData.newRawUri(null, Uri.parse("content://x/1")).apply { addItem(ClipData.Item(Uri.parse("content://x/2"))) }
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, two)
        choose { got += it?.toList() }
        assertEquals("*/*", shadowOf(a).nextStartedActivityForResult.intent.type)
        choose(".pdf") { got += it?.toList() }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(Uri.parse("content://x/1"), Uri.parse("content://x/2")), null, emptyList()), got)
    }

    @Test fun backGoesThroughHistoryThenCloses() {
        Host.web(a).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, Host.web(a).goBackInvocations)
        Host.web(a).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun qrScanWithoutPlayServicesAnswersEmpty() {
        Host.bridge(a).scanQr()
        repeat(200) { if (ShadowToast.shownToastCount() == 0) { Host.idle(); Thread.sleep(20) } }
        assertEquals("window.pelvotecQrResult && window.pelvotecQrResult(\"\")", Host.web(a).lastEvaluatedJavascript)
        a.sendQr("say \"hi\"")
        assertEquals("window.pelvotecQrResult && window.pelvotecQrResult(\"say \\\"hi\\\"\")", Host.web(a).lastEvaluatedJavascript)
    }

    private fun open(kind: String, target: String) = MainActivity.openExternal(kind, target).also { Host.idle() }

    @Test fun openExternalForTheServer() {
        File(a.filesDir, "card.pdf").writeText("%PDF")
        open("file", File(a.filesDir, "card.pdf").path)
        val file = opened()!!
        assertTrue(file.data.toString().startsWith("content://ua.pelvotec.app.files/"))
        assertEquals("application/pdf", file.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, file.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        open("file", "/etc/hosts")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/etc/hosts"))
        open("url", "https://example.org/")
        assertEquals(Intent.ACTION_VIEW, opened()!!.action)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        open("url", "https://example.org/")
        assertEquals("Немає застосунку, що може це відкрити", ShadowToast.getTextOfLatestToast())
        a.finish()
        open("url", "https://example.org/")
        assertNull(opened())
    }

    @Test fun bridgeAnswersOnlyTheOwnServer() {
        Host.web(a).webViewClient.onPageStarted(view, "https://example.org/", null)
        val b = Host.bridge(a)
        assertFalse(b.isAndroid())
        assertEquals("{}", b.bioState())
        assertEquals("", b.bioPassword())
        b.setLang("ru"); b.scanQr(); b.bioUnlock(); b.notifyAsk()
        Host.idle()
        assertNull(a.getSharedPreferences("pelvotec-ui", 0).getString("lang", null))
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
