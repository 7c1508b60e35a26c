package ua.pelvotec.app

import android.widget.TextView

import androidx.work.WorkInfo
import androidx.work.WorkManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun boot() = Host.boot()

    @Test fun startUnpacksTheFrontOnceAndShowsTheServersPage() {
        val a = Host.launch().get()
        assertEquals("Запуск…", a.findViewById<TextView>(R.id.splashText).text.toString())
        assertTrue(Host.shown(a, R.id.splash) && !Host.shown(a, R.id.web))
        val url = Host.waitStart(a)!!
        val info = a.packageManager.getPackageInfo(a.packageName, 0)
        val base = File(a.filesDir, "pelvotec-web")
        val dir = File(base, "${info.versionName}-${info.lastUpdateTime}")
        assertTrue(File(dir, ".ok").exists())
        assertTrue(url.startsWith("http://127.0.0.1:"))
        assertEquals(File(dir, "web/index.html").readText(), URL(url).readText())
        Host.loaded(a)
        assertTrue(!Host.shown(a, R.id.splash) && Host.shown(a, R.id.web))

        File(dir, "web/kept").writeText("")
        Host.waitStart(Host.launch().get())
        assertTrue(File(dir, "web/kept").exists())
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName).versionName = "2.0"
        Host.waitStart(Host.launch().get())
        assertEquals(listOf("2.0-${info.lastUpdateTime}"), base.list()!!.toList())
    }

    @Test fun failedStartShowsTheError() {
        val a = RuntimeEnvironment.getApplication()
        // A path that can't be written: the unpack fails.
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName).versionName = "\u0000"
        val b = Host.launch().get()
        Host.waitStart(b)
        assertEquals("Не вдалося запустити Pelvotec\n\nInvalid file path",
            b.findViewById<TextView>(R.id.splashText).text.toString())
    }

    @Test fun syncIsScheduledOnceAndRunsTheServersSync() {
        val a = Host.launch().get()
        Host.launch()
        val work = WorkManager.getInstance(a).getWorkInfosForUniqueWork("pelvotec-sync")
        repeat(500) {
            if (File(a.filesDir, "last-sync").exists() && work.get()[0].state == WorkInfo.State.ENQUEUED) {
                assertEquals(1, work.get().size)
                // A retry would count an attempt.
                assertEquals(0, work.get()[0].runAttemptCount)
                return
            }
            Thread.sleep(20)
        }
        fail("no sync ran " + work.get() + File(a.filesDir, "last-sync").exists())
    }
}
