package com.cyrevik.zad_ssaim;

import com.cyrevik.zad_ssaim.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

/**
 * The soundboard screen as the start command drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {
    private AndroidHost host;

    @Before
    public void start() throws Exception {
        host = new AndroidHost(new PrintStream(new ByteArrayOutputStream()), new File("stubs/web"));
        host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void opensWithTheShippedTracks() {
        String screen = host.run("show");
        assertTrue(screen, screen.contains("title: Soundboard"));
        assertTrue(screen, screen.contains("0 Bell\n") && screen.contains("1 Horn\n") && screen.contains("2 Drum roll\n")
                && screen.contains("3 Soundboard Radio\n") && screen.contains("4 Whistle\n") && screen.contains("5 Clap\n"));
    }
}
