// Short name for nimbus-jose-jwt's Curve: this thin file hands on to that library.
package p5

import com.nimbusds.jose.jwk.Curve

object a_2 {
    val r: Curve = Curve.P_256
}
