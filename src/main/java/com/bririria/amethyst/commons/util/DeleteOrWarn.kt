package com.bririria.amethyst.commons.util

import com.bririria.quartz.utils.Log
import java.io.File

/** Deletes [file]; a file that stays behind is logged as a warning under [tag], not thrown. */
fun deleteOrWarn(file: File, tag: String, what: String) {
    // A failed delete on a file that no longer exists is not warned about.
    if (!file.delete() && file.exists()) Log.w(tag, "could not delete $what ${file.path}")
}
