package com.cyrevik.zad_ssaim;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The soundboard screen as the start command drives it.
 */
public class SoundboardScreenTest extends AppOnHost {

    @Test
    public void opensWithTheShippedTracks() {
        String screen = run("show");
        assertTrue(screen, screen.contains("title: Soundboard"));
        assertTrue(screen, screen.contains("0 Bell\n") && screen.contains("1 Horn\n") && screen.contains("2 Drum roll\n")
                && screen.contains("3 Soundboard Radio\n") && screen.contains("4 Whistle\n") && screen.contains("5 Clap\n"));
    }
}
