/*
 * Sets up the data directory for `amy init`. Flags are parsed first, then the directory is
 * created. A key file is written only when no identity exists yet. Relays, when given, are saved
 * and a key package is published. The public key is then read back from the key file and printed.
 * Because that key is reread from disk, a --nsec given when an identity already exists is ignored,
 * and the earlier key is reported.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.Output
import com.bririria.amethyst.cli.SecureFileIO
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.nip01Core.crypto.Secp256k1
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.Nip19
import com.bririria.quartz.utils.Hex

/** `amy init [--nsec NSEC] [--relay URL]…`: creates or imports the identity and saves the relays. */
object InitCommand {
    suspend fun run(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val nsec = args.flag("--nsec")
        // Every --relay value is normalized up front, so a URL that does not normalize is reported
        // as a usage error before anything is written.
        val relays = args.flags("--relay").map { NormalizedRelayUrl.normalizeOrNull(it) ?: usage("--relay takes a ws:// or wss:// URL: $it") }
        args.rejectUnknown()
        SecureFileIO.secureMkdirs(dataDir.root)
        if (!dataDir.hasIdentity()) {
            val key =
                if (nsec == null) {
                    Secp256k1.newPrivateKey()
                } else {
                    // The safe cast admits only an nsec entity; an npub or any other bech32 entity
                    // falls through to the usage error.
                    val hex = (RawEventSupport.decode(nsec) as? Nip19.NSec)?.hex ?: usage("--nsec takes an nsec1… key")
                    Hex.decode(hex).also { if (!Secp256k1.isValidPrivateKey(it)) usage("invalid private key") }
                }
            SecureFileIO.writeTextAtomic(dataDir.keyFile, Hex.encode(key))
        }
        if (relays.isNotEmpty()) {
            dataDir.saveRelays(relays.distinct())
            // A key package is published only when relays were given, and only after they have
            // been saved.
            Context.use(dataDir) { it.marmot.publishKeyPackage() }
        }
        val pubKey = NostrSignerInternal(Hex.decode(dataDir.keyFile.readText().trim())).pubKey
        Output.emit(mapOf("pubkey" to pubKey, "npub" to Nip19.npub(pubKey)))
        return 0
    }
}
