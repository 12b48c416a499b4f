/*
 * Encrypts and decrypts NIP-44 version-2 payloads. For each message, HKDF-expand of the
 * conversation key with the nonce gives 76 bytes, split into a ChaCha20 key, a ChaCha20 nonce and
 * an HMAC key. The plaintext is length-prefixed, padded and encrypted, then MACed together with
 * the nonce. `decrypt` checks version, size and MAC before decrypting, and then checks length and
 * padding.
 */
package com.bririria.quartz.nip44Encryption

import com.bririria.quartz.nip01Core.crypto.Secp256k1
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** NIP-44 version 2: ChaCha20 + HMAC-SHA256 under keys expanded with HKDF from an ECDH secret. */
object Nip44v2 {
    private val random = SecureRandom()

    /**
     * Feeds the parts in order, which is the same as MACing their concatenation.
     */
    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        parts.forEach { mac.update(it, 0, it.size) }
        return ByteArray(32).also { mac.doFinal(it, 0) }
    }

    /** HKDF-extract of the shared x coordinate with the salt `nip44-v2`. */
    fun conversationKey(privKey: ByteArray, pubKey: ByteArray): ByteArray = hmac("nip44-v2".encodeToByteArray(), Secp256k1.ecdhX(privKey, pubKey))

    /**
     * Skips the extract step, using the conversation key directly as the pseudorandom key and the
     * nonce as info. The output is 32 + 12 + 32 = 76 bytes.
     */
    private fun messageKeys(conversationKey: ByteArray, nonce: ByteArray): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters.skipExtractParameters(conversationKey, nonce))
        return ByteArray(76).also { gen.generateBytes(it, 0, 76) }
    }

    /**
     * Uses a 12-byte nonce and a counter starting at 0. The same call both encrypts and decrypts,
     * since the keystream is XORed.
     */
    private fun chacha(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray {
        val engine = ChaCha7539Engine()
        engine.init(true, ParametersWithIV(KeyParameter(key), nonce))
        return ByteArray(data.size).also { engine.processBytes(data, 0, data.size, it, 0) }
    }

    /**
     * Lengths 1 to 32 pad to 32. 33 pads to 64, with chunk 32 since the next power of two is at
     * most 256. 300 has next power 512, so chunk 64, and pads to 320.
     */
    fun calcPaddedLen(len: Int): Int {
        if (len <= 32) return 32
        val nextPower = 1 shl (32 - Integer.numberOfLeadingZeros(len - 1))
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((len - 1) / chunk + 1)
    }

    fun encrypt(plaintext: String, conversationKey: ByteArray, nonce: ByteArray = ByteArray(32).also { random.nextBytes(it) }): String {
        val bytes = plaintext.encodeToByteArray()
        // The length must fit the two-byte prefix, and zero is rejected.
        require(bytes.size in 1..65535) { "plaintext must be 1 to 65535 bytes" }
        val keys = messageKeys(conversationKey, nonce)
        // After the prefix and the plaintext, the padding bytes stay zero.
        val padded = ByteArray(2 + calcPaddedLen(bytes.size))
        padded[0] = (bytes.size ushr 8).toByte()
        padded[1] = bytes.size.toByte()
        bytes.copyInto(padded, 2)
        // Uses bytes 0 to 31 as the ChaCha20 key, 32 to 43 as its nonce and 44 to 75 as the HMAC
        // key.
        val ciphertext = chacha(keys.copyOfRange(0, 32), keys.copyOfRange(32, 44), padded)
        val mac = hmac(keys.copyOfRange(44, 76), nonce, ciphertext)
        // Lays the payload out as version byte 2, then the 32-byte nonce, the ciphertext and the
        // 32-byte MAC.
        return Base64.getEncoder().encodeToString(byteArrayOf(2) + nonce + ciphertext + mac)
    }

    fun decrypt(payload: String, conversationKey: ByteArray): String {
        // A payload starting with `#` is rejected before base64 decoding.
        require(payload.isNotEmpty() && payload[0] != '#') { "unknown encryption version" }
        val data = Base64.getDecoder().decode(payload)
        // 99 is 1 + 32 + (2 + 32) + 32, the smallest payload. 65603 is 1 + 32 + (2 + 65536) + 32,
        // the largest.
        require(data.size in 99..65603) { "invalid payload size" }
        require(data[0].toInt() == 2) { "unknown encryption version ${data[0]}" }
        val nonce = data.copyOfRange(1, 33)
        val ciphertext = data.copyOfRange(33, data.size - 32)
        val keys = messageKeys(conversationKey, nonce)
        // Compares in constant time and refuses to decrypt when the MAC differs.
        require(MessageDigest.isEqual(hmac(keys.copyOfRange(44, 76), nonce, ciphertext), data.copyOfRange(data.size - 32, data.size))) { "invalid MAC" }
        val padded = chacha(keys.copyOfRange(0, 32), keys.copyOfRange(32, 44), ciphertext)
        val len = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        // The decrypted size must be exactly what `encrypt` would pad to for this length.
        require(len in 1..65535 && padded.size == 2 + calcPaddedLen(len)) { "invalid padding" }
        return padded.copyOfRange(2, 2 + len).decodeToString()
    }
}
