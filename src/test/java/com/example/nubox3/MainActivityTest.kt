/*
 * Drives MainActivity through the channel helper send and checks which activity each call starts,
 * with which intent and request code, and what each getter returns. started() pops the next
 * activity started for result, so each check consumes one start. Payment requests are read and
 * answered through the YippiePos stub. The stub decrypts them with a key it derives from the JWK
 * in their header, and it encrypts its reply under that same key.
 */
package com.example.nubox3

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import crypto.CryptoUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yippiepos.YippiePos
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own created and resumed
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Null when nothing was started since the last pop, because each call removes what it returns.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult

    @Test
    fun openAndroidSettingStartsSettingsForResult() {
        assertEquals("success", send(activity, "openAndroidSetting"))
        val started = started()
        assertEquals(Settings.ACTION_SETTINGS, started.intent.action)
        assertEquals(0, started.requestCode)
        // receiveResult matches the started intent and delivers RESULT_OK to onActivityResult with
        // request code 0. A settings round trip leaves no Finexus response behind.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        assertEquals(emptyMap<String, String>(), send(activity, "getFinexusResponse"))
    }

    @Test
    fun openDownloadDirectoryStartsTheFileManagerOnlyWhenInstalled() {
        assertEquals("success", send(activity, "openDownloadDirectory"))
        // With no file manager installed, the call still replies success but starts nothing.
        assertNull(started())
        install("com.estrongs.android.pop")
        send(activity, "openDownloadDirectory")
        val intent = started().intent
        assertEquals("com.estrongs.android.pop", intent.component!!.packageName)
        assertEquals("/storage/emulated/0/Download", intent.data.toString())
        assertEquals("resource/folder", intent.type)
    }

    @Test
    fun goToGkashPaymentStartsTheTerminalApp() {
        assertEquals("success", send(activity, "goToGkashPayment"))
        // Without the terminal installed, nothing is started even though the reply is success.
        assertNull(started())
        install("com.gkash.business.gkashunifiedterminal.prod")
        val arguments = mapOf("amount" to "9.90", "auth" to "token", "terminalId" to "TID1", "reference" to "R1")
        assertEquals("success", send(activity, "goToGkashPayment", arguments))
        val intent = started().intent
        assertEquals("com.gkash.business.gkashunifiedterminal.view.thirdparty.ThirdPartyActivity", intent.component!!.className)
        val extras = listOf("amount", "mainToken", "TerminalID", "reference", "PackageName").map { intent.getStringExtra(it) }
        assertEquals(listOf("9.90", "token", "TID1", "R1", "com.example.nubox3"), extras)
    }

    @Test
    fun gkashResultIsKeptFromTheLaunchAndNewIntentsAndReturnedOnce() {
        // Status and CartID arrive as extras of the launch intent. The first getter call returns
        // them and clears them, so the second call gives an empty map.
        val launch = Intent(Intent.ACTION_MAIN).putExtra("Status", "88 - Transferred").putExtra("CartID", "C1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val data = send(controller.get(), "getGkashPaymentData") as Map<*, *>
        assertEquals(listOf("88 - Transferred", "C1"), listOf(data["Status"], data["CartID"]))
        assertEquals(emptyMap<String, String>(), send(controller.get(), "getGkashPaymentData"))
        // newIntent delivers fresh extras to the running activity, and they are kept in the same
        // way.
        controller.newIntent(Intent().putExtra("TID", "T9"))
        assertEquals("T9", (send(controller.get(), "getGkashPaymentData") as Map<*, *>)["TID"])
    }

    @Test
    fun saleIsSentEncryptedAndItsReplyReadOnce() {
        // crcytxn is passed as the Int 458 but is read back as the string "458" from the encrypted
        // message.
        send(activity, "receiveMessageSale", mapOf("txnID" to "T1", "email" to "a@b.c", "amt" to "12.50", "crcytxn" to 458))
        val started = started()
        assertEquals("com.finexuscards.yippiepos.SALES", started.intent.action)
        assertEquals(0, started.requestCode)
        val message = JSONObject(YippiePos.read(started.intent))
        val fields = listOf("TxnTyp", "TxnID", "Email", "AmtTxn", "CrcyTxn").map { message.getString(it) }
        assertEquals(listOf("STX", "T1", "a@b.c", "12.50", "458"), fields)

        // answer builds an approved reply encrypted under the shared key, and the app exposes its
        // plaintext as decryptedMessage.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, YippiePos.answer(started.intent))
        val reply = JSONObject((send(activity, "getFinexusResponse") as Map<*, *>)["decryptedMessage"] as String)
        assertEquals(listOf("T1", "12.50"), listOf(reply.getString("TxnID"), reply.getString("AmtTxn")))
        assertEquals(emptyMap<String, String>(), send(activity, "getFinexusResponse"))
        // Cancelled results, whether they carry no data or an empty intent, must not leave a
        // response behind.
        listOf(null, Intent()).forEach { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, it) }
        assertEquals(emptyMap<String, String>(), send(activity, "getFinexusResponse"))
        // A new activity that never sent this request gets the reply; the test only requires that
        // this does not throw.
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(recreated).receiveResult(started.intent, Activity.RESULT_OK, YippiePos.answer(started.intent))
    }

    @Test
    fun voidIsSentEncryptedWithItsReferences() {
        send(activity, "receiveMessageRefund", mapOf("txnID" to "T2", "STAN" to "000123", "AuthIdResp" to "A1", "RRN" to "R", "MRN" to "M"))
        val started = started()
        assertEquals("com.finexuscards.yippiepos.VOID", started.intent.action)
        // VOID uses request code 1, while SALES uses 0.
        assertEquals(1, started.requestCode)
        val message = JSONObject(YippiePos.read(started.intent))
        val fields = listOf("TxnTyp", "TxnID", "STAN", "AuthIdResp", "RRN", "MRN").map { message.getString(it) }
        assertEquals(listOf("VOD", "T2", "000123", "A1", "R", "M"), fields)
    }

    @Test
    fun unknownCallIsNotImplemented() {
        // An unknown name makes the handler call notImplemented, and send turns that into this
        // string.
        assertEquals("not implemented", send(activity, "foo"))
    }

    @Test
    fun messageDoesNotDecryptUnderAnotherKey() {
        // Three 256-bit EC pairs: app sends, pos receives, and other stands for a stranger.
        val (app, pos, other) = List(3) { KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair() }
        // Every key is derived against pos's public key, so app and other get different keys for
        // the same receiver.
        fun key(pair: java.security.KeyPair) = CryptoUtil().deriveSecretKey(pair.private as ECPrivateKey, pos.public as ECPublicKey, "1.0")
        val jwk = ECKey.Builder(Curve.P_256, app.public as ECPublicKey).keyID("T1").build().toPublicJWK()
        val jwe = CryptoUtil().encrypt("T1", jwk, key(app), EncryptionMethod.A256GCM, "{}")
        assertThrows(JOSEException::class.java) { CryptoUtil().decrypt(key(other), jwe) }
    }
}
