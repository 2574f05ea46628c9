// Short name for nimbus-jose-jwt's EncryptionMethod: this thin file hands on to that library.
package j5

import com.nimbusds.jose.EncryptionMethod

object i_2 {
    val x: EncryptionMethod = EncryptionMethod.A256GCM
}
