package recording

/** The voice recorder could not be set up or started; the recorder and its file are already released. */
object RecordingFailure
