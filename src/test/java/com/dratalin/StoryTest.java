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

    /**
     * Three units, 240, 241 and 242, all at 0 experience.
     */
    private static final int[] BAND = {240, 0, 241, 0, 242, 0};

    /** The text of the dialog on screen. */
    private static String dialog() throws Exception {
        StringBuffer[] page = ((StringBuffer[][]) Phone.get("textPages"))[0];
        // The first two lines of the first page, joined with a space.
        return page[0] + " " + page[1];
    }

    /** The campaign's save as the game wrote it (record 1 of "rs1"). */
    private static java.io.DataInputStream savedCampaign() throws Exception {
        javax.microedition.rms.RecordStore rs1 = javax.microedition.rms.RecordStore.openRecordStore("rs1", false);
        // The first record added to a store gets id 1.
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs1.getRecord(1)));
        rs1.closeRecordStore();
        return saved;
    }

    @Test
    public void theStartDialogThenATileTriggerRunsItsActionsAndADialog() throws Exception {
        // Stops at the briefing, so the start dialog can be checked.
        Phone.continueCampaign(2, BAND);
        Phone.key(5);
        Phone.waitFor(26, 1);
        assertEquals("MAGA: Cuidado: las piedras", dialog());
        Phone.key(5);
        Phone.waitFor(15, 1);
        Phone.pass();
        // The archer steps on the ambush cell: beast 13 comes at marker 45, beast 14 next to the
        // warrior, first in the queue, then the ambush dialog.
        Phone.act(5, 6, 26, 1);
        assertEquals("¡Una emboscada! Salen bestias", dialog());
        Unit beast13 = Phone.unit(13);
        assertEquals(8, beast13.pos[0]);
        assertEquals(7, beast13.pos[1]);
        Unit beast14 = Phone.unit(14);
        Unit warrior = Phone.unit(240);
        assertTrue(Math.abs(beast14.pos[0] - warrior.pos[0]) <= 1 && Math.abs(beast14.pos[1] - warrior.pos[1]) <= 1);
        short key14 = ((TileGraph) Phone.get("unitKeys")).getChildren(beast14.getId())[0];
        // The queue holds Short keys, and equals compares their values.
        assertEquals(new Short(key14), ((Vector) Phone.get("neutralQueue")).elementAt(0));
        Phone.key(5);
        Phone.waitFor(15, 1);
        // A one-shot trigger is gone once it has run.
        assertEquals(0, ((TileMap) Phone.get("unitLayer")).tiles[6][5]);
    }

    @Test
    public void triggerTestsChainIntoADialog() throws Exception {
        Phone.continueAt(2, BAND);
        Phone.pass();
        Phone.pass();
        // The mage on the lookout: test 4 (a player unit) chains to test 3 (beast 12 on side 4).
        Phone.act(2, 5, 26, 1);
        assertEquals("ARQUERA: Esa bestia", dialog());
    }

    @Test
    public void theLeverClearsTheRubbleAndTheAltarGivesExperienceAndEffects() throws Exception {
        Phone.continueAt(2, BAND);
        TileMap map = (TileMap) Phone.get("unitLayer");
        assertNotNull(map.cellAt(1, 3)[1]);
        // The warrior steps on 0,5, the lever.
        Phone.act(0, 5, 26, 1);
        // Action 3 took the rubble off region 46.
        assertNull(map.cellAt(1, 3)[1]);
        assertNull(map.cellAt(1, 4)[1]);
        Phone.key(5);
        Phone.waitFor(15, 1);
        // Action 8: dodge on every player and side-4 unit.
        assertTrue(Phone.effectsOn(Phone.unit(241)).indexOf("20") >= 0);
        assertTrue(Phone.effectsOn(Phone.unit(12)).indexOf("20") >= 0);
        // The archer's turn: she steps on the altar at 4,4.
        Phone.pass();
        Phone.act(4, 4, 26, 1);
        assertEquals("GUERRERO: ¡Un altar antiguo!", dialog());
        Phone.key(5);
        long end = System.currentTimeMillis() + 10000;
        // The experience rises over time, so this waits for 100 for up to 10 s.
        while (Phone.unit(240).stats[33] < 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Action 7: the warrior's experience up to 100 (his first skill); 9: a shield on the
        // archer; 10: the spring on the unit that acts, the archer.
        assertEquals(100, Phone.unit(240).stats[33]);
        assertEquals(11, Phone.unit(240).stats[29]);
        String archer = Phone.effectsOn(Phone.unit(241));
        assertTrue(archer, archer.indexOf("2 ") >= 0 && archer.indexOf("27") >= 0);
    }

    @Test
    public void aHitThatLeavesTheSpiritUnderHalfHealthRunsItsEvent() throws Exception {
        Phone.continueAt(2, BAND);
        Unit spirit = Phone.unit(11);
        // Health 12, so the archer's hit leaves it under half.
        spirit.stats[16] = 12;
        Phone.pass();
        Phone.act(3, 4, 26, 1);
        assertEquals("ESPÍRITU: ¡Me rindo!", dialog());
        Phone.key(5);
        Phone.waitFor(15, 1);
        // Action 0 took the spirit away; action 1 brought a spirit from the factory to the band.
        assertNull(Phone.unit(11));
        assertNotNull(Phone.unit(15));
        // The new spirit 15 is in the band, found by its key.
        assertTrue(((TileGraph) Phone.get("playerUnits")).get(((TileGraph) Phone.get("unitKeys")).getChildren(Phone.unit(15).getId())[0]) != null);
    }

    @Test
    public void aWinActionSavesAndLoadsTheNextLevel() throws Exception {
        Phone.continueAt(2, BAND);
        Phone.pass();
        Phone.pass();
        // Only a mage opens the secret passage: test 2, then action 4 to level 3.
        Phone.act(0, 8, 24, 1);
        assertEquals(3, ((Short) Phone.get("levelIndex")).shortValue());
        assertEquals("La fortaleza", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        java.io.DataInputStream saved = savedCampaign();
        // Skips the entry count.
        saved.readUTF();
        assertEquals("3", saved.readUTF());
    }

    @Test
    public void theLastLevelEndsWithTheEndingTextAndGoesBackToTheMenu() throws Exception {
        Phone.continueAt(6, BAND);
        Phone.pass();
        Phone.pass();
        // Level 6 is the last, so the passage leads to the ending (29/1) and not the briefing.
        Phone.act(0, 8, 29, 1);
        assertEquals("El señor oscuro", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(2, 0);
    }

    @Test
    public void whenAUnitWhoseEventSaysSoDiesTheGameIsLostAndCanBeRetried() throws Exception {
        Phone.continueAt(0, new int[] {240, 0, 241, 0});
        Unit warrior = Phone.activeUnit();
        // Health 1, so one blow kills him.
        warrior.stats[16] = 1;
        // Next to the beast, which strikes on its turn.
        Phone.act(1, 4, 15, 1);
        long end = System.currentTimeMillis() + 40000;
        // Player turns are passed until the defeat screen (27), for up to 40 s.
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
        // In the retry question (27/2), 2 picks yes and 8 picks no.
        Phone.key(2);
        Phone.key(5);
        // Yes: the level again, from its save.
        Phone.waitFor(24, 1);
        assertEquals(0, ((Short) Phone.get("levelIndex")).shortValue());
    }

    @Test
    public void aNewCampaignAfterADefeatStartsWithoutTheLostBattlesUnits() throws Exception {
        // 45 experience for both units, so the save holds units to lose.
        Phone.continueAt(0, new int[] {240, 45, 241, 45});
        Phone.kill(Phone.unit(240));
        Phone.waitFor(27, 1);
        Phone.key(5);
        Phone.waitFor(27, 2);
        // No: back to the menu, then a new campaign over the save.
        Phone.key(8);
        Phone.key(5);
        Phone.waitFor(2, 0);
        // The save puts Continuar on row 0, so 6 moves to Nuevo juego on row 1.
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(3, 0);
        // 5 through 3/0 and 8/1 to the new campaign's briefing (24/1).
        Phone.key(5);
        Phone.waitFor(8, 1);
        Phone.key(5);
        Phone.waitFor(24, 1);
        java.io.DataInputStream saved = savedCampaign();
        // Only the entry count and the level: no units.
        assertEquals("2", saved.readUTF());
    }

    @Test
    public void unitsThatComeAfterADeathTakeNoLivingUnitsPlace() throws Exception {
        Phone.continueAt(2, BAND);
        // The spirit dies, then the archer springs the ambush: beasts 13 and 14 join the soldier
        // and beast 12 on side 4.
        Phone.kill(Phone.unit(11));
        Phone.waitFor(15, 1);
        Phone.pass();
        Phone.act(5, 6, 26, 1);
        // Soldier 10, beast 12 and beasts 13 and 14. The spirit's death leaves no gap they fill.
        assertEquals(4, ((TileGraph) Phone.get("neutralUnits")).count);
        int[] ids = {10, 12, 13, 14};
        for (int i = 0; i < ids.length; i++) {
            assertNotNull("unit " + ids[i], Phone.unit(ids[i]));
        }
    }
}
