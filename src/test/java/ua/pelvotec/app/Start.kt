package ua.pelvotec.app

import android.widget.TextView

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess

/**
 * The start (not a test): MainActivity under Robolectric, the host here, with the app's manifest
 * and resources. Prints what the screen shows, then keeps the app and its server running for the
 * given number of seconds, so that the page can be opened on this machine.
 * mvn -q test-compile exec:exec@start -Dseconds=N
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        Host.boot()
        val a = Host.loaded()
        val url = Host.web(a).lastLoadedUrl
        if (url == null) {
            println("Screen: " + a.findViewById<TextView>(R.id.splashText).text)
        } else {
            val code = (URL(url).openConnection() as HttpURLConnection).responseCode
            println("Screen: the WebView shows $url (the server answered $code)")
        }
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            Host.idle()
            Thread.sleep(100)
        }
    }
}

fun main(args: Array<String>) {
    System.setProperty("seconds", args.getOrElse(0) { "60" })
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
