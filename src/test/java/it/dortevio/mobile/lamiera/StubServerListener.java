package it.dortevio.mobile.lamiera;

import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Starts the stub server once for the test run, outside Robolectric's sandbox, and points the
 * app's backend setting (lamiera.url, read by CommonMethods.URL) at it.
 */
public class StubServerListener extends RunListener {

    public StubServerListener() throws java.io.IOException {
        System.setProperty("lamiera.url", StubServer.start(0).url());
    }
}
