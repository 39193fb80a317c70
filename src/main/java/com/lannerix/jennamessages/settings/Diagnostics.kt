/*
 * Builds a plain-text report on the IO dispatcher. It writes three header lines for the package
 * version, the Android release and SDK, and the device, then a blank line. After that it appends
 * whichever of the two log files exist, each read whole as UTF-8 and added unchanged.
 */
package com.lannerix.jennamessages.settings

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The diagnostics report shown behind the diagnostics gate: the app and device, then the app's
 * diagnostics log (files/diagnostics: previous.log, then current.log).
 */
class Diagnostics(private val context: Context) {

    suspend fun buildReport(): String = withContext(Dispatchers.IO) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val report = StringBuilder()
            .append("App: ").append(context.packageName).append(' ').append(info.versionName).append('\n')
            .append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            .append('\n')
        val directory = File(context.filesDir, "diagnostics")
        // The fixed order puts previous.log before current.log, so the log text reads oldest
        // first. A missing file is skipped and adds nothing.
        for (name in listOf("previous.log", "current.log")) {
            val file = File(directory, name)
            if (file.exists()) report.append(file.readText(Charsets.UTF_8))
        }
        report.toString()
    }
}
