package ua.pelvotec.app

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

/** Бекграунд-синхронізація: sync модуля сервера; збій — повтор пізніше. */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result = try {
        if (!Python.isStarted()) Python.start(AndroidPlatform(applicationContext))
        Python.getInstance().getModule("pelvotec_android").callAttr(
            "sync", applicationContext.filesDir.absolutePath, MainActivity.deviceId(applicationContext))
        Result.success()
    } catch (e: Throwable) {
        Result.retry()
    }
}
