package com.bririria.quartz.cashu

import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.utils.Hex
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint
import java.math.BigInteger

/** Cashu blind Diffie-Hellman key exchange (NUT-00) over secp256k1; points travel as compressed hex. */
object Bdhke {
    private val curve = CustomNamedCurves.getByName("secp256k1")

    fun point(hex: String): ECPoint = curve.curve.decodePoint(Hex.decode(hex))

    fun hex(p: ECPoint): String = Hex.encode(p.normalize().getEncoded(true))

    /**
     * The key bytes are read as an unsigned big-endian number, so a set high bit does not make the
     * scalar negative.
     */
    fun pub(priv: ByteArray): String = hex(curve.g.multiply(BigInteger(1, priv)))

    /** Y = the first valid point 02‖sha256(sha256(domain‖secret)‖counter, little-endian). */
    fun hashToCurve(secret: ByteArray): ECPoint {
        val msg = Secp256k1.sha256("Secp256k1_HashToCurve_Cashu_".encodeToByteArray(), secret)
        // Tries counters 0 through 65535. Each counter is appended as four little-endian bytes;
        // for example, 1 becomes 01 00 00 00.
        for (i in 0 until 65536) {
            val h = Secp256k1.sha256(msg, byteArrayOf(i.toByte(), (i ushr 8).toByte(), (i ushr 16).toByte(), (i ushr 24).toByte()))
            // decodePoint throws when the x-coordinate has no curve point. The failure is
            // swallowed and the next counter tried. The 02 prefix selects the even-y point.
            runCatching { return curve.curve.decodePoint(byteArrayOf(2) + h) }
        }
        // Reached only if all 65536 counters fail.
        throw IllegalStateException("no point for secret")
    }

    /** B_ = Y + rG. */
    fun blind(secret: String, r: ByteArray): String = hex(hashToCurve(secret.encodeToByteArray()).add(curve.g.multiply(BigInteger(1, r))))

    /** C_ = kB_ (the mint's side). */
    fun sign(blinded: String, k: ByteArray): String = hex(point(blinded).multiply(BigInteger(1, k)))

    /** C = C_ - rK. */
    fun unblind(signed: String, r: ByteArray, mintKey: String): String = hex(point(signed).subtract(point(mintKey).multiply(BigInteger(1, r))))

    /** C == kY (the mint's check of a proof). */
    fun verify(secret: String, c: String, k: ByteArray): Boolean = runCatching { point(c) == hashToCurve(secret.encodeToByteArray()).multiply(BigInteger(1, k)).normalize() }.getOrDefault(false)
}
