package app.mms

import app.mms3.MmsRetrieveConf

/** The payload was parsed to [retrieveConf]. */
internal data class Parsed(val retrieveConf: MmsRetrieveConf) : SubscriptionPolicy
