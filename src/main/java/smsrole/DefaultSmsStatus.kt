package smsrole

/** The default-SMS check of the conversation screen reads the messaging-access permissions. */
typealias DefaultSmsStatus = access.MessagingAccess
