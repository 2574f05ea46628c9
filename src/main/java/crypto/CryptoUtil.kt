/*
 * Reads EC keys from PEM streams, derives a shared AES key by ECDH, and seals or opens strings as
 * compact direct-key JWEs. Each side loads its own private key and the peer's public key, calls
 * deriveSecretKey with the same version string, and then one side encrypts while the other
 * decrypts with that key.
 */
package crypto

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.jwk.JWK
import java.io.InputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class CryptoUtil {
    // The DER bytes of a PEM file: its base64 lines between the BEGIN and END lines.
    private fun readPem(stream: InputStream): ByteArray {
        // Any line that starts with five dashes is dropped, so the header and footer may carry any
        // label, and the remaining lines are joined before decoding.
        val base64 = stream.bufferedReader().use { it.readLines() }.filterNot { it.startsWith("-----") }.joinToString("")
        // The MIME decoder skips characters outside the base64 alphabet, such as stray carriage
        // returns.
        return Base64.getMimeDecoder().decode(base64)
    }

    /**
     * The body must be PKCS#8 ("BEGIN PRIVATE KEY"); a SEC1 "BEGIN EC PRIVATE KEY" body makes
     * generatePrivate throw InvalidKeySpecException.
     */
    fun readPrivateKey(stream: InputStream): ECPrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(readPem(stream))) as ECPrivateKey

    /**
     * The body must be an X.509 SubjectPublicKeyInfo, as in a "BEGIN PUBLIC KEY" file.
     */
    fun readPublicKey(stream: InputStream): ECPublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(readPem(stream))) as ECPublicKey

    // ECDH between one side's private key and the other's public key, then SHA-256 of the shared secret and the
    // version gives the AES-256 key: both sides derive the same one.
    fun deriveSecretKey(privateKey: ECPrivateKey, publicKey: ECPublicKey, version: String): SecretKey {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        // true marks this as the last phase, because two-party ECDH needs only the one peer key.
        agreement.doPhase(publicKey, true)
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(agreement.generateSecret())
        // The version is hashed after the secret, so "1.0" and "1.1" give unrelated keys, and both
        // sides must pass the same string.
        return SecretKeySpec(digest.digest(version.toByteArray()), "AES")
    }

    // A compact JWE under the shared key; the header carries the key id and the sender's public JWK, so that
    // the receiver knows whose key to derive with.
    fun encrypt(keyId: String, jwk: JWK, key: SecretKey, method: EncryptionMethod, message: String): String {
        // With DIR the content is encrypted with key itself, so key's length must fit method: 32
        // bytes for A256GCM, or encryption throws a KeyLengthException.
        val header = JWEHeader.Builder(JWEAlgorithm.DIR, method).keyID(keyId).jwk(jwk).build()
        val jwe = JWEObject(header, Payload(message))
        jwe.encrypt(DirectEncrypter(key))
        return jwe.serialize()
    }

    fun decrypt(key: SecretKey, jwe: String): String {
        // parse throws java.text.ParseException unless the string has five dot-separated parts.
        val jweObject = JWEObject.parse(jwe)
        // Under a different key the GCM tag check fails and this throws JOSEException rather than
        // returning garbage.
        jweObject.decrypt(DirectDecrypter(key))
        return jweObject.payload.toString()
    }
}
