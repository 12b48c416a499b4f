package com.bririria.amethyst.cli.commands

import com.bririria.quartz.nip66RelayMonitor.reachability.RelayProber
import java.util.Comparator

// Orders verdicts by open round-trip time, longest first.
class RelayProbeRttComparator<T> : Comparator<RelayProber.Verdict> {
    /**
     * Arguments are swapped so larger rttOpenMs sorts first; compareValues treats null as
     * smallest, so null times sort last.
     */
    override fun compare(
        a: RelayProber.Verdict,
        b: RelayProber.Verdict,
    ): Int = compareValues(b.rttOpenMs, a.rttOpenMs)
}
