package com.lannerix.jennamessages.receivers

import O1.MmsWapPushReader
import Q1.AppComponents
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class IncomingMmsReceiver : BroadcastReceiver() {
    init {
        // The WAP push reader reference is built but not wired up.
        MmsWapPushReader()::read
    }

    val receiveCapabilityFunction = AppComponents::receiveCapability

    override fun onReceive(context: Context, intent: Intent) {
        // If receiveCapability throws, the broadcast keeps result code 2; only a normal return
        // sets 4.
        resultCode = 2
        receiveCapabilityFunction(context)
        resultCode = 4
        Log.w("IncomingMmsReceiver", "Incoming MMS ingress durability is not enabled")
    }
}
