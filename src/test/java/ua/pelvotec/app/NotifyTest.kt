package ua.pelvotec.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings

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

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun boot() = Host.boot()

    @Test fun channelsAndTheOneTimeRequestWithItsAnswerToThePage() {
        val a = Host.launch().get()
        assertEquals("Синхронізація", nm.getNotificationChannel("sync").name)
        assertEquals("Сповіщення", nm.getNotificationChannel("notify").name)
        assertEquals("Нагадування та повідомлення Pelvotec", nm.getNotificationChannel("notify").description)
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), req.requestedPermissions.toList())
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals("window.pelvotecNotifyResult && window.pelvotecNotifyResult(true)",
            Host.web(a).lastEvaluatedJavascript)
        assertNull(shadowOf(Host.launch().get()).lastRequestedPermission)
    }

    @Test fun bridgeAndShowFollowThePermission() {
        Host.launch()
        val a = Host.loaded()
        Notify.show("notify", "Прийом", "О 10:00")
        assertEquals(0, shadowOf(nm).size())
        assertFalse(Host.bridge(a).notifyAllowed())
        Host.bridge(a).notifyAsk()
        assertEquals(POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(Host.bridge(a).notifyAllowed())
        Host.bridge(a).notifyAsk()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        Notify.show("notify", "Прийом", "О 10:00")
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("notify", n.channelId)
        assertEquals(R.drawable.ic_notify, n.smallIcon.resId)
        assertEquals("Прийом", n.extras.getString("android.title"))
        assertEquals("О 10:00", n.extras.getString("android.text"))
    }
}
