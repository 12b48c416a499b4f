// STAND-IN part of the relay: NIP-29 groups, moderated with the relay's own key.
package com.bririria.stubs.relay

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

class RelayGroups {
    /**
     * A fresh key is generated for each instance; NIP-29 relays sign group events with the fixed
     * key that their NIP-11 document names.
     */
    val relayKey = NostrSignerInternal.generate()

    private class Group(val id: String, var name: String, val closed: Boolean) {
        val admins = LinkedHashSet<String>()
        val members = LinkedHashSet<String>()
        val codes = HashSet<String>()
    }

    private val groups = HashMap<String, Group>()

    /**
     * Checks and applies [ev] if it concerns a group: null when it does not, else the OK message
     * ("" when accepted) and the relay-signed 39000/39001/39002 events that now describe the group.
     */
    fun apply(ev: Event): Pair<String, List<Event>>? {
        val gid = ev.tagValue("h") ?: return null
        val g = groups[gid]
        val user = ev.tagValue("p")
        fun admin() = g != null && ev.pubKey in g.admins
        val refusal =
            when (ev.kind) {
                9007 -> if (g != null) "duplicate: group $gid exists" else null
                9021 -> if (g == null) "invalid: no group $gid" else if (g.closed && ev.tagValue("code") !in g.codes) "restricted: closed group needs a valid invite code" else null
                9022 -> if (g == null || ev.pubKey !in g.members) "invalid: not a member" else null
                9000, 9001, 9009 -> if (!admin()) "restricted: only admins may do this" else if (ev.kind != 9009 && user == null) "invalid: missing p tag" else null
                else -> if (g != null && g.closed && ev.pubKey !in g.members) "restricted: not a member of $gid" else return "" to emptyList()
            }
        if (refusal != null) return refusal to emptyList()
        when (ev.kind) {
            9007 -> groups[gid] = Group(gid, ev.tagValue("name") ?: gid, ev.tags.any { it.firstOrNull() == "closed" }).apply { admins += ev.pubKey; members += ev.pubKey }
            9021 -> g!!.members += ev.pubKey
            9022 -> g!!.apply { members -= ev.pubKey; admins -= ev.pubKey }
            9000 -> g!!.apply { members += user!!; if (ev.tags.first { it[0] == "p" }.getOrNull(2) == "admin") admins += user }
            9001 -> g!!.apply { members -= user!!; admins -= user }
            9009 -> ev.tagValue("code")?.let { g!!.codes += it }
        }
        return "" to describe(groups.getValue(gid))
    }

    private var last = 0L

    private fun describe(g: Group): List<Event> {
        // Each description must replace the previous one, even within the same second.
        val now = maxOf(TimeUtils.now(), last + 1).also { last = it }
        fun ev(kind: Int, tags: List<Array<String>>) = relayKey.sign(eventTemplate<Event>(kind, "", now) { add(arrayOf("d", g.id)); tags.forEach { add(it) } })
        return listOf(
            ev(39000, listOf(arrayOf("name", g.name), arrayOf(if (g.closed) "closed" else "open"))),
            ev(39001, g.admins.map { arrayOf("p", it, "admin") }),
            ev(39002, g.members.map { arrayOf("p", it) }),
        )
    }
}
