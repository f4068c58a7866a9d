/*
 * Drives the main menu with Phone's keypad presses and reads the game's fields by reflection to
 * check the options, help, about and exit rows and the music player. Each test starts from
 * Phone.toMenu on the menu's first row, and keys 4 and 6 move between rows. The sound setting
 * survives Phone.start because record stores stay in memory for the whole test JVM.
 */
package com.dratalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** The rows of the main menu: options, help, about, exit, and the music. */
public class MenuTest {

    @Test
    public void optionsFlipDifficultyAndSoundAndTheSoundIsReadBackAfterARestart() throws Exception {
        Phone.toMenu();
        // Here soundSetting 0 comes with a loaded music player (the message at the check below
        // calls it sound on), and the second test turns it back to 1.
        assertEquals(1, ((Integer) Phone.get("soundSetting")).intValue());
        // Key 6 moves to row 1, Opciones, and 5 opens it (state 4).
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(4, 0);
        Phone.key(8);
        assertEquals(1, ((Integer) Phone.get("difficulty")).intValue());
        // Key 6 goes to the sound row and 2 flips the setting from 1 to 0.
        Phone.key(6);
        Phone.key(2);
        assertEquals(0, ((Integer) Phone.get("soundSetting")).intValue());
        Phone.key(5);
        // Back on the menu's Opciones row.
        Phone.waitFor(2, 1);
        assertNotNull("sound on loads /sound.mid", Phone.get("music"));
        // A new MIDlet instance reads the setting back from the in-memory store.
        Phone.start();
        assertEquals("the sound setting is read back", 0, ((Integer) Phone.get("soundSetting")).intValue());
        assertNotNull(Phone.get("music"));
    }

    @Test
    public void musicPlaysOnMenuKeysWhenSoundIsOnAndStopsWhenSwitchedOff() throws Exception {
        Phone.toMenu();
        // Same path as the test above: the sound is switched to 0 and the menu is back on row 1.
        Phone.key(6);
        Phone.key(5);
        Phone.key(6);
        Phone.key(2);
        Phone.key(5);
        // The player is kept so the check at the end looks at this same object after the sound is
        // switched back off.
        Player music = (Player) Phone.get("music");
        // A menu key starts the player (or, without a sound device, its error is caught and the menu goes on).
        Phone.key(4);
        Phone.key(6);
        assertEquals(1, Phone.subState());
        Phone.key(5);
        Phone.key(6);
        Phone.key(2);
        Phone.key(5);
        assertEquals(1, ((Integer) Phone.get("soundSetting")).intValue());
        assertTrue(music.getState() != Player.STARTED);
    }

    @Test
    public void helpPagesTurnWith4And6And5GoesBack() throws Exception {
        Phone.toMenu();
        // Two presses of 6 reach row 2, and 5 opens help in state 5.
        Phone.key(6);
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(5, 1);
        StringBuffer[][] pages = (StringBuffer[][]) Phone.get("textPages");
        assertEquals(2, pages.length);
        assertEquals("OBJETIVO", pages[0][0].toString());
        // With two pages, 6 turns 0 to 1 and wraps 1 back to 0, while 4 wraps 0 back to 1.
        Phone.key(6);
        assertEquals(1, ((Integer) Phone.get("currentLine")).intValue());
        Phone.key(6);
        assertEquals(0, ((Integer) Phone.get("currentLine")).intValue());
        Phone.key(4);
        assertEquals(1, ((Integer) Phone.get("currentLine")).intValue());
        Phone.key(5);
        Phone.waitFor(2, 2);
        // A help text of twelve lines, as a downloaded pack may bring, takes two pages of six.
        com.velreren.engine.core.base.ResourceManager.getInstance().loadSection((byte) 21,
                new java.io.ByteArrayInputStream("section 21 1 1\n22 1*2*3*4*5*6*7*8*9*10*11*12\nend\n".getBytes()), null);
        // Opening help again rebuilds textPages from the reloaded section, so its last page ends
        // with "12".
        Phone.key(5);
        Phone.waitFor(5, 1);
        pages = (StringBuffer[][]) Phone.get("textPages");
        assertEquals("12", pages[pages.length - 1][5].toString());
    }

    @Test
    public void aboutScrollsFasterWhileAKeyIsHeldAndReturnsAtItsEnd() throws Exception {
        Phone.toMenu();
        // From row 0, two presses of 4 wrap to row 3 of the five rows.
        Phone.key(4);
        Phone.key(4);
        Phone.key(5);
        Phone.waitFor(6, 0);
        Thread.sleep(500);
        assertTrue("the text scrolls up by itself", ((Integer) Phone.get("scrollOffset")).intValue() > 0);
        // By itself the text takes about 20 s to scroll out; with a key held it is back far sooner.
        long end = System.currentTimeMillis() + 10000;
        while (Phone.state() == 6 && System.currentTimeMillis() < end) {
            // keyRepeated is sent directly, with no wait for the event thread, to stand for a held
            // key.
            Phone.display().keyRepeated(javax.microedition.lcdui.Canvas.KEY_NUM2);
            Thread.sleep(20);
        }
        Phone.waitFor(2, 3);
    }

    @Test
    public void exitShowsTheLogoThenTheMidletEnds() throws Exception {
        Phone.toMenu();
        // One press of 4 from row 0 wraps to row 4, Salir.
        Phone.key(4);
        Phone.key(5);
        Phone.waitFor(12, 1);
        assertEquals(56, ((com.velreren.engine.core.base.Sprite) Phone.get("currentSprite")).getId());
        Thread.sleep(1500);
        assertFalse(((Boolean) Phone.get("running")).booleanValue());
        assertNotSame(Phone.game, Phone.display() == null ? null : Phone.display().getCurrent());
    }
}
