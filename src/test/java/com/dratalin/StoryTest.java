package com.dratalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.TileMap;
import com.velreren.engine.core.base.Unit;
import java.util.Vector;
import org.junit.Test;

/** Level scripts (level 2 uses every kind of script step), winning and losing. */
public class StoryTest {

    private static final int[] BAND = {240, 0, 241, 0, 242, 0};

    private static Unit hero() throws Exception {
        return (Unit) Phone.get("hero");
    }

    private static Unit unit(int id) throws Exception {
        String[] lists = {"playerUnits", "neutralUnits"};
        for (int l = 0; l < lists.length; l++) {
            TileGraph g = (TileGraph) Phone.get(lists[l]);
            for (int i = 0; i < g.count; i++) {
                Unit u = (Unit) g.items[i];
                if (u.stats[18] == id) {
                    return u;
                }
            }
        }
        return null;
    }

    private static String effectsOn(Unit u) throws Exception {
        short key = ((TileGraph) Phone.get("pieceSelector")).getChildren(u.getId())[0];
        short[] slots = ((TileGraph) Phone.get("actionSources")).keysWithValue(key);
        StringBuffer types = new StringBuffer();
        for (int i = 0; slots != null && i < slots.length; i++) {
            types.append(((TileGraph) Phone.get("actionTypes")).getChildren(slots[i])[0]).append(' ');
        }
        return types.toString();
    }

    /** Ends the turn of the unit that acts and waits for the next player unit's turn. */
    private static void pass() throws Exception {
        Unit done = hero();
        Phone.key(9);
        long end = System.currentTimeMillis() + 30000;
        while (hero() == done || hero() == null || Phone.state() != 15 || Phone.subState() != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no next turn, state " + Phone.state() + "/" + Phone.subState());
            }
            Thread.sleep(20);
        }
    }

    /** Walks the unit that acts to a cell and waits until the walk is over (at the next state). */
    private static void walkTo(int col, int row, int state, int subState) throws Exception {
        Phone.cursor(col, row);
        Phone.key(5);
        Phone.key(5);
        Phone.waitFor(state, subState);
    }

    /** The text of the dialog on screen. */
    private static String dialog() throws Exception {
        StringBuffer[] page = ((StringBuffer[][]) Phone.get("labelPairs"))[0];
        return page[0] + " " + page[1];
    }

    @Test
    public void theStartDialogThenATileTriggerRunsItsActionsAndADialog() throws Exception {
        Phone.continueCampaign(2, BAND);
        Phone.key(5);
        Phone.waitFor(26, 1);
        assertEquals("MAGA: Cuidado: las piedras", dialog());
        Phone.key(5);
        Phone.waitFor(15, 1);
        pass();
        // The archer steps on the ambush cell: beast 13 comes at marker 45, beast 14 next to the
        // warrior, first in the queue, then the ambush dialog.
        walkTo(5, 6, 26, 1);
        assertEquals("¡Una emboscada! Salen bestias", dialog());
        Unit beast13 = unit(13);
        assertEquals(8, beast13.pos[0]);
        assertEquals(7, beast13.pos[1]);
        Unit beast14 = unit(14);
        Unit warrior = unit(240);
        assertTrue(Math.abs(beast14.pos[0] - warrior.pos[0]) <= 1 && Math.abs(beast14.pos[1] - warrior.pos[1]) <= 1);
        short key14 = ((TileGraph) Phone.get("pieceSelector")).getChildren(beast14.getId())[0];
        assertEquals(new Short(key14), ((Vector) Phone.get("queuedIds")).elementAt(0));
        Phone.key(5);
        Phone.waitFor(15, 1);
        // A one-shot trigger is gone once it has run.
        assertEquals(0, ((TileMap) Phone.get("map")).tiles[6][5]);
    }

    @Test
    public void triggerTestsChainIntoADialog() throws Exception {
        Phone.continueAt(2, BAND);
        pass();
        pass();
        // The mage on the lookout: test 4 (a player unit) chains to test 3 (beast 12 on side 4).
        walkTo(2, 5, 26, 1);
        assertEquals("ARQUERA: Esa bestia", dialog());
    }

    @Test
    public void theLeverClearsTheRubbleAndTheAltarGivesExperienceAndEffects() throws Exception {
        Phone.continueAt(2, BAND);
        TileMap map = (TileMap) Phone.get("map");
        assertNotNull(map.cellAt(1, 3)[1]);
        walkTo(0, 5, 26, 1);
        // Action 3 took the rubble off region 46.
        assertNull(map.cellAt(1, 3)[1]);
        assertNull(map.cellAt(1, 4)[1]);
        Phone.key(5);
        Phone.waitFor(15, 1);
        // Action 8: dodge on every player and side-4 unit.
        assertTrue(effectsOn(unit(241)).indexOf("20") >= 0);
        assertTrue(effectsOn(unit(12)).indexOf("20") >= 0);
        pass();
        walkTo(4, 4, 26, 1);
        assertEquals("GUERRERO: ¡Un altar antiguo!", dialog());
        Phone.key(5);
        long end = System.currentTimeMillis() + 10000;
        while (unit(240).stats[33] < 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Action 7: the warrior's experience up to 100 (his first skill); 9: a shield on the
        // archer; 10: the spring on the unit that acts, the archer.
        assertEquals(100, unit(240).stats[33]);
        assertEquals(11, unit(240).stats[29]);
        String archer = effectsOn(unit(241));
        assertTrue(archer, archer.indexOf("2 ") >= 0 && archer.indexOf("27") >= 0);
    }

    @Test
    public void aHitThatLeavesTheSpiritUnderHalfHealthRunsItsEvent() throws Exception {
        Phone.continueAt(2, BAND);
        Unit spirit = unit(11);
        spirit.stats[16] = 12;
        pass();
        Phone.cursor(3, 4);
        Phone.key(5);
        Phone.key(5);
        Phone.waitFor(26, 1);
        assertEquals("ESPÍRITU: ¡Me rindo!", dialog());
        Phone.key(5);
        Phone.waitFor(15, 1);
        // Action 0 took the spirit away; action 1 brought a spirit from the factory to the band.
        assertNull(unit(11));
        assertNotNull(unit(15));
        assertTrue(((TileGraph) Phone.get("playerUnits")).get(((TileGraph) Phone.get("pieceSelector")).getChildren(unit(15).getId())[0]) != null);
    }

    @Test
    public void aWinActionSavesAndLoadsTheNextLevel() throws Exception {
        Phone.continueAt(2, BAND);
        pass();
        pass();
        // Only a mage opens the secret passage: test 2, then action 4 to level 3.
        walkTo(0, 8, 24, 1);
        assertEquals(3, ((Short) Phone.get("anchorY")).shortValue());
        assertEquals("La fortaleza", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        javax.microedition.rms.RecordStore rs1 = javax.microedition.rms.RecordStore.openRecordStore("rs1", false);
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs1.getRecord(1)));
        rs1.closeRecordStore();
        saved.readUTF();
        assertEquals("3", saved.readUTF());
    }

    @Test
    public void theLastLevelEndsWithTheEndingTextAndGoesBackToTheMenu() throws Exception {
        Phone.continueAt(6, BAND);
        pass();
        pass();
        walkTo(0, 8, 29, 1);
        assertEquals("El señor oscuro", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(2, 0);
    }

    @Test
    public void whenAUnitWhoseEventSaysSoDiesTheGameIsLostAndCanBeRetried() throws Exception {
        Phone.continueAt(0, new int[] {240, 0, 241, 0});
        Unit warrior = hero();
        warrior.stats[16] = 1;
        // Next to the beast, which strikes on its turn.
        walkTo(1, 4, 15, 1);
        long end = System.currentTimeMillis() + 40000;
        while (Phone.state() != 27 && System.currentTimeMillis() < end) {
            if (Phone.state() == 15 && Phone.subState() == 1) {
                Phone.key(9);
            }
            Thread.sleep(50);
        }
        Phone.waitFor(27, 1);
        assertEquals("DERROTA", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(27, 2);
        Phone.key(2);
        Phone.key(5);
        // Yes: the level again, from its save.
        Phone.waitFor(24, 1);
        assertEquals(0, ((Short) Phone.get("anchorY")).shortValue());
    }
}
