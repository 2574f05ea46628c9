// Short name for nimbus-jose-jwt's ECKey and its builder: this thin file hands on to that library.
package p5

import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import java.security.interfaces.ECPublicKey

class b_2(private val key: ECKey) {
    /** The public JWK. */
    fun j(): ECKey = key.toPublicJWK()

    class a_2(curve: Curve, publicKey: ECPublicKey) {
        private val builder = ECKey.Builder(curve, publicKey)

        /** Sets the key id. */
        fun b(keyId: String) = apply { builder.keyID(keyId) }

        /** Builds the key. */
        fun a() = b_2(builder.build())
    }
}
