package app.jobs;

import a1.k_2;
import a1.z_2;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.impl.background.systemjob.SystemJobService;

public final class SystemJobInfoConverter
{
   /**
    * The tag is created once per class load and shared by every instance.
    */
   public static final String tag = z_2.f("SystemJobInfoConverter");

   public final k_2 config;

   public final ComponentName jobService;

   public final boolean enabled;

   public SystemJobInfoConverter(Context context, k_2 config, boolean enabled) {
      this.config = config;
      // The component keeps only the package and class names, not the passed context.
      Context applicationContext = context.getApplicationContext();
      this.jobService = new ComponentName(applicationContext, SystemJobService.class);
      this.enabled = enabled;
   }
}
