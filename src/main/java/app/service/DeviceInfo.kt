package app.service

import android.content.Context

/** The device-side access state that the MMS graphs (AppComponents, MmsDecoder) hand their handlers. */
class DeviceInfo(val context: Context)
