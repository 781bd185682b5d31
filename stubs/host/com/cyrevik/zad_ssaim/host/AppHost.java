// The app's start command (stubs/): runs the app on Robolectric, the stand-in Android host. It is
// not part of the app and not a test.
package com.cyrevik.zad_ssaim.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric and runs the commands given as arguments, separated by ";",
 * or else those read from standard input, one per line.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void main(String[] args) throws IOException {
        // The session runs in Robolectric's own class loader; system properties cross over.
        System.setProperty("host.commands", String.join(" ", args));
        // Robolectric's own chatter goes to a log file, so standard output shows the screen only.
        PrintStream console = System.err;
        new File("target").mkdirs();
        System.setErr(new PrintStream(new FileOutputStream("target/host.log"), true));
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            console.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
