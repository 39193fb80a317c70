package app.compose.coroutines

/** A send result; [Ready] carries its source string. */
internal interface SendResult
