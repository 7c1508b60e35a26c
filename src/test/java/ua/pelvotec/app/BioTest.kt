package ua.pelvotec.app

import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager
import android.widget.TextView

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

import java.security.KeyStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BioTest {
    private fun canAuthenticate(yes: Boolean) = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).run {
        setCanAuthenticate(yes)
        setAuthenticatorType(BIOMETRIC_STRONG)
    }

    @Before fun boot() {
        Host.boot()
        canAuthenticate(true)
    }

    private fun prompt(ok: Boolean) {
        Host.idle()
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Забагато спроб")
        Host.idle()
    }

    private fun enabled(): MainActivity {
        val a = Host.loaded()
        Host.bridge(a).bioEnable("secret")
        prompt(true)
        assertTrue(Host.web(a).lastEvaluatedJavascript.contains("{\"ok\":true,\"error\":\"\"}"))
        return a
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun enableThenLockedLaunchUnlocksAndHandsPasswordOnce() {
        val state = JSONObject(Host.bridge(enabled()).bioState())
        assertTrue(state.getBoolean("enabled") && state.getBoolean("password"))
        val a = Host.loaded()
        assertTrue(Host.shown(a, R.id.bioLock) && !Host.shown(a, R.id.web))
        assertEquals("Pelvotec заблокована", text(a, R.id.bioText))
        assertEquals("Розблокувати", text(a, R.id.bioBtn))
        prompt(true)
        assertTrue(!Host.shown(a, R.id.bioLock) && Host.shown(a, R.id.web))
        assertTrue(Host.web(a).lastEvaluatedJavascript.contains("pelvotecBioDone(true)"))
        assertEquals("secret", Host.bridge(a).bioPassword())
        assertEquals("", Host.bridge(a).bioPassword())
    }

    @Test fun passwordOlderThanTwoMinutesIsNotGiven() {
        enabled()
        val a = Host.loaded()
        prompt(true)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121))
        assertEquals("", Host.bridge(a).bioPassword())
    }

    @Test fun failedPromptKeepsLockWithErrorAndLostKeySwitchesSignInOff() {
        enabled()
        var a = Host.loaded()
        prompt(false)
        assertTrue(Host.shown(a, R.id.bioLock))
        assertEquals("Забагато спроб", text(a, R.id.bioText))
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("pelvotec-bio")
        a = Host.loaded()
        assertTrue(!Host.shown(a, R.id.bioLock) && Host.shown(a, R.id.web))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("На телефоні змінили відбитки"))
        assertEquals(false, JSONObject(Host.bridge(a).bioState()).getBoolean("enabled"))
    }

    @Test fun locksAgainOnlyAfterMoreThanAMinuteAway() {
        enabled()
        val c = Host.launch()
        prompt(true)
        c.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        c.restart().resume()
        assertTrue(!Host.shown(c.get(), R.id.bioLock))
        c.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        c.restart().resume()
        assertTrue(Host.shown(c.get(), R.id.bioLock))
    }

    @Test fun nothingSetUpIsNotAvailable() {
        canAuthenticate(false)
        val a = Host.loaded()
        assertEquals(false, JSONObject(Host.bridge(a).bioState()).getBoolean("available"))
        Host.bridge(a).bioEnable("secret")
        Host.idle()
        assertTrue(Host.web(a).lastEvaluatedJavascript.contains(
            "\"ok\":false,\"error\":\"На телефоні не налаштовано відбиток чи блокування екрана\""))
    }

    @Test fun lockSpeaksTheChosenLanguage() {
        val a = enabled()
        Host.bridge(a).setLang("ru")
        assertEquals("Pelvotec заблокирована", text(Host.launch().get(), R.id.bioText))
        Host.bridge(a).setLang("de")
        assertEquals("Розблокувати", text(Host.launch().get(), R.id.bioBtn))
    }
}
