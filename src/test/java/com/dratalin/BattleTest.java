/*
 * Plays the game through the Phone helper as a player would, by key codes, and checks the game's
 * exposed state after each step: menu lines, record stores, loading progress, unit tables, cursor
 * data, unit positions, stats and sub-states. All tests but the first start from Phone.toBattle.
 * Phone.waitFor is given a pair of numbers, so the checks that follow run only once the game has
 * reached that pair. Units are read back from the TileGraph tables the game exposes, and map cells
 * through TileMap.cellAt, where slot 1 holds a Unit and slot 0 another object.
 */
package com.dratalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velreren.engine.core.base.Effect;
import com.velreren.engine.core.base.ImageSource;
import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.TileMap;
import com.velreren.engine.core.base.Unit;
import org.junit.Test;

/** A new campaign up to its first battle, and what the player does in battle. */
public class BattleTest {

    @Test
    public void newCampaignGoesThroughBriefingAndLoadingToTheBattle() throws Exception {
        Phone.toMenu();
        // On a phone with no record store yet, the campaign's save makes the first one.
        Phone.clearStores();
        Phone.key(5);
        Phone.waitFor(3, 0);
        // With the stores cleared, the first row is the campaign row, not the Continue row that a
        // saved campaign adds.
        assertEquals("Campaña", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(24, 1);
        // After clearStores, the first store listed once the campaign starts is rs1.
        assertEquals("rs1", javax.microedition.rms.RecordStore.listRecordStores()[0]);
        assertEquals("Las bestias cruzan", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(26, 1);
        // The canvas followed the map's loading: the tileset and six placed units, one step each.
        assertEquals(7, ((Integer) Phone.get("progressTotal")).intValue());
        assertEquals(6, ((Integer) Phone.get("progressValue")).intValue());
        // The level header's title text, shown on the loading screen.
        assertEquals(401, ((Short) Phone.get("titleTextId")).shortValue());
        Phone.key(5);
        Phone.waitFor(15, 1);
        // The battle holds two player units and three neutral ones. The active unit's stats[18] is
        // 240, against 241 for the archer in the turn test.
        assertEquals(2, ((TileGraph) Phone.get("playerUnits")).count);
        assertEquals(3, ((TileGraph) Phone.get("neutralUnits")).count);
        assertEquals(240, Phone.activeUnit().stats[18]);
    }

    @Test
    public void aSavedCampaignIsOnlyOverwrittenWhenThePlayerSaysYes() throws Exception {
        Phone.toBattle();
        Phone.quitToMenu();
        // The saved campaign adds the Continue row first.
        assertEquals("Continuar", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        // Key 6, then 5 twice, reaches the pair 8,1. Key 8, then 5, returns to the pair 2,0
        // instead of the briefing.
        Phone.key(6);
        Phone.key(5);
        Phone.key(5);
        Phone.waitFor(8, 1);
        Phone.key(8);
        Phone.key(5);
        Phone.waitFor(2, 0);
        Phone.key(6);
        Phone.key(5);
        Phone.key(5);
        Phone.waitFor(8, 1);
        // The second time, key 2 comes before 5, and the game reaches 24,1, the same pair the new
        // campaign's briefing reached in the first test.
        Phone.key(8);
        Phone.key(2);
        Phone.key(5);
        Phone.waitFor(24, 1);
    }

    @Test
    public void theCursorMovesTheViewAndShowsWhatItsCellAllows() throws Exception {
        Phone.toBattle();
        TileMap camera = (TileMap) Phone.get("terrainLayer");
        ImageSource cursor = (ImageSource) Phone.get("mapCursor");
        // The x of the view origin is read before the key press so the assertion can see that it
        // changed.
        int x = camera.viewOrigin[0];
        Phone.key(6);
        assertEquals(2, ((short[]) Phone.get("cursorPos"))[0]);
        assertTrue("the view follows the cursor", camera.viewOrigin[0] != x);
        // A rock: out of reach.
        Phone.cursor(3, 6);
        // cursorPos[2] and the cursor's mode move together: 1 with mode 1 on the rock, 2 with mode
        // 0 on the beast, and 3 with mode 2 on free ground.
        assertEquals(1, ((short[]) Phone.get("cursorPos"))[2]);
        assertEquals(1, cursor.mode);
        // The beast four cells away: in reach.
        Phone.cursor(2, 4);
        assertEquals(2, ((short[]) Phone.get("cursorPos"))[2]);
        assertEquals(0, cursor.mode);
        // Free ground beyond reach: a move.
        Phone.cursor(7, 7);
        assertEquals(3, ((short[]) Phone.get("cursorPos"))[2]);
        assertEquals(2, cursor.mode);
    }

    @Test
    public void aMoveShowsItsPathThenWalksItPayingPointsPerTile() throws Exception {
        Phone.toBattle();
        Unit warrior = Phone.activeUnit();
        Phone.cursor(1, 4);
        Phone.key(5);
        assertEquals(2, Phone.subState());
        // Cell 1,4 yields a path of three entries. Sub-state 2 shows it, and key 4 drops back to
        // sub-state 1.
        assertEquals(3, ((short[][]) Phone.get("movePath")).length);
        Phone.key(4);
        assertEquals("another key cancels", 1, Phone.subState());
        Phone.key(5);
        Phone.key(5);
        // The walk is awaited through the pair 19,2 and then back to 15,1.
        Phone.waitFor(19, 2);
        Phone.waitFor(15, 1);
        assertEquals(1, warrior.pos[0]);
        assertEquals(4, warrior.pos[1]);
        // Three path entries at two points each take stats[0] from 10 to 4.
        assertEquals(10 - 3 * 2, warrior.stats[0]);
        // Points below a step's cost: the banner says so.
        warrior.stats[20] = 1;
        warrior.stats[0] = 1;
        Phone.cursor(1, 3);
        Phone.key(5);
        // With stats[20] and stats[0] both at 1, the same key gives sub-state 5 instead of the
        // path's 2.
        assertEquals(5, Phone.subState());
        Phone.key(4);
        assertEquals(1, Phone.subState());
    }

    @Test
    public void aMeleeAttackWalksNextToItsTargetAndStrikes() throws Exception {
        Phone.toBattle();
        Unit warrior = Phone.activeUnit();
        Unit beast = Phone.unit(12);
        Phone.cursor(2, 4);
        Phone.key(5);
        // The beast's cell gives sub-state 6, where the free cell earlier gave 2.
        assertEquals(6, Phone.subState());
        Phone.key(5);
        Phone.waitFor(18, 1);
        Phone.waitFor(15, 1);
        // A Manhattan distance of 1 from 2,4 means a cell next to the beast.
        assertEquals("it walked next to the beast", 1, Math.abs(warrior.pos[0] - 2) + Math.abs(warrior.pos[1] - 4));
        assertEquals("walk and strike paid", 0, warrior.stats[0]);
        assertTrue("the strike hurt", beast.stats[16] < 28);
        assertTrue("damage dealt is shared as experience", warrior.stats[33] > 0);
    }

    @Test
    public void aUnitStruckDownToNoHealthDiesAndLeavesADeathMark() throws Exception {
        Phone.toBattle();
        Unit beast = Phone.unit(12);
        // With stats[16] at 1, one strike is enough. Phone.act targets 2,4 and waits for 18,1, as
        // the melee test did.
        beast.stats[16] = 1;
        Phone.act(2, 4, 18, 1);
        Phone.waitFor(15, 1);
        assertNull(Phone.unit(12));
        // neutralUnits falls from three to two once the beast is gone.
        assertEquals(2, ((TileGraph) Phone.get("neutralUnits")).count);
        Object[] cell = ((TileMap) Phone.get("unitLayer")).cellAt(2, 4);
        assertNull(cell[1]);
        assertEquals(193, ((Effect) cell[0]).type);
    }

    @Test
    public void theUnitPanelShowsStatsAndDescriptionPages() throws Exception {
        Phone.toBattle();
        // Key 7 opens the panel at 22,3 showing sprite 60. Key 5 moves to 22,4 with at least one
        // text page. Each key 0 steps back one pair, down to the battle.
        Phone.key(7);
        Phone.waitFor(22, 3);
        assertEquals(60, ((com.velreren.engine.core.base.Sprite) Phone.get("currentSprite")).getId());
        Phone.key(5);
        Phone.waitFor(22, 4);
        assertTrue(((StringBuffer[][]) Phone.get("textPages")).length >= 1);
        Phone.key(0);
        Phone.waitFor(22, 3);
        Phone.key(0);
        Phone.waitFor(15, 1);
    }

    @Test
    public void key9EndsTheTurnAndTheNextUnitActs() throws Exception {
        Phone.toBattle();
        Unit warrior = Phone.activeUnit();
        Phone.key(9);
        // nextPlayerTurn is given the unit whose turn ends, for both the key-9 ending and the
        // spent-points ending.
        Phone.nextPlayerTurn(warrior);
        assertEquals("the archer acts next", 241, Phone.activeUnit().stats[18]);
        // A turn whose points are spent ends by itself.
        Unit archer = Phone.activeUnit();
        archer.stats[0] = 0;
        Phone.nextPlayerTurn(archer);
        assertNotSame(archer, Phone.activeUnit());
    }

    @Test
    public void thePauseMenuResumesEndsTheTurnShowsHelpAndQuits() throws Exception {
        Phone.toBattle();
        Unit warrior = Phone.activeUnit();
        // Key 0 opens a four-row pause menu at 23,3, and 5 on its first row resumes at 15,1.
        Phone.key(0);
        Phone.waitFor(23, 3);
        assertEquals(4, ((StringBuffer[]) Phone.get("lines")).length);
        Phone.key(5);
        Phone.waitFor(15, 1);
        Phone.key(0);
        Phone.waitFor(23, 3);
        // Two presses of 6, then 5, reach 5,1. Key 5 returns to the battle with the same unit
        // still active.
        Phone.key(6);
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(5, 1);
        Phone.key(5);
        Phone.waitFor(15, 1);
        assertSame(warrior, Phone.activeUnit());
        Phone.key(0);
        Phone.waitFor(23, 3);
        // One press of 6, then 5, ends the turn, so another unit becomes active.
        Phone.key(6);
        Phone.key(5);
        Phone.nextPlayerTurn(warrior);
        assertFalse(Phone.activeUnit() == warrior);
        Phone.quitToMenu();
    }
}
