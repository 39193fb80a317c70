package mms.staging;

import android.media.MediaRecorder;

import java.io.File;

/**
 * Pairs a recorder with its output file. Only stopped can change.
 */
public final class RecorderSession {
   public final MediaRecorder recorder;
   public boolean stopped;
   public final File outputFile;

   public RecorderSession(MediaRecorder recorder, File outputFile) {
      this.recorder = recorder;
      this.outputFile = outputFile;
   }
}
