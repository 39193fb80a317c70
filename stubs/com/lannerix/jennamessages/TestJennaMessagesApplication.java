package com.lannerix.jennamessages;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.mms4.MmsUtils;
import com.lannerix.jennamessages.stubs.ClassificationHandler;
import com.lannerix.jennamessages.stubs.LocalBackend;
import com.lannerix.jennamessages.stubs.TelephonyProviderStub;
import org.robolectric.Robolectric;

/**
 * The application under Robolectric (used for JennaMessagesApplication automatically): it
 * registers the stand-ins of stubs/ before the app's own start runs.
 */
public class TestJennaMessagesApplication extends JennaMessagesApplication {
    @Override
    public void onCreate() {
        // WorkManager, as its startup provider in the merged manifest would start it.
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The classification server, and the setting that points the app at it.
        System.setProperty(MmsUtils.SERVER_URL_PROPERTY,
                LocalBackend.get().handle("/classify", new ClassificationHandler()).url());
        Robolectric.setupContentProvider(TelephonyProviderStub.class, "sms");
        super.onCreate();
    }
}
