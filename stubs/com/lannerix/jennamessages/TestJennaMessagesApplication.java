/*
 * The application as Robolectric starts it for the start and the tests (it picks a class named
 * Test<ApplicationClass> automatically): registers the stand-ins of stubs/ for what the Android
 * host or outside services provide, then starts the real application.
 */
package com.lannerix.jennamessages;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.mms4.MmsUtils;
import com.lannerix.jennamessages.account.GoogleAuthManager;
import com.lannerix.jennamessages.stubs.ContactsProviderStub;
import com.lannerix.jennamessages.stubs.LocalBackend;
import com.lannerix.jennamessages.stubs.TelephonyProviderStub;

public class TestJennaMessagesApplication extends JennaMessagesApplication {
    @Override
    public void onCreate() {
        TelephonyProviderStub.register();
        ContactsProviderStub.register();
        // WorkManager, as its startup provider in the merged manifest would start it.
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The backend (user sync, classification), and the settings that point the app at it.
        System.setProperty(MmsUtils.SERVER_URL_PROPERTY, LocalBackend.start(this).baseUrl());
        System.setProperty(GoogleAuthManager.SERVER_CLIENT_ID_PROPERTY, LocalBackend.SERVER_CLIENT_ID);
        // Each test's app gets its own AI database: the shared instance would outlive the test's
        // files and let one test's workers write into the next test's rows.
        try {
            java.lang.reflect.Field instance = app.ai.store.AiSupport.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Likewise the incoming MMS graph, built on the application it first saw.
            java.lang.reflect.Field components = app.mms.AppComponents.class.getDeclaredField("components");
            components.setAccessible(true);
            components.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
