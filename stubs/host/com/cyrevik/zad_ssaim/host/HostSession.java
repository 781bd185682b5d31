// The app's session on Robolectric, started by AppHost (stubs/). It is not a test.
package com.cyrevik.zad_ssaim.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the app's launcher screen on the stand-in host and runs the commands on it until they end
 * or "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    @Test
    public void run() throws IOException {
        AndroidHost host = new AndroidHost(System.out, new File("stubs/web"));
        host.start();
        try {
            host.show();
            String commands = System.getProperty("host.commands", "").trim();
            if (commands.length() > 0) {
                for (String command : commands.split(";")) {
                    if (command.trim().equals("quit")) {
                        break;
                    }
                    host.run(command);
                }
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                if (line.trim().length() > 0) {
                    host.run(line);
                }
            }
        } finally {
            host.stop();
        }
    }
}
