/*
 * Connects a Flutter app to external Android payment apps and a few system screens through one
 * MethodChannel. Dart names an action, and handleMethodCall either launches an intent or hands
 * back a stored result. Sale and void requests build a JSON command, load EC keys from the bundled
 * assets, derive a secret key, encrypt the command with CryptoUtil, and send it in an intent that
 * expects a result. Results come back two ways. Extras on intents that launch or relaunch this
 * activity fill one map, and encrypted "Data" extras from activity results are decrypted into
 * another. Dart reads each map through its get call, which empties it afterwards.
 */
package com.example.nubox3

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import crypto.CryptoUtil
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import javax.crypto.SecretKey

class MainActivity: FlutterActivity() {
    companion object {
        /**
         * The Dart side must open a channel with exactly this name, or none of the calls below
         * reach this activity.
         */
        private const val FINEXUS_CHANNEL = "flutter.native/helper"
    }

    /**
     * Filled by storeIntentExtras on every incoming intent and emptied by the matching get call.
     * After any intent it holds all thirteen keys, with empty strings for absent extras.
     */
    private val gkashPaymentData = HashMap<String, String>()
    /**
     * Holds at most the single "decryptedMessage" entry, which each decrypted activity result
     * overwrites.
     */
    private val finexusResponse = HashMap<String, String>()

    /**
     * The four key fields are set only in the sale and void branches and keep their values for
     * later calls; onActivityResult checks secretKey with isInitialized before using it.
     */
    lateinit var secretKey: SecretKey
    lateinit var thirdAppPrivateKey: ECPrivateKey
    lateinit var thirdAppPublicKey: ECPublicKey
    lateinit var yippiePosPublicKey: ECPublicKey

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Every channel call, whatever its method name, goes through handleMethodCall.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, FINEXUS_CHANNEL).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
        super.configureFlutterEngine(flutterEngine)
    }

    /**
     * Each branch replies exactly once. Unknown names get notImplemented, which the Flutter side
     * receives as a missing-plugin error.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method){

            "openAndroidSetting" -> {
                openAndroidSettings()
                // The success reply is sent as soon as the screen is requested, not when the user
                // comes back, so it only means the intent was started.
                result.success("success")
            }

            "openDownloadDirectory" -> {
                this.openDownloadDirectory()
                result.success("success")
            }

            "goToGkashPayment" -> {
                // Missing arguments become empty strings, so the launch still happens, just with
                // blank extras.
                val amount = call.argument<String?>("amount") ?: ""
                val auth = call.argument<String?>("auth") ?: ""
                val terminalId = call.argument<String?>("terminalId") ?: ""
                val reference = call.argument<String?>("reference") ?: ""
                this.launchGkashPayment(amount, auth, terminalId, reference)
                result.success("success")
            }

            "getGkashPaymentData" -> {
                // The reply is sent before the map is cleared, so a stored result is handed out
                // once. A second call before the next incoming intent returns an empty map.
                result.success(this.gkashPaymentData)
                this.gkashPaymentData.clear()
            }

            "receiveMessageSale" -> {
                val txnID = call.argument<String?>("txnID") ?: ""
                val txnDateTime = call.argument<String?>("txnDateTime") ?: ""
                val email = call.argument<String?>("email") ?: ""
                val pwd = call.argument<String?>("password") ?: ""
                val amt = call.argument<String?>("amt") ?: ""
                // Read as an Int, so an argument of 5 appears as "5" in CrcyTxn; when the argument
                // is missing, the elvis branch yields an empty string instead.
                val crcytxn = call.argument<Int?>("crcytxn") ?: ""

                // JSON command for Sale
                val message = ("\n                        {\n" +
                        "                            \"TxnTyp\": \"STX\",\n" +
                        "                            \"MsgVer\": \"1.0\",\n" +
                        "                            \"PmtType\": \"01\",\n" +
                        "                            \"CallerDeviceType\": \"03\",\n" +
                        "                            \"CallerDeviceVer\": \"2.0.1\",\n" +
                        "                            \"TxnID\": \"${txnID}\",\n" +
                        "                            \"LocalTxnDTTime\": \"${txnDateTime}\",\n" +
                        "                            \"Email\": \"${email}\",\n" +
                        "                            \"Pwd\": \"${pwd}\",\n" +
                        "                            \"AmtTxn\": \"${amt}\",\n" +
                        "                            \"CrcyTxn\": \"$crcytxn\",\n" +
                        "                            \"OptInEReceipt\": \"N\"\n" +
                        "                        }\n                        ").trimIndent()

                // Keys are reloaded from assets on every request. If opening an asset throws
                // IOException, the exception is only printed and execution continues with whatever
                // values the fields already hold.
                try {
                    this.thirdAppPrivateKey = CryptoUtil().readPrivateKey(assets.open("private.key"))
                    this.thirdAppPublicKey = CryptoUtil().readPublicKey(assets.open("public.key"))
                    this.yippiePosPublicKey = CryptoUtil().readPublicKey(assets.open("yippiepos_public_key.key"))
                    this.secretKey = CryptoUtil().deriveSecretKey(
                        this.thirdAppPrivateKey,
                        this.yippiePosPublicKey,
                        "1.0"
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Wraps this app's public key as a P-256 JWK whose key ID is txnID; encrypt
                // receives that public JWK, txnID, the derived key and A256GCM.
                val publicKey = ECKey.Builder(
                    Curve.P_256,
                    this.thirdAppPublicKey
                )
                    .keyID(txnID)
                    .build()

                val encryptedMessage = CryptoUtil().encrypt(
                    txnID,
                    publicKey.toPublicJWK(),
                    this.secretKey,
                    EncryptionMethod.A256GCM,
                    message
                )

                // The encrypted text travels in the "Data" extra, the same extra onActivityResult
                // later reads from the reply.
                val intent = Intent("com.finexuscards.yippiepos.SALES")
                intent.putExtra("Data", encryptedMessage)
                startActivityForResult(intent, 0)
                result.success("success")
            }

            "receiveMessageRefund" -> {
                val txnID = call.argument<String?>("txnID") ?: ""
                val txnDateTime = call.argument<String?>("txnDateTime") ?: ""
                val email = call.argument<String?>("email") ?: ""
                val pwd = call.argument<String?>("password") ?: ""
                val amt = call.argument<String?>("amt") ?: ""
                val stan = call.argument<String?>("STAN") ?: ""
                val authIdResp = call.argument<String?>("AuthIdResp") ?: ""
                val rrn = call.argument<String?>("RRN") ?: ""
                // These four values identify the earlier sale that the void command targets.
                val mrn = call.argument<String?>("MRN") ?: ""

                // JSON command for Void
                val message = ("\n                        {\n" +
                        "                            \"TxnTyp\": \"VOD\",\n" +
                        "                            \"MsgVer\": \"1.0\",\n" +
                        "                            \"PmtType\": \"01\",\n" +
                        "                            \"CallerDeviceType\": \"01\",\n" +
                        "                            \"CallerDeviceVer\": \"2.0.1\",\n" +
                        "                            \"TxnID\": \"$txnID\",\n" +
                        "                            \"LocalTxnDTTime\": \"$txnDateTime\",\n" +
                        "                            \"Email\": \"$email\",\n" +
                        "                            \"Pwd\": \"$pwd\",\n" +
                        "                            \"AmtTxn\": \"$amt\",\n" +
                        "                            \"CrcyTxn\": \"458\",\n" +
                        "                            \"STAN\": \"$stan\",\n" +
                        "                            \"AuthIdResp\": \"$authIdResp\",\n" +
                        "                            \"RRN\": \"$rrn\",\n" +
                        "                            \"MRN\": \"$mrn\"\n" +
                        "                        }\n" +
                        "                        ").trimIndent()

                // Same key loading and derivation as the sale branch, with the same behaviour when
                // an asset fails to open.
                try {
                    this.thirdAppPrivateKey = CryptoUtil().readPrivateKey(assets.open("private.key"))
                    this.thirdAppPublicKey = CryptoUtil().readPublicKey(assets.open("public.key"))
                    this.yippiePosPublicKey =
                        CryptoUtil().readPublicKey(assets.open("yippiepos_public_key.key"))
                    this.secretKey = CryptoUtil().deriveSecretKey(
                        this.thirdAppPrivateKey,
                        this.yippiePosPublicKey,
                        "1.0"
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                val publicKey = ECKey.Builder(
                    Curve.P_256,
                    this.thirdAppPublicKey
                )
                    .keyID(txnID)
                    .build()

                val encryptedMessage =
                    CryptoUtil().encrypt(txnID, publicKey.toPublicJWK(), this.secretKey, EncryptionMethod.A256GCM, message)

                val intent = Intent("com.finexuscards.yippiepos.VOID")
                intent.putExtra("Data", encryptedMessage)
                // Request code 1 separates this from the sale's 0, though onActivityResult does
                // not check the code.
                startActivityForResult(intent, 1)
                result.success("success")
            }

            "getFinexusResponse" -> {
                // Same read-once pattern as the payment map: reply first, then clear.
                result.success(this.finexusResponse)
                this.finexusResponse.clear()
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private fun launchGkashPayment(amount: String, auth: String, terminalId: String, reference: String) {
        // getLaunchIntentForPackage returns null when the package is not installed. Every step
        // then becomes a no-op through ?. and startActivity is skipped, while Dart still receives
        // success.
        val intent = packageManager.getLaunchIntentForPackage("com.gkash.business.gkashunifiedterminal.prod")
        intent?.action = Intent.ACTION_SEND
        intent?.setClassName("com.gkash.business.gkashunifiedterminal.prod", "com.gkash.business.gkashunifiedterminal.view.thirdparty.ThirdPartyActivity")
        intent?.type = "text/plain"
        intent?.putExtra("amount", amount)
        intent?.putExtra("DeviceName", "NuBox3")
        intent?.putExtra("mainToken", auth)
        intent?.putExtra("TerminalID", terminalId)
        intent?.putExtra("paymentMethod", 1)
        // These extras name this activity and package. Results that arrive here as a launching or
        // new intent are picked up by storeIntentExtras.
        intent?.putExtra("ClassName", "com.example.nubox3.MainActivity")
        intent?.putExtra("PackageName", "com.example.nubox3")
        intent?.putExtra("reference", reference)

        if (intent != null) startActivity(intent)
    }

    private fun storeDecryptedMessage(decryptedMessage: String) {
        // Only the latest decrypted response is kept; an unread earlier one is replaced.
        this.finexusResponse["decryptedMessage"] = decryptedMessage
    }

    private fun storeIntentExtras(intent: Intent) {
        // Runs for every launching intent, including a normal app start. After a plain launch the
        // map therefore holds thirteen empty strings until Dart reads it.
        this.gkashPaymentData["MID"] = intent.getStringExtra("MID") ?: ""
        this.gkashPaymentData["TID"] = intent.getStringExtra("TID") ?: ""
        this.gkashPaymentData["Status"] = intent.getStringExtra("Status") ?: ""
        this.gkashPaymentData["AuthIDResponse"] = intent.getStringExtra("AuthIDResponse") ?: ""
        this.gkashPaymentData["TransferAmount"] = intent.getStringExtra("TransferAmount") ?: ""
        this.gkashPaymentData["TransferCurrency"] = intent.getStringExtra("TransferCurrency") ?: ""
        this.gkashPaymentData["TransferDate"] = intent.getStringExtra("TransferDate") ?: ""
        this.gkashPaymentData["PORemID"] = intent.getStringExtra("PORemID") ?: ""
        this.gkashPaymentData["TraceNo"] = intent.getStringExtra("TraceNo") ?: ""
        this.gkashPaymentData["ResponseOrderNumber"] = intent.getStringExtra("ResponseOrderNumber") ?: ""
        this.gkashPaymentData["ApplicationId"] = intent.getStringExtra("ApplicationId") ?: ""
        this.gkashPaymentData["Message"] = intent.getStringExtra("Message") ?: ""
        this.gkashPaymentData["CartID"] = intent.getStringExtra("CartID") ?: ""
    }

    private fun openAndroidSettings() {
        val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
        // Uses request code 0, the same as a sale. When the user returns, onActivityResult stores
        // nothing unless the returned intent carries a "Data" string.
        startActivityForResult(intent, 0)
    }

    private fun openDownloadDirectory() {
        val packageName = "com.estrongs.android.pop"
        // Does nothing when that package is not installed, and the channel reply is still success.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The path is parsed without a scheme and paired with the "resource/folder" type on
            // the app's launch intent.
            intent.setDataAndType(Uri.parse("/storage/emulated/0/Download"), "resource/folder")
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve extras from the original intent
        this.storeIntentExtras(intent)
    }

    // Handle the new intent if this activity is launched again
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent still returns the original intent unless setIntent is called, so the new
        // intent's extras must be read from the parameter here.
        this.storeIntentExtras(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Decryption happens only after a sale or void call in this activity instance has set
        // secretKey. Neither requestCode nor resultCode is checked, so any returned intent with a
        // "Data" string is decrypted.
        if (intent?.getStringExtra("Data") != null && this::secretKey.isInitialized) {
            val encryptedResponse = intent.getStringExtra("Data").toString()
            println("encryptedResponse: $encryptedResponse")

            // Uses the same derived key that encrypted the outgoing command, and the resulting
            // string replaces any unread response.
            val jsonResponse = CryptoUtil().decrypt(this.secretKey, encryptedResponse)

            this.storeDecryptedMessage(jsonResponse)
        }
    }
}
