/*
 * The application as Robolectric starts it for the start and the tests (it picks a class named
 * Test<ApplicationClass> automatically): registers the stand-ins of stubs/ for what the Android
 * host or outside services provide, then starts the real application.
 */
package com.lannerix.jennamessages;

import com.lannerix.jennamessages.stubs.LocalBackend;
import com.lannerix.jennamessages.stubs.TelephonyProviderStub;

public class TestJennaMessagesApplication extends JennaMessagesApplication {
    @Override
    public void onCreate() {
        TelephonyProviderStub.register();
        LocalBackend.start(this);
        super.onCreate();
    }
}
