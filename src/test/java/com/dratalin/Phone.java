package com.dratalin;

import static org.junit.Assert.fail;

import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.Unit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's no-window phone, started through CAMidlet as the
 * phone starts it, and presses its keys. Record stores live in memory for the whole test JVM.
 */
final class Phone {

    /**
     * The canvas of the instance started last. It is null until the first start.
     */
    static ConquerCanvas game;

    /** Starts the MIDlet, or starts a new instance of it as after a restart of the phone. */
    static void start() throws Exception {
        if (game == null) {
            // Uses the test's own class loader. With another loader the game's classes would not
            // match ConquerCanvas here, and the instanceof check, the casts and the reflection
            // would fail.
            Headless.main(new String[] {"--usesystemclassloader", CAMidlet.class.getName()});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits for a canvas other than the previous instance's, so game never points at the old
        // one.
        while (display() == null || display().getCurrent() == game || !(display().getCurrent() instanceof ConquerCanvas)) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not show its canvas");
            }
            Thread.sleep(20);
        }
        game = (ConquerCanvas) display().getCurrent();
    }

    /** Starts the game on a phone with no saved data and goes through the intro (holding a key) and the title to the main menu. */
    static void toMenu() throws Exception {
        if (game != null) {
            // Record stores come with the phone, so before the first start there are none to
            // clear.
            clearStores();
        }
        start();
        skipIntro();
    }

    /** Goes through the intro (holding a key) and the title to the main menu. */
    static void skipIntro() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // State 1/6 is the title. The held key, sent as repeats, moves the intro along.
        while (state() != 1 || subState() != 6) {
            if (System.currentTimeMillis() > end) {
                fail("no title screen, state " + state() + "/" + subState());
            }
            display().keyRepeated(Canvas.KEY_NUM1);
            Thread.sleep(20);
        }
        // Any key on the title opens the menu on row 0.
        key(5);
        waitFor(2, 0);
    }

    /** From a new game on a phone with no saved data, starts the campaign and plays into its first battle. */
    static void toBattle() throws Exception {
        toMenu();
        // The same rolls on every run.
        set("random", new java.util.Random(7));
        key(5);
        key(5);
        // 5 on Nuevo juego, 5 again, then the briefing (24/1). 5 leaves the briefing.
        waitFor(24, 1);
        key(5);
        // The level starts with a dialog.
        waitFor(26, 1);
        key(5);
        waitFor(15, 1);
    }

    /**
     * Saves a campaign at a level, as the game saves it (record 1 of "rs1": the entry count, the
     * level, then each unit's id and experience), then continues it from the menu to its briefing.
     */
    static void continueCampaign(int level, int[] idsAndXp) throws Exception {
        if (game == null) {
            // The phone's record stores come with it.
            start();
        }
        clearStores();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // The entry count covers itself, the level and every id and experience. For {240, 80, 241,
        // 0} it is "6", and with no units it is "2". All entries are written as UTF strings.
        out.writeUTF(String.valueOf(idsAndXp.length + 2));
        out.writeUTF(String.valueOf(level));
        for (int i = 0; i < idsAndXp.length; i++) {
            out.writeUTF(String.valueOf(idsAndXp[i]));
        }
        RecordStore rs1 = RecordStore.openRecordStore("rs1", true);
        rs1.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs1.closeRecordStore();
        // A new instance reads the save at its start, so the menu shows Continuar on row 0.
        start();
        skipIntro();
        set("random", new java.util.Random(7));
        key(5);
        waitFor(24, 1);
    }

    /** Saves a campaign at a level and continues it into the battle, past any start dialog. */
    static void continueAt(int level, int[] idsAndXp) throws Exception {
        continueCampaign(level, idsAndXp);
        // 5 leaves the briefing. A start dialog (26/1), if the level has one, is passed with 5.
        key(5);
        long end = System.currentTimeMillis() + 10000;
        while (state() != 15 || subState() != 1) {
            if (state() == 26 && subState() == 1) {
                key(5);
            }
            if (System.currentTimeMillis() > end) {
                fail("no battle, state " + state() + "/" + subState());
            }
            Thread.sleep(20);
        }
    }

    /** Moves the map cursor to the cell col,row with the keys 2/8/4/6. */
    static void cursor(int col, int row) throws Exception {
        // 40 presses bound the walk, so a cursor that stops moving fails instead of looping.
        for (int n = 0; n < 40; n++) {
            short[] at = (short[]) get("cursorPos");
            if (at[0] != col) {
                // 6 raises the column and 4 lowers it; 8 raises the row and 2 lowers it.
                key(at[0] < col ? 6 : 4);
            } else if (at[1] != row) {
                key(at[1] < row ? 8 : 2);
            } else {
                return;
            }
        }
        fail("the cursor did not reach " + col + "," + row);
    }

    /** The unit that acts. */
    static Unit activeUnit() throws Exception {
        return (Unit) get("activeUnit");
    }

    /** The unit whose stats[18] is id, on the player's side or side 4, or null. */
    static Unit unit(int id) throws Exception {
        // Only these two lists are searched, so units on other sides give null.
        String[] lists = {"playerUnits", "neutralUnits"};
        for (int l = 0; l < lists.length; l++) {
            TileGraph g = (TileGraph) get(lists[l]);
            for (int i = 0; i < g.count; i++) {
                Unit u = (Unit) g.items[i];
                if (u.stats[18] == id) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The effect types on a unit, each followed by a space. */
    static String effectsOn(Unit u) throws Exception {
        // The unit's key is its first child in unitKeys. actionBearers gives the effect slots
        // borne by that key, and each slot's first child in actionTypes is its type.
        short key = ((TileGraph) get("unitKeys")).getChildren(u.getId())[0];
        short[] slots = ((TileGraph) get("actionBearers")).keysWithValue(key);
        StringBuffer types = new StringBuffer();
        for (int i = 0; slots != null && i < slots.length; i++) {
            types.append(((TileGraph) get("actionTypes")).getChildren(slots[i])[0]).append(' ');
        }
        return types.toString();
    }

    /** Waits until a player unit other than this one has its turn. */
    static void nextPlayerTurn(Unit done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Also waits for a unit to be active and for the battle's input state 15/1.
        while (activeUnit() == done || activeUnit() == null || state() != 15 || subState() != 1) {
            if (System.currentTimeMillis() > end) {
                fail("no other player unit's turn, state " + state() + "/" + subState());
            }
            Thread.sleep(20);
        }
    }

    /** Ends the turn of the player unit that acts (key 9) and waits for the next one's turn. */
    static void pass() throws Exception {
        // Taken before key 9, which hands the turn on.
        Unit done = activeUnit();
        key(9);
        nextPlayerTurn(done);
    }

    /**
     * The unit that acts moves to a cell, or strikes what stands there: cursor on the cell, 5 to
     * show the path, 5 to go. Waits for the state that leads to.
     */
    static void act(int col, int row, int state, int subState) throws Exception {
        cursor(col, row);
        key(5);
        key(5);
        waitFor(state, subState);
    }

    /** Strikes a unit down as the game's killUnit does when a unit has no health left. */
    static void kill(Unit u) throws Exception {
        // killUnit is private, hence the reflection.
        Method kill = ConquerCanvas.class.getDeclaredMethod("killUnit", Unit.class);
        kill.setAccessible(true);
        // Health 0 first, as it is when the game calls killUnit.
        u.stats[16] = 0;
        kill.invoke(game, u);
    }

    /** Quits a battle to the main menu from the pause menu (key 0, its last row). */
    static void quitToMenu() throws Exception {
        // Key 0 opens the pause menu (23), and 4 wraps from row 0 to its last row, 3.
        key(0);
        waitFor(23, 3);
        key(4);
        key(5);
        waitFor(2, 0);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a keypad key (0..9) as the phone does, and waits until the game has handled it. */
    static void key(int k) throws Exception {
        // The keypad codes are consecutive from KEY_NUM0, so key(5) sends KEY_NUM5.
        display().keyPressed(Canvas.KEY_NUM0 + k);
        display().keyReleased(Canvas.KEY_NUM0 + k);
        // Key events run on the phone's event thread, in order; a call queued after them runs once they are done.
        final Object done = new Object();
        // The lock is held before the call is queued, so the notify cannot come before the wait.
        // After 10 s the wait simply ends without failing.
        synchronized (done) {
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(10000);
        }
    }

    static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    static int subState() throws Exception {
        return ((Integer) get("subState")).intValue();
    }

    /** Waits until the game is in state/subState, or fails after ten seconds. */
    static void waitFor(int state, int subState) throws Exception {
        // Polls every 10 ms. Both state and subState must match at the same read.
        long end = System.currentTimeMillis() + 10000;
        while (state() != state || subState() != subState) {
            if (System.currentTimeMillis() > end) {
                fail("expected state " + state + "/" + subState + ", still " + state() + "/" + subState());
            }
            Thread.sleep(10);
        }
    }

    /** A field of the running game. */
    static Object get(String name) throws Exception {
        // Finds only fields declared in ConquerCanvas itself, not inherited ones.
        Field f = ConquerCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static void set(String name, Object value) throws Exception {
        Field f = ConquerCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    /** Deletes the game's record stores, as on a new phone. */
    static void clearStores() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores. A failed delete stops the test.
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
