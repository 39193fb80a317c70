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
import com.lannerix.jennamessages.stubs.ClassificationHandler;
import com.lannerix.jennamessages.stubs.LocalBackend;
import com.lannerix.jennamessages.stubs.ContactsProviderStub;
import com.lannerix.jennamessages.stubs.TelephonyProviderStub;
import com.lannerix.jennamessages.stubs.UserSyncHandler;

public class TestJennaMessagesApplication extends JennaMessagesApplication {
    @Override
    public void onCreate() {
        // WorkManager, as its startup provider in the merged manifest would start it.
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The classification server, and the setting that points the app at it.
        System.setProperty(MmsUtils.SERVER_URL_PROPERTY,
                LocalBackend.get().handle("/classify", new ClassificationHandler()).url());
        // The user sync on the same server, and the OAuth client its Google sign-in asks tokens for.
        LocalBackend.get().handle("/users", UserSyncHandler.get());
        System.setProperty(GoogleAuthManager.SERVER_CLIENT_ID_PROPERTY, UserSyncHandler.SERVER_CLIENT_ID);
        TelephonyProviderStub.register();
        ContactsProviderStub.register();
        super.onCreate();
    }
}
