/*
 * Implements secp256k1 key generation, BIP-340 Schnorr signing and verification, and x-only ECDH,
 * using Bouncy Castle's point arithmetic. Keys, coordinates and scalars cross the API as 32-byte
 * big-endian arrays through bytes32. liftX turns an x-only public key into the curve point with
 * even y. One SecureRandom supplies new private keys and the default aux randomness for signing.
 */
package com.bririria.quartz.nip01Core.crypto

import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/** BIP-340 Schnorr signatures and x-only ECDH over secp256k1, with Bouncy Castle's curve maths. */
object Secp256k1 {
    /**
     * n is the group order and g the generator; private scalars must lie in 1..n-1.
     */
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val n: BigInteger = curve.n
    private val g: ECPoint = curve.g
    private val random = SecureRandom()

    fun newPrivateKey(): ByteArray {
        // Rejection sampling draws 32 random bytes until the value falls in 1..n-1, so the result
        // is uniform over the valid keys.
        while (true) {
            val k = ByteArray(32).also { random.nextBytes(it) }
            val d = BigInteger(1, k)
            if (d.signum() > 0 && d < n) return k
        }
    }

    fun isValidPrivateKey(key: ByteArray) = key.size == 32 && BigInteger(1, key).let { it.signum() > 0 && it < n }

    /** The 32-byte x-only public key of [privKey]. */
    fun pubKeyOf(privKey: ByteArray): ByteArray = bytes32(g.multiply(BigInteger(1, privKey)).normalize().affineXCoord.toBigInteger())

    fun sha256(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

    /**
     * Computes SHA-256(SHA-256(tag) ‖ SHA-256(tag) ‖ parts), so hashes made under different tags
     * cannot collide with each other.
     */
    fun taggedHash(tag: String, vararg parts: ByteArray): ByteArray {
        val t = sha256(tag.encodeToByteArray())
        return sha256(t, t, *parts)
    }

    fun signSchnorr(msg: ByteArray, privKey: ByteArray, aux: ByteArray = ByteArray(32).also { random.nextBytes(it) }): ByteArray {
        val d0 = BigInteger(1, privKey)
        require(d0.signum() > 0 && d0 < n) { "invalid private key" }
        val p = g.multiply(d0).normalize()
        // The key is negated when P has odd y, so it matches the even-y point that the x-only
        // public key stands for.
        val d = if (p.affineYCoord.testBitZero()) n - d0 else d0
        val px = bytes32(p.affineXCoord.toBigInteger())
        // The nonce seed is d XOR the tagged hash of aux, which mixes fresh randomness into an
        // otherwise deterministic nonce.
        val t = bytes32(d).xor(taggedHash("BIP0340/aux", aux))
        val k0 = BigInteger(1, taggedHash("BIP0340/nonce", t, px, msg)).mod(n)
        require(k0.signum() != 0) { "bad nonce" }
        val r = g.multiply(k0).normalize()
        // The nonce is negated the same way, so R has even y and the signature only needs to carry
        // R's x.
        val k = if (r.affineYCoord.testBitZero()) n - k0 else k0
        val rx = bytes32(r.affineXCoord.toBigInteger())
        val e = BigInteger(1, taggedHash("BIP0340/challenge", rx, px, msg)).mod(n)
        // The 64-byte signature is R.x followed by (k + e·d) mod n.
        return rx + bytes32(k.add(e.multiply(d)).mod(n))
    }

    fun verifySchnorr(sig: ByteArray, msg: ByteArray, pubKey: ByteArray): Boolean {
        if (sig.size != 64 || pubKey.size != 32) return false
        val p = liftX(pubKey) ?: return false
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        // r must be below the field prime and s below n, or the signature is rejected.
        if (r >= curve.curve.field.characteristic || s >= n) return false
        val e = BigInteger(1, taggedHash("BIP0340/challenge", sig.copyOfRange(0, 32), pubKey, msg)).mod(n)
        // Computes R = s·G − e·P, written as s·G + (n − e)·P.
        val rp = g.multiply(s).add(p.multiply(n - e)).normalize()
        // A valid signature leaves R finite with even y, and its x equal to r.
        if (rp.isInfinity || rp.affineYCoord.testBitZero()) return false
        return rp.affineXCoord.toBigInteger() == r
    }

    /** The x coordinate of privKey * P, where P is the even-y point of the x-only [pubKey]. */
    fun ecdhX(privKey: ByteArray, pubKey: ByteArray): ByteArray {
        val p = liftX(pubKey) ?: throw IllegalArgumentException("invalid public key")
        return bytes32(p.multiply(BigInteger(1, privKey)).normalize().affineXCoord.toBigInteger())
    }

    /**
     * Prefixing the compressed encoding with 02 picks the even-y point; an x with no point on the
     * curve makes decodePoint throw, which becomes null.
     */
    private fun liftX(x: ByteArray): ECPoint? = runCatching { curve.curve.decodePoint(byteArrayOf(2) + x) }.getOrNull()

    /**
     * BigInteger.toByteArray is signed, so it can give 33 bytes (a leading 0x00 when the top bit
     * is set) or fewer than 32. The extra byte is cut off, or zeros are padded on the left; 255
     * gives [00 FF], padded with 30 zeros.
     */
    private fun bytes32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    /**
     * Bytewise XOR over this array's length.
     */
    private fun ByteArray.xor(o: ByteArray) = ByteArray(size) { (this[it].toInt() xor o[it].toInt()).toByte() }
}
