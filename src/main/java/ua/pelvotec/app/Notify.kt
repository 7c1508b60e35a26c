package ua.pelvotec.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicInteger

/** Сповіщення: канали "sync" і "notify" та показ сповіщень на прохання сервера. */
object Notify {
    /** Контекст застосунку — щоб сервер міг показати сповіщення з будь-якого потоку. */
    @Volatile private var app: Context? = null
    private val nextId = AtomicInteger(1)

    fun init(ctx: Context) {
        app = ctx.applicationContext
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            "sync", ctx.getString(R.string.sync_channel), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(
            "notify", ctx.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = ctx.getString(R.string.notify_channel_hint) })
    }

    /** Дозвіл на сповіщення (до Android 13 його не питають). */
    fun allowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Показати сповіщення в каналі "sync" чи "notify"; дотик відкриває застосунок. */
    @JvmStatic
    fun show(channel: String, title: String, text: String) {
        val ctx = app ?: return
        if (!allowed(ctx)) return
        val tap = PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(ctx).notify(nextId.getAndIncrement(), n)
    }
}
