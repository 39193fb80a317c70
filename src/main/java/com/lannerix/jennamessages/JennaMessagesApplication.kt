package com.lannerix.jennamessages

import android.app.Application

/** The application: holds the app-wide services that the screens, receivers and workers read. */
open class JennaMessagesApplication : Application()
