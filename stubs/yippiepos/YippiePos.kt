// Stand-in for the YippiePOS payment app, another program on the device (not rebuilt): it holds the key pair whose
// public half is yippiepos_public_key.key, reads the app's SALES or VOID request and answers it with a reply
// computed from the request and an approved status, encrypted the same way.
package yippiepos

import android.content.Intent
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.jwk.ECKey
import crypto.CryptoUtil
import org.json.JSONObject

object YippiePos {
    private val keyPair = ECKey.parse(
        """{"kty":"EC","crv":"P-256","x":"G8zT8EToXqryTy73njlLrn7csyC5jIAJJ4lpUoVpyJg",
        "y":"i7Pca4a3cRNzGEqRocCLQwM8vlBeUzu53gT3qC4IJ7Q","d":"IatQ9FdtVYcc4h8vuT67arcjquVHpJRU65UfIjB4edc"}"""
    )

    // The key shared with the sender whose public JWK stands in the request's header.
    private fun sharedKey(data: String) =
        CryptoUtil().deriveSecretKey(keyPair.toECPrivateKey(), JWEObject.parse(data).header.jwk.toECKey().toECPublicKey(), "1.0")

    /** The request's decrypted JSON. */
    fun read(request: Intent): String = request.getStringExtra("Data")!!.let { CryptoUtil().decrypt(sharedKey(it), it) }

    /** The result intent that answers the request. */
    fun answer(request: Intent): Intent {
        val data = request.getStringExtra("Data")!!
        val key = sharedKey(data)
        val message = JSONObject(CryptoUtil().decrypt(key, data))
        val reply = JSONObject().put("Status", "Approved")
        for (name in listOf("TxnTyp", "TxnID", "AmtTxn")) reply.put(name, message.getString(name))
        return Intent().putExtra("Data", CryptoUtil().encrypt(message.getString("TxnID"), keyPair.toPublicJWK(), key, EncryptionMethod.A256GCM, reply.toString()))
    }
}
