package com.cyrevik.zad_ssaim;

import com.cyrevik.zad_ssaim.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Starts the app on the stand-in host, as the start command does, before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppOnHost {
    protected AndroidHost host;

    @Before
    public void startApp() throws IOException {
        host = new AndroidHost(new PrintStream(new ByteArrayOutputStream()), new File("stubs/web"));
        host.start();
    }

    @After
    public void stopApp() {
        host.stop();
    }

    /**
     * Runs the commands in turn.
     *
     * @return what the screen printed after the last one
     */
    protected String run(String... commands) {
        String screen = "";
        for (String command : commands) {
            screen = host.run(command);
        }
        return screen;
    }
}
