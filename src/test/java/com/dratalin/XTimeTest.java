package com.dratalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.Unit;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** X-TIME: random battles with two random units against five enemies. */
public class XTimeTest {

    /** Starts an X-TIME of the given length option (0..2, picked with key 8) into its first battle. */
    private static void startXTime(int option) throws Exception {
        Phone.toMenu();
        // A fixed seed makes the rolled battles and deployed units the same on every run.
        // summonDouble relies on what seed 7 deploys.
        Phone.set("random", new java.util.Random(7));
        Phone.key(5);
        Phone.waitFor(3, 0);
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(9, 2);
        // Each press of key 8 moves one option down from the first, so option 0 keeps the first
        // length.
        for (int i = 0; i < option; i++) {
            Phone.key(8);
        }
        Phone.key(5);
        Phone.waitFor(15, 1);
    }

    /**
     * Random(7) deploys the warrior in slot 0 and the mage in slot 1. The mage casts Invocar; returns
     * at the double's turn.
     */
    private static Unit summonDouble() throws Exception {
        startXTime(0);
        // Pass turns until the unit with sprite 242, the caster, is the one acting.
        while (Phone.activeUnit().sprite.getId() != 242) {
            Phone.pass();
        }
        Phone.key(5);
        Phone.waitFor(20, 2);
        Phone.key(6);
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(15, 1);
        TileGraph band = (TileGraph) Phone.get("playerUnits");
        // The double joins as a third player unit and sits at index 2.
        assertEquals(3, band.count);
        Unit twin = (Unit) band.items[2];
        while (Phone.activeUnit() != twin) {
            Phone.pass();
        }
        return twin;
    }

    private static boolean saved(String store) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so null counts as not saved.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    /** Strikes down every unit of the list. */
    private static void killAll(String list) throws Exception {
        TileGraph units = (TileGraph) Phone.get(list);
        // Each kill must drop the unit from the list, or this loop never ends. The list is fetched
        // again after every kill.
        while (units.count > 0) {
            Phone.kill((Unit) units.items[0]);
            units = (TileGraph) Phone.get(list);
        }
    }

    @Test
    public void xTimePlaysItsBattlesWithTwoRandomUnitsThenShowsTheVictory() throws Exception {
        startXTime(0);
        short[] rolls = (short[]) Phone.get("xtimeLevels");
        // Option 0 rolls three battles; option 2 rolls seven.
        assertEquals(3, rolls.length);
        assertTrue(saved("rsx"));
        short[] units = (short[]) Phone.get("deployIds");
        assertTrue(units[0] != units[1]);
        TileGraph players = (TileGraph) Phone.get("playerUnits");
        TileGraph enemies = (TileGraph) Phone.get("neutralUnits");
        assertEquals(2, players.count);
        assertEquals(5, enemies.count);
        // Five enemies of one of GameData.enemyTypes.
        short type = ((Unit) enemies.items[0]).sprite.getId();
        assertTrue(type == GameData.enemyTypes[0] || type == GameData.enemyTypes[1]);
        // Clearing a battle starts the next one, using the level rolled for that round.
        for (int battle = 1; battle < 3; battle++) {
            killAll("neutralUnits");
            Phone.waitFor(15, 1);
            assertEquals(battle, ((Short) Phone.get("xtimeRound")).shortValue());
            assertEquals(rolls[battle], ((Short) Phone.get("levelIndex")).shortValue());
            assertEquals(5, ((TileGraph) Phone.get("neutralUnits")).count);
        }
        killAll("neutralUnits");
        Phone.waitFor(29, 1);
        assertEquals("¡VICTORIA!", ((StringBuffer[]) Phone.get("lines"))[0].toString());
        Phone.key(5);
        Phone.waitFor(2, 0);
        // Winning deletes the run's save.
        assertFalse(saved("rsx"));
        // The battle is cleared: a new game starts without these units.
        assertEquals(0, ((TileGraph) Phone.get("playerUnits")).count);
    }

    @Test
    public void losingAnXTimeBattleEndsItAndDeletesItsSave() throws Exception {
        startXTime(2);
        assertEquals(7, ((short[]) Phone.get("xtimeLevels")).length);
        killAll("playerUnits");
        Phone.waitFor(27, 1);
        // The game-over screen goes back to the menu by itself after five seconds.
        Phone.waitFor(2, 0);
        assertFalse(saved("rsx"));
        assertEquals(0, ((TileGraph) Phone.get("neutralUnits")).count);
    }

    @Test
    public void hurtSoldiersWithNoPlayerInReachGoOnWithTheirTurns() throws Exception {
        startXTime(0);
        TileGraph enemies = (TileGraph) Phone.get("neutralUnits");
        for (int i = 0; i < enemies.count; i++) {
            Unit soldier = (Unit) enemies.items[i];
            assertEquals(17, soldier.stats[29]);
            // Setting stats[16] to 1 leaves every soldier hurt.
            soldier.stats[16] = 1;
        }
        // The test passes if these turns return; a hurt soldier with nothing in reach must not
        // stall play.
        Phone.pass();
        Phone.pass();
    }

    @Test
    public void aSummonedDoubleStruckDownByAnEnemyLeavesTheRunGoingOn() throws Exception {
        Unit twin = summonDouble();
        // At 1 HP it walks next to the soldiers; one comes up, strikes it down and has AP left.
        twin.stats[0] = 20;
        twin.stats[16] = 1;
        Phone.act(6, 2, 15, 1);
        Phone.key(9);
        long end = System.currentTimeMillis() + 30000;
        // Wait until play is back in state 15 with someone other than the double acting, or the
        // game is over (state 27), or 30 s pass. The asserts below tell which happened.
        while ((Phone.state() != 15 || Phone.activeUnit() == twin) && Phone.state() != 27 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(15, Phone.state());
        assertEquals(2, ((TileGraph) Phone.get("playerUnits")).count);
    }

    @Test
    public void aDoubleThatStraysFromItsCasterLeavesAtItsNextTurnAndPlayGoesOn() throws Exception {
        Unit twin = summonDouble();
        // Ten tiles from the mage at 1,7, more than its reach of 5.
        twin.stats[0] = 20;
        Phone.act(6, 2, 15, 1);
        // These passes take the turn round to the double again.
        Phone.pass();
        Phone.pass();
        Phone.pass();
        // At its turn the double leaves; the enemies act, then the mage begins the next round.
        assertEquals(2, ((TileGraph) Phone.get("playerUnits")).count);
        assertEquals(242, Phone.activeUnit().sprite.getId());
    }
}
