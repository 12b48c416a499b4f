/*
 * Decodes, encodes, describes, signs and verifies BOLT 12 strings. decode strips + joins, maps
 * bech32 characters to bytes with no checksum, and reads a strictly ascending run of TLV records;
 * Bolt12Message.encode reverses this. Signatures cover a merkle root that merkleRoot builds over
 * every record outside 240..1000, hashed by sigHash under a tag naming the message. As a result,
 * verify and signed both hash the records without the signature field.
 */
package com.bririria.quartz.bolt12

import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip19Bech32.Bech32
import com.bririria.quartz.utils.Hex

class Tlv(
    val type: Long,
    val value: ByteArray,
) {
    /**
     * Type and length are each written as a BigSize, e.g. type 10 with a 300-byte value gives 0a
     * fd 01 2c followed by the value.
     */
    fun encode(): ByteArray = Bolt12.bigSize(type) + Bolt12.bigSize(value.size.toLong()) + value
}

/** A BOLT 12 string: `lno` offer, `lnr` invoice request or `lni` invoice, and its TLV records. */
class Bolt12Message(
    val hrp: String,
    val records: List<Tlv>,
) {
    /**
     * All records' encodings are joined, regrouped from 8-bit to 5-bit values with padding, and
     * written as bech32 characters after hrp and the separator 1, with no checksum.
     */
    fun encode(): String = hrp + "1" + Bech32.convertBits(records.fold(ByteArray(0)) { a, t -> a + t.encode() }, 8, 5, true).joinToString("") { Bech32.CHARSET[it].toString() }

    /**
     * Null when no record has this type; a decoded message holds at most one record per type.
     */
    operator fun get(type: Long): ByteArray? = records.firstOrNull { it.type == type }?.value

    /** The key that signs this kind of message: the payer id of a request, the node id of an invoice. */
    fun signerKey(): ByteArray? = if (hrp == "lnr") get(88) else if (hrp == "lni") get(176) else null

    /**
     * Any hrp other than lnr, offers included, gets the invoice name.
     */
    fun messageName() = if (hrp == "lnr") "invoice_request" else "invoice"

    /** BIP-340 over H("lightning"‖message‖"signature", merkle root), checked against the x of the signer's key. */
    fun verify(): Boolean {
        val sig = get(240) ?: return false
        // Only a 33-byte key passes; its first byte is dropped and the remaining 32 bytes serve as
        // the x-only key.
        val key = signerKey()?.takeIf { it.size == 33 } ?: return false
        return Secp256k1.verifySchnorr(sig, Bolt12.sigHash(messageName(), records), key.copyOfRange(1, 33))
    }

    /** This message with its signature by [privKey] added. */
    fun signed(privKey: ByteArray): Bolt12Message =
        Bolt12Message(hrp, records.filter { it.type != 240L } + Tlv(240, Secp256k1.signSchnorr(Bolt12.sigHash(messageName(), records), privKey)))
}

object Bolt12 {
    /** Field names by TLV type, for [describe]. */
    private val names =
        mapOf(
            0L to "invreq_metadata", 2L to "offer_chains", 4L to "offer_metadata", 6L to "offer_currency", 8L to "offer_amount",
            10L to "offer_description", 12L to "offer_features", 14L to "offer_absolute_expiry", 16L to "offer_paths", 18L to "offer_issuer",
            20L to "offer_quantity_max", 22L to "offer_issuer_id", 80L to "invreq_chain", 82L to "invreq_amount", 84L to "invreq_features",
            86L to "invreq_quantity", 88L to "invreq_payer_id", 89L to "invreq_payer_note", 90L to "invreq_paths", 91L to "invreq_bip_353_name",
            160L to "invoice_paths", 162L to "invoice_blindedpay", 164L to "invoice_created_at", 166L to "invoice_relative_expiry",
            168L to "invoice_payment_hash", 170L to "invoice_amount", 172L to "invoice_fallbacks", 174L to "invoice_features",
            176L to "invoice_node_id", 240L to "signature",
        )
    /**
     * Types whose values are truncated unsigned integers: decode checks them with readTu64, and
     * describe prints them as numbers.
     */
    private val integers = setOf(8L, 14L, 20L, 82L, 86L, 164L, 166L, 170L)
    /**
     * Types that describe prints as text.
     */
    private val texts = setOf(6L, 10L, 18L, 89L)

    /**
     * Examples: 252 is the single byte fc, 253 is fd 00 fd, and 65536 is fe 00 01 00 00.
     */
    fun bigSize(v: Long): ByteArray =
        when {
            v < 0xfd -> byteArrayOf(v.toByte())
            v <= 0xffff -> byteArrayOf(0xfd.toByte()) + be(v, 2)
            v <= 0xffffffffL -> byteArrayOf(0xfe.toByte()) + be(v, 4)
            else -> byteArrayOf(0xff.toByte()) + be(v, 8)
        }

    /**
     * The low n bytes of v, most significant first, e.g. be(300, 2) is 01 2c.
     */
    private fun be(v: Long, n: Int) = ByteArray(n) { (v ushr (8 * (n - 1 - it))).toByte() }

    /** Truncated unsigned integer: big-endian without leading zero bytes. */
    fun tu64(v: Long): ByteArray = be(v, 8).dropWhile { it.toInt() == 0 }.toByteArray()

    /**
     * An empty array reads as 0; at most eight bytes are allowed and no leading zero, which
     * matches what tu64 produces.
     */
    fun readTu64(b: ByteArray): Long {
        require(b.size <= 8 && (b.isEmpty() || b[0].toInt() != 0)) { "invalid truncated integer" }
        return b.fold(0L) { acc, x -> (acc shl 8) or (x.toLong() and 0xff) }
    }

    /** Decodes a BOLT 12 string (bech32 without checksum, `+` joins); throws on anything malformed. */
    fun decode(text: String): Bolt12Message {
        val s = text.replace(Regex("\\+\\s*"), "").trim().lowercase()
        // The bech32 alphabet has no 1, so the last 1 is the separator; with no 1 at all, hrp is
        // empty and rejected below.
        val sep = s.lastIndexOf('1')
        val hrp = s.substring(0, maxOf(sep, 0))
        require(hrp in setOf("lno", "lnr", "lni")) { "not a BOLT 12 offer, invoice request or invoice" }
        // Each character becomes its 5-bit index in the alphabet; any character outside it throws.
        val five = s.substring(sep + 1).map { c -> Bech32.CHARSET.indexOf(c).also { require(it >= 0) { "invalid character '$c'" } } }.toIntArray()
        val data = Bech32.convertBits(five, 5, 8, false).map { it.toByte() }.toByteArray()
        val records = mutableListOf<Tlv>()
        var i = 0
        // Reads a BigSize at i and advances i. A prefix fd, fe or ff must be followed by a value
        // too large for a shorter form, e.g. fd 00 10 is rejected since 16 fits one byte.
        fun read(): Long {
            val first = data[i++].toInt() and 0xff
            val n = when (first) { 0xfd -> 2; 0xfe -> 4; 0xff -> 8; else -> return first.toLong() }
            require(i + n <= data.size) { "truncated TLV" }
            val v = (0 until n).fold(0L) { acc, _ -> (acc shl 8) or (data[i++].toLong() and 0xff) }
            require(v >= when (n) { 2 -> 0xfdL; 4 -> 0x10000L; else -> 0x100000000L }) { "non-minimal bigsize" }
            return v
        }
        while (i < data.size) {
            val type = read()
            // The length is converted to Int; the next check rejects a negative result or one
            // running past the data.
            val len = read().toInt()
            require(len >= 0 && i + len <= data.size) { "truncated TLV" }
            // Types must rise strictly, so a repeated type is rejected as well.
            require(records.isEmpty() || type > records.last().type) { "TLV types out of order" }
            // Integer-typed records are parsed only so that a malformed value throws; the raw
            // bytes are what is kept.
            records += Tlv(type, data.copyOfRange(i, i + len)).also { if (type in integers) readTu64(it.value) }
            i += len
        }
        return Bolt12Message(hrp, records)
    }

    private fun h(tag: String, vararg msg: ByteArray) = Secp256k1.taggedHash(tag, *msg)

    /**
     * Byte-tag form: sha256 of the tag, twice, followed by the message, all hashed together.
     */
    private fun h(tag: ByteArray, msg: ByteArray): ByteArray = Secp256k1.sha256(Secp256k1.sha256(tag), Secp256k1.sha256(tag), msg)

    /**
     * The two hashes are ordered by their hex strings, so branch(a, b) equals branch(b, a).
     */
    private fun branch(a: ByteArray, b: ByteArray) = if (Hex.encode(a) < Hex.encode(b)) h("LnBranch", a, b) else h("LnBranch", b, a)

    /** The merkle root of the records outside the signature range 240..1000. */
    fun merkleRoot(records: List<Tlv>): ByteArray {
        // The call to first() below throws when no record lies outside the range.
        val tlvs = records.filter { it.type !in 240L..1000L }
        // Encoding of the lowest-typed remaining record, since decoded records ascend; it is part
        // of every leaf's nonce tag.
        val first = tlvs.first().encode()
        // Each leaf joins the hash of its record's encoding with a nonce hash of its type.
        var level = tlvs.map { branch(h("LnLeaf", it.encode()), h("LnNonce".encodeToByteArray() + first, bigSize(it.type))) }
        // Pairs combine level by level and an odd last node moves up unchanged, e.g. 5 leaves give
        // 3 nodes, then 2, then 1.
        while (level.size > 1) level = level.chunked(2).map { if (it.size == 2) branch(it[0], it[1]) else it[0] }
        return level.single()
    }

    /**
     * The tag reads, e.g., lightninginvoice_requestsignature, so requests and invoices hash under
     * different tags.
     */
    fun sigHash(messageName: String, records: List<Tlv>) = h("lightning${messageName}signature".encodeToByteArray(), merkleRoot(records))

    /** Every field, named where BOLT 12 names it: integers as numbers, text as text, the rest as hex. */
    fun describe(m: Bolt12Message): Map<String, Any?> =
        m.records.associate { t ->
            (names[t.type] ?: "unknown_${t.type}") to
                when (t.type) {
                    in integers -> readTu64(t.value)
                    in texts -> t.value.decodeToString()
                    else -> Hex.encode(t.value)
                }
        }
}
