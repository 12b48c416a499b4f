/*
 * Implements podcast commands for two event families, and each family has commands that publish
 * from flags and commands that read back. EpisodeFlags reads every episode flag once, before
 * `command` is called, and checks the required ones only when its build step makes the template.
 * The private metadata helper chooses between publishing and printing solely by whether any of its
 * listed flags was given. userEvents resolves an optional first positional to a user, falling back
 * to the signer's own key, and the list commands sort its typed results with their comparators
 * into printable maps.
 */
package com.bririria.amethyst.cli.commands

import com.bririria.amethyst.cli.Args
import com.bririria.amethyst.cli.Context
import com.bririria.amethyst.cli.DataDir
import com.bririria.amethyst.cli.usage
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nipF4Podcasts.episode.AudioItemEvent
import com.bririria.quartz.nipF4Podcasts.episode.PodcastEpisodeEvent
import com.bririria.quartz.nipF4Podcasts.metadata.PodcastMetadataEvent
import com.bririria.quartz.nipXXPodcasting20.episode.Podcasting20EpisodeEvent
import com.bririria.quartz.nipXXPodcasting20.metadata.Podcasting20MetadataEvent
import com.bririria.quartz.nipXXPodcasting20.trailer.Podcasting20TrailerEvent
import java.util.UUID

/** The flags an episode or trailer is published from. */
private class EpisodeFlags(args: Args) {
    val title = args.flag("--title")
    val audio = args.flag("--audio")
    val duration = args.long("--duration")
    /**
     * --description defaults to empty text and --id to a fresh random UUID, so each run without
     * --id gets a different id.
     */
    val description = args.flag("--description") ?: ""
    val id = args.flag("--id") ?: UUID.randomUUID().toString()

    /**
     * Title and audio are enforced only here, at build time, and duration stays null when
     * --duration is absent. The arguments go out in the order (id, title, audio, duration,
     * description), which every builder lambda below must accept.
     */
    fun <T : Event> build(make: (String, String, String, Long?, String) -> EventTemplate<T>) =
        make(id, title ?: usage("--title is required"), audio ?: usage("--audio is required"), duration, description)
}

/**
 * Flattens an audio item into the printed fields, reporting its d tag as the id.
 */
private fun AudioItemEvent.view() = mapOf("id" to dTag(), "title" to title(), "audio" to audio(), "duration" to duration(), "description" to description(), "author" to pubKey, "created_at" to createdAt)

/** The user named by the first positional (default: this account), and that user's events of [kinds]. */
private suspend fun Context.userEvents(pos: List<String>, vararg kinds: Int): List<Event> =
    fetch(Filter(kinds = kinds.toList(), authors = listOf(pos.getOrNull(0)?.let { requireUserHex(it) } ?: signer.pubKey)))

/** `metadata`: with flags, publishes this account's show; without, prints the newest show metadata of the user. */
private suspend fun metadata(dataDir: DataDir, args: Args, kind: Int, flags: List<String>, build: (Map<String, String?>) -> EventTemplate<*>, view: (Event) -> Map<String, Any?>): Int {
    // Every listed flag is read up front, and any one of them switches to publishing. For the show
    // metadata, `--description x` alone therefore still demands --title.
    val values = flags.associateWith { args.flag(it) }
    return command(dataDir, args) { ctx, pos ->
        if (values.values.any { it != null }) {
            ctx.publishPrinted(build(values))
        } else {
            // Without flags, the event with the greatest createdAt wins; no event at all fails
            // with "no show metadata".
            ctx.userEvents(pos, kind).maxByOrNull { it.createdAt }?.let(view) ?: com.bririria.amethyst.cli.fail("no show metadata")
        }
    }
}

object PodcastCommands {
    /**
     * When publishing, --title is required, the description defaults to empty and the image may
     * stay null. When printing, each fetched event is cast to PodcastMetadataEvent, so events of
     * this kind must arrive as that type.
     */
    suspend fun metadata(dataDir: DataDir, rest: Array<String>): Int =
        metadata(dataDir, Args(rest), PodcastMetadataEvent.KIND, listOf("--title", "--description", "--image"), {
            PodcastMetadataEvent.build(it["--title"] ?: usage("--title is required"), it["--description"] ?: "", it["--image"])
        }) { e -> (e as PodcastMetadataEvent).let { mapOf("title" to it.title(), "description" to it.description(), "image" to it.image(), "author" to it.pubKey) } }

    suspend fun publish(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val ep = EpisodeFlags(args)
        return command(dataDir, args) { ctx, _ -> ctx.publishPrinted(ep.build { d, t, a, du, de -> PodcastEpisodeEvent.build(d, t, a, du, de) }) }
    }

    /**
     * filterIsInstance drops anything fetched that is not an episode event before the episode
     * comparator sorts the rest.
     */
    suspend fun list(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            ctx.userEvents(pos, PodcastEpisodeEvent.KIND).filterIsInstance<PodcastEpisodeEvent>().sortedWith(PodcastCommandsListEpisodeComparator()).map { it.view() }
        }
}

object Podcast20Commands {
    suspend fun metadata(dataDir: DataDir, rest: Array<String>): Int =
        metadata(dataDir, Args(rest), Podcasting20MetadataEvent.KIND, listOf("--title", "--description", "--guid"), {
            // Unlike the show metadata, a missing --guid is filled with a random UUID, so metadata
            // published without --guid carries a new guid each time.
            Podcasting20MetadataEvent.build(it["--title"] ?: usage("--title is required"), it["--guid"] ?: UUID.randomUUID().toString(), it["--description"] ?: "")
        }) { e -> (e as Podcasting20MetadataEvent).let { mapOf("title" to it.title(), "guid" to it.guid(), "description" to it.description(), "author" to it.pubKey) } }

    suspend fun episode(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val ep = EpisodeFlags(args)
        return command(dataDir, args) { ctx, _ -> ctx.publishPrinted(ep.build { d, t, a, du, de -> Podcasting20EpisodeEvent.build(d, t, a, du, de) }) }
    }

    suspend fun trailer(dataDir: DataDir, rest: Array<String>): Int {
        val args = Args(rest)
        val ep = EpisodeFlags(args)
        // Trailers take exactly the episode flags; only the builder differs.
        return command(dataDir, args) { ctx, _ -> ctx.publishPrinted(ep.build { d, t, a, du, de -> Podcasting20TrailerEvent.build(d, t, a, du, de) }) }
    }

    suspend fun list(dataDir: DataDir, rest: Array<String>): Int =
        command(dataDir, Args(rest)) { ctx, pos ->
            val evs = ctx.userEvents(pos, Podcasting20EpisodeEvent.KIND, Podcasting20TrailerEvent.KIND)
            // One fetch covers both kinds, and the results are split by type into two separately
            // sorted lists.
            mapOf(
                "episodes" to evs.filterIsInstance<Podcasting20EpisodeEvent>().sortedWith(Podcast20CommandsListEpisodeComparator()).map { it.view() },
                "trailers" to evs.filterIsInstance<Podcasting20TrailerEvent>().sortedWith(Podcast20CommandsListTrailerComparator()).map { it.view() },
            )
        }
}
