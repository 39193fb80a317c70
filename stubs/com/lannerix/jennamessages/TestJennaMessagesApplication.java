// The application class Robolectric uses for the start and the tests (it picks Test<Application>
// in the same package): registers the stand-ins in stubs/ before the app starts.
package com.lannerix.jennamessages;

import com.lannerix.jennamessages.stubs.LocalBackend;

public class TestJennaMessagesApplication extends JennaMessagesApplication {
    @Override
    public void onCreate() {
        LocalBackend.start(this);
        super.onCreate();
    }
}
