package com.dratalin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A campaign saved at the start of a level is continued from the main menu. */
public class ContinueTest {

    @Test
    public void continueLoadsTheLevelSavedAtItsStartWithTheUnitsExperience() throws Exception {
        // Saves level 2 with unit 240 at 90 experience, 241 at 20 and 242 at 0. The two passes end
        // the first two units' turns, which gives the mage the turn.
        Phone.continueAt(2, new int[] {240, 90, 241, 20, 242, 0});
        Phone.pass();
        Phone.pass();
        // The mage takes the passage: level 3 starts and the game saves it with the band.
        Phone.act(0, 8, 24, 1);
        Phone.key(5);
        Phone.waitFor(15, 1);
        Phone.quitToMenu();
        // A save now exists, so the menu's first row is Continuar.
        assertEquals("Continuar", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(24, 1);
        assertEquals(3, ((Short) Phone.get("levelIndex")).shortValue());
        Phone.key(5);
        Phone.waitFor(15, 1);
        // The level 3 save kept the experience 240 and 241 had at level 2.
        assertEquals(90, Phone.unit(240).stats[33]);
        assertEquals(11, Phone.unit(240).stats[29]);
        assertEquals(20, Phone.unit(241).stats[33]);
    }
}
