package ua.pelvotec.app

import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun boot() = Host.boot()

    @Test fun launchShowsSplashWithStartingText() {
        val a = Host.launch().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.splash).visibility)
        assertEquals("Запуск…", a.findViewById<TextView>(R.id.splashText).text.toString())
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.web).visibility)
    }
}
