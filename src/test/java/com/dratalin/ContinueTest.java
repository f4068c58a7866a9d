package com.dratalin;

import static org.junit.Assert.assertEquals;

import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.Unit;
import org.junit.Test;

/** A campaign saved at the start of a level is continued from the main menu. */
public class ContinueTest {

    private static Unit unit(int id) throws Exception {
        TileGraph g = (TileGraph) Phone.get("playerUnits");
        for (int i = 0; i < g.count; i++) {
            Unit u = (Unit) g.items[i];
            if (u.stats[18] == id) {
                return u;
            }
        }
        return null;
    }

    private static void pass() throws Exception {
        Object done = Phone.get("hero");
        Phone.key(9);
        long end = System.currentTimeMillis() + 30000;
        while (Phone.get("hero") == done || Phone.get("hero") == null || Phone.state() != 15 || Phone.subState() != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no next turn");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void continueLoadsTheLevelSavedAtItsStartWithTheUnitsExperience() throws Exception {
        Phone.continueAt(2, new int[] {240, 90, 241, 20, 242, 0});
        pass();
        pass();
        // The mage takes the passage: level 3 starts and the game saves it with the band.
        Phone.cursor(0, 8);
        Phone.key(5);
        Phone.key(5);
        Phone.waitFor(24, 1);
        Phone.key(5);
        Phone.waitFor(15, 1);
        Phone.key(0);
        Phone.waitFor(23, 3);
        Phone.key(4);
        Phone.key(5);
        Phone.waitFor(2, 0);
        assertEquals("Continuar", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(24, 1);
        assertEquals(3, ((Short) Phone.get("anchorY")).shortValue());
        Phone.key(5);
        Phone.waitFor(15, 1);
        assertEquals(90, unit(240).stats[33]);
        assertEquals(11, unit(240).stats[29]);
        assertEquals(20, unit(241).stats[33]);
    }
}
