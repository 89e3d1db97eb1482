/*
 * Plays the MIDlet through its keys, using Phone. Each test calls start with optional settings
 * bytes, which the first test reads back as sound, vibrate and level count, then presses keys and
 * waits on canvas fields until a screen or state is reached. Phone.press waits for the game loop
 * to see both the press and the release, so the checks after it see the handled key. Menus are
 * checked through the labels they show, sounds through the stub's playing flag, and saving through
 * the bytes in "AstroPrefs".
 */
package Astro;

import static Astro.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** One test for each thing a player does, played through the keys on the running MIDlet. */
public class PlayTest {
    /**
     * Each distinct menu text seen by watch, its lines joined with spaces, in order of first
     * sight. JUnit makes a new instance for each test, so the list starts empty every time.
     */
    List<String> shown = new ArrayList<>();

    /**
     * Runs after every test, passed or failed, so a failed wait still stops the game loop.
     */
    @After
    public void stop() throws Exception {
        end();
    }

    /** Waits, noting each menu text that shows meanwhile. */
    void watch(String what, java.util.function.BooleanSupplier condition) throws Exception {
        waitFor(what, () -> {
            String[] m = menu();
            // Polled about once a millisecond by waitFor, so a text is noted once however long it
            // shows, and an empty menu is never noted.
            if (m.length > 0 && !shown.contains(String.join(" ", m))) shown.add(String.join(" ", m));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void start_loadsSettingsShowsSplashAndTitleWithTune() throws Exception {
        start(new byte[] {1, 0, 3});
        assertEquals(1, c.soundSetting);
        assertEquals(0, c.vibrateSetting);
        assertEquals(3, c.levelCount);
        title();
        assertNull("the splash was shown", c.loadingImage);
        // The panel ends centred: with a 128-pixel screen and a 48-pixel panel, titleY must be
        // (128 - 48) / 2 = 40.
        assertEquals("the panel slid to the middle", (c.screenHeight - c.renderer.portaImage.getHeight()) / 2, c.titleY);
        assertTrue(c.renderer.sounds[1].playing);
        // Pausing and resuming through the MIDlet access must not build a new canvas.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        assertSame("a resume keeps the running game", c, ((Game) org.microemu.MIDletBridge.getCurrentMIDlet()).canvas);
    }

    @Test
    public void start_aStoredLevelOutOfRangeCountsAsLevel1() throws Exception {
        // Level byte 11 is refused and read as 1, while 10 is accepted, as the winning test stores
        // it.
        start(new byte[] {1, 1, 11});
        assertEquals(1, c.levelCount);
    }

    @Test
    public void titleMenu_controlsHelpThenMainMenu() throws Exception {
        start(null);
        title();
        press(KEY_7);
        assertEquals("Menu Controls", menu()[0]);
        press(KEY_5);
        assertArrayEquals(new String[] {"Start", "Sound is ON", "Vibrate is ON", "Controls", "Credits", "Exit game"}, menu());
        // Nine downs on six lines stop on the last line, index 5, so the selection clamps rather
        // than wraps.
        pressAll(KEY_8, 9);
        assertEquals(5, c.menu.selectedIndex);
        press(KEY_2);
        assertEquals(4, c.menu.selectedIndex);
        press(KEY_STAR);
        assertEquals(0, c.menu.state);
        assertEquals(54, c.state);
    }

    @Test
    public void startGame_landingWalkThenLoadingThenLevel1() throws Exception {
        start(null);
        title();
        // Two presses of 5 bring up the main menu with Start selected, as the other tests rely on,
        // and the third picks Start.
        pressAll(KEY_5, 3);
        watch("the astronaut walks out", () -> c.introPhase == 14 && c.playerVisible == 1);
        watch("level 1", () -> c.stage == 1 && c.state == 54);
        // The landing shows no menu text; only Loading and then Level 1 appear, in that order.
        assertEquals("[Loading, Level 1]", shown.toString());
        assertEquals(1, c.playerVisible);
        assertEquals(0, c.introActive);
        // Both hold one array, so tile changes made by the rules show in drawing without a copy.
        assertSame("the renderer draws the live map", c.tileBuffer, c.renderer.tileMap.mapData);
    }

    @Test
    public void inGameMenu_continueTryAgainRestart() throws Exception {
        start(null);
        playLevel1();
        press(KEY_STAR);
        assertArrayEquals(new String[] {"Continue", "Try Again", "Sound is ON", "Vibrate is ON", "Controls", "Restart"}, menu());
        press(KEY_5);
        assertEquals(54, c.state);
        assertEquals(0, c.menu.state);

        press(KEY_6);
        // One press of 6 is taken to move the astronaut 2 pixels, so startX is its spawn x, where
        // Try Again must put it back.
        int startX = c.playerX - 2;
        press(KEY_STAR);
        press(KEY_8);
        press(KEY_5);
        // State 5 is the lost try, seen before the level reloads.
        waitFor("the try is lost", () -> c.playerState == 5);
        waitFor("the level starts over", () -> c.state == 54 && c.playerState == 0 && c.playerX == startX);
        assertEquals(1, c.stage);

        press(KEY_STAR);
        // Five downs reach Restart, the sixth line, which ends the game by way of GAME OVER back
        // to the title.
        pressAll(KEY_8, 5);
        press(KEY_5);
        watch("the title", () -> c.stage == 0 && c.introPhase == 2);
        assertTrue(shown.toString(), shown.contains("GAME OVER"));
    }

    @Test
    public void startFrom_playsFromTheChosenLevel() throws Exception {
        start(new byte[] {1, 1, 3});
        title();
        pressAll(KEY_5, 2);
        assertEquals("Start From... ", menu()[1]);
        press(KEY_8);
        press(KEY_5);
        // Levels are listed highest first, so one down picks Level 2.
        assertArrayEquals(new String[] {"Level 3", "Level 2", "Level 1"}, menu());
        press(KEY_8);
        press(KEY_5);
        watch("level 2", () -> c.stage == 2 && c.state == 54);
        assertTrue(shown.toString(), shown.contains("Level 2"));
    }

    @Test
    public void soundAndVibrate_actAtOnceAndAreSavedForTheNextStart() throws Exception {
        start(null);
        title();
        // The down goes to the Sound line; each 5 flips it and starts or stops the title tune at
        // once.
        pressAll(KEY_5, 2);
        press(KEY_8);
        press(KEY_5);
        assertEquals("Sound is OFF", menu()[1]);
        assertFalse("the title tune stops", c.renderer.sounds[1].playing);
        press(KEY_5);
        assertTrue("and starts again", c.renderer.sounds[1].playing);
        press(KEY_5);
        press(KEY_8);
        press(KEY_5);
        assertEquals(0, c.vibrateSetting);
        // Called directly on the test thread; with sound 0, playSound does not start sound 2.
        c.renderer.playSound(2, 1);
        assertFalse("with sound off no sound plays", c.renderer.sounds[2].playing);
        // From Vibrate at index 2, three downs reach Exit game at index 5.
        pressAll(KEY_8, 3);
        press(KEY_5);
        // Exiting ends the loop; the join lets the save finish before stored opens the record.
        c.thread.join();
        assertArrayEquals(new byte[] {0, 0, 1}, stored());

        restart();
        assertEquals(0, c.soundSetting);
        assertEquals(0, c.vibrateSetting);
    }

    @Test
    public void controlsAndCredits_scrollUpThenTheMenuReturns() throws Exception {
        start(null);
        title();
        pressAll(KEY_5, 2);
        pressAll(KEY_8, 3);
        press(KEY_5);
        assertEquals("Controls", menu()[0]);
        int top = c.menu.scrollOffset;
        waitFor("the text scrolls up", () -> c.menu.scrollOffset < top - 20);
        waitFor("the menu returns", () -> c.menu.state == 3 && "Start".equals(menu()[0]));
        // Four downs reach Credits at index 4 only if the returned menu starts on Start again;
        // from Controls they would stop on Exit game.
        pressAll(KEY_8, 4);
        press(KEY_5);
        assertEquals("ASTRO 3003", menu()[0]);
        waitFor("the menu returns", () -> c.menu.state == 3 && "Start".equals(menu()[0]));
    }

    @Test
    public void exitGame_endsTheLoopSavesAndDestroys() throws Exception {
        start(null);
        title();
        // Starting with no settings already saves a record with level byte 0; exiting saves it
        // again with 1.
        assertArrayEquals(new byte[] {1, 1, 0}, stored());
        pressAll(KEY_5, 2);
        pressAll(KEY_8, 5);
        press(KEY_5);
        // The join is bounded, so a loop that never ends fails the next assert instead of hanging
        // the run.
        c.thread.join(10000);
        assertFalse(c.thread.isAlive());
        assertArrayEquals(new byte[] {1, 1, 1}, stored());
        assertNull("the renderer released its tile map", c.renderer.tileMap.mapData);
        assertTrue("back to the launcher", org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }

    @Test
    public void win_afterLevel10TheEndingPlaysThenTheTitle() throws Exception {
        start(new byte[] {1, 1, 10});
        title();
        pressAll(KEY_5, 2);
        // The down goes to Start From, 5 opens the level list with Level 10 first, and the next 5
        // picks it.
        press(KEY_8);
        press(KEY_5);
        press(KEY_5);
        waitFor("level 10", () -> c.stage == 10 && c.state == 54);
        // KEY_9 ends the level at once; after level 10 this leads to the ending, completed with
        // stage 0, instead of a level 11.
        press(KEY_9);
        waitFor("the ending", () -> c.completed == 1 && c.stage == 0 && c.introPhase == 21);
        waitFor("into the rocket", () -> c.introPhase == 23);
        assertEquals(0, c.playerVisible);
        waitFor("take off", () -> c.introPhase == 26);
        waitFor("the title", () -> c.introPhase == 2 && c.state == 54);
    }

    @Test
    public void keys7And9_nextItemAndEndTheLevel() throws Exception {
        start(null);
        playLevel1();
        for (int item = 1; item <= 5; item++) {
            press(KEY_7);
            // Each 7 moves to the next item, 1, 2, 3, 4, then back to 0 on the fifth press, which
            // is what item % 5 gives.
            assertEquals(item % 5, c.activeItem);
        }
        press(KEY_9);
        watch("level 2", () -> c.stage == 2 && c.state == 54);
        assertEquals("[Level Completed, Level 2]", shown.toString());
        assertEquals("the highest level reached", 2, c.levelCount);
    }
}
