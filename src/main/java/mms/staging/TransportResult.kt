package mms.staging

/** What handing a PDU to the SmsManager transport came to. */
sealed interface TransportResult
