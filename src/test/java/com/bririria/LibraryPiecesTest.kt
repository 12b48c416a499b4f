/*
 * Unit-tests library pieces by calling them directly: merging of workout lists, per-agent token
 * totals, WebTransport encoders and datagram round trips, and lenient JSON and tag parsing for
 * Concord channels and roles.
 */
package com.bririria

import com.bririria.amethyst.commons.fitness.DetectedWorkout
import com.bririria.amethyst.commons.fitness.TrainingLog
import com.bririria.amethyst.commons.fitness.WorkoutOrigin
import com.bririria.amethyst.commons.model.buzz.AgentFleetAggregator
import com.bririria.quartz.buzz.amTurnMetrics.AgentTurnMetricPayload
import com.bririria.quartz.buzz.amTurnMetrics.TokenCounts
import com.bririria.quartz.concord.cord03Channels.tags.ChannelTag
import com.bririria.quartz.concord.cord03Channels.tags.EpochTag
import com.bririria.quartz.concord.cord04Roles.ChannelEntity
import com.bririria.quartz.concord.cord04Roles.ConcordJson
import com.bririria.quartz.concord.cord04Roles.ConcordPermissions
import com.bririria.quartz.concord.cord04Roles.RoleEntity
import com.bririria.quartz.utils.Hex
import com.bririria.quic.webtransport.WtDatagram
import com.bririria.quic.webtransport.encodeCloseSessionCapsule
import com.bririria.quic.webtransport.encodeWtBidiStreamPrefix
import com.bririria.quic.webtransport.encodeWtUniStreamPrefix
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LibraryPiecesTest {
    /**
     * Every workout lasts 600 seconds, and only PUBLISHED ones start out published, so a
     * health-connect entry that ends up published got the flag from merging.
     */
    private fun workout(id: String, exercise: String, start: Long, origin: WorkoutOrigin) =
        DetectedWorkout(id = id, exercise = exercise, startTimeEpochSeconds = start, durationSeconds = 600, origin = origin, published = origin == WorkoutOrigin.PUBLISHED)

    @Test
    fun trainingLogMerge() {
        val hc = listOf(workout("h1", "running", 1000, WorkoutOrigin.HEALTH_CONNECT), workout("h2", "running", 3000, WorkoutOrigin.HEALTH_CONNECT))
        val pub = listOf(workout("p1", "running", 1900, WorkoutOrigin.PUBLISHED), workout("p2", "running", 3901, WorkoutOrigin.PUBLISHED), workout("p3", "cycling", 1000, WorkoutOrigin.PUBLISHED))
        val merged = TrainingLog.merge(hc, pub)
        // The expected order is newest start first (3901, 3000, 1000, 1000), with h1 ahead of p3
        // at the tie. p1 is absent: 900 seconds after h1's start it merges into h1, while p2, 901
        // seconds after h2, stays a separate entry, and p3 stays apart as cycling.
        assertEquals(listOf("p2", "h2", "h1", "p3"), merged.map { it.id })
        // In merged order, h2 stays unpublished and h1 becomes published.
        assertEquals(listOf(false, true), merged.filter { it.origin == WorkoutOrigin.HEALTH_CONNECT }.map { it.published })
    }

    @Test
    fun agentFleetAggregate() {
        val a = "a".repeat(64)
        val b = "b".repeat(64)
        val m =
            AgentFleetAggregator.aggregate(
                listOf(
                    a to AgentTurnMetricPayload("claude", 20, sessionId = "s1", cumulative = TokenCounts(inputTokens = 25, costUsd = 0.5)),
                    a to AgentTurnMetricPayload("claude", 10, sessionId = "s1", cumulative = TokenCounts(inputTokens = 10, costUsd = 0.2), turn = TokenCounts(inputTokens = 99)),
                    b to AgentTurnMetricPayload("codex", 30, turnId = "t1", model = "m", turn = TokenCounts(inputTokens = 5, costUsd = 1.0)),
                    b to AgentTurnMetricPayload("codex", 40, turnId = "t2", turn = TokenCounts(inputTokens = 7), deltaReliable = true),
                ),
            )
        assertEquals(listOf(b, a), m.agents.map { it.agentPubKey })
        // b sums its two turn counts, 5 + 7 = 12; a gets 25, its larger cumulative count, and a's
        // turn count of 99 does not show up.
        assertEquals(listOf(12L, 25L), m.agents.map { it.totals.inputTokens })
        // b's two payloads, with no session id and turn ids t1 and t2, count as two sessions; a's
        // two, both in session s1, count as one.
        assertEquals(listOf(2, 1), m.agents.map { it.sessions })
        // 37 = 12 + 25.
        assertEquals(37L, m.grandTotals.inputTokens)
        // 40 is the larger of b's second arguments, 30 and 40.
        assertEquals(40L, m.agents[0].lastSeenAt)
        assertTrue(m.unreliableDeltasSeen)
        assertEquals(0, AgentFleetAggregator.aggregate(emptyList()).totalTurns)
    }

    @Test
    fun webTransportCodecs() {
        assertEquals("68430800000000646f6e65", Hex.encode(encodeCloseSessionCapsule(0, "done")))
        // Only the hex after the first three bytes is compared, for error code -1.
        assertEquals("ffffffff", Hex.encode(encodeCloseSessionCapsule(-1)).substring(6))
        assertEquals("404104", Hex.encode(encodeWtBidiStreamPrefix(4)))
        assertEquals("405408", Hex.encode(encodeWtUniStreamPrefix(8)))
        // Round-trips session stream id 65536 (16384 × 4) with a two-byte payload.
        val d = WtDatagram.decode(WtDatagram.encode(16384 * 4L, byteArrayOf(7, 8)))!!
        assertEquals(16384 * 4L, d.sessionStreamId)
        assertEquals("0708", Hex.encode(d.payload))
        // Malformed datagrams decode to null instead of throwing.
        assertNull(WtDatagram.decode(Hex.decode("ffffffffffffffff")))
        assertNull(WtDatagram.decode(Hex.decode("80")))
    }

    @Test
    fun concordJsonAndTags() {
        // Unquoted keys and values parse, and the unknown field extra is ignored.
        assertEquals(ChannelEntity(name = "general", voice = true), ConcordJson.decodeOrNull<ChannelEntity>("{name: general, voice: true, extra: 1}"))
        assertNull(ConcordJson.decodeOrNull<ChannelEntity>("[1]"))
        assertEquals(listOf("x", "y"), ConcordJson.decodeBanlist("[\"x\",\"y\"]"))
        // A banlist with any non-string entry is null as a whole, not filtered.
        assertNull(ConcordJson.decodeBanlist("[1, {}]"))
        assertEquals(12L, EpochTag.parse(arrayOf("epoch", "12")))
        // An epoch value with non-digits is null, not partly parsed.
        assertNull(EpochTag.parse(arrayOf("epoch", "12a")))
        assertNull(ChannelTag.parse(arrayOf("channel", "")))
        // Permissions stored as the string "8" become ConcordPermissions(8); the non-numeric "-x"
        // below falls back to NONE.
        assertEquals(ConcordPermissions(8), ConcordJson.decodeOrNull<RoleEntity>("{\"permissions\":\"8\"}")!!.permissionBits())
        assertEquals(ConcordPermissions.NONE, RoleEntity(permissions = "-x").permissionBits())
    }
}
