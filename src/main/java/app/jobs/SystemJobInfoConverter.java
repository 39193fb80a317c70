/*
 * Stores the work configuration, a flag and the component of the system job service that jobs are
 * sent to. It resolves the component from the application context, so the caller's context type
 * does not matter.
 */
package app.jobs;

import androidx.work.Configuration;
import androidx.work.Logger;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.impl.background.systemjob.SystemJobService;

public final class SystemJobInfoConverter
{
   public static final String tag = Logger.tagWithPrefix("SystemJobInfoConverter");

   public final Configuration config;

   public final ComponentName jobService;

   public final boolean enabled;

   public SystemJobInfoConverter(Context context, Configuration config, boolean enabled) {
      this.config = config;
      Context applicationContext = context.getApplicationContext();
      // ComponentName takes its package from applicationContext, so jobs always point at this
      // app's own SystemJobService.
      this.jobService = new ComponentName(applicationContext, SystemJobService.class);
      this.enabled = enabled;
   }
}
