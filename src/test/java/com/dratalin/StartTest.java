/*
 * Follows the game's start: the intro in state 1, the title at subState 6, then the main menu in
 * state 2, where subState is the highlighted row. The last test shows that the Continuar row
 * appears whenever a store named "rs1" exists, even an empty one.
 */
package com.dratalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velreren.engine.core.base.Sprite;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The game starts, plays its intro and title, and reaches the main menu. */
public class StartTest {

    @Test
    public void introSlidesInThenTitleThenAnyKeyOpensTheMenu() throws Exception {
        Phone.start();
        Phone.waitFor(1, 0);
        Sprite top = ((Sprite[]) Phone.get("sprites"))[0];
        int y = top.pos[1];
        // The intro waits 1.5 s after the start before the pictures move.
        Thread.sleep(2500);
        assertTrue("the upper intro picture slides down", top.pos[1] > y);
        long end = System.currentTimeMillis() + 15000;
        // The loop ends when the intro leaves state 1, the title shows, or 15 s pass; the check
        // that follows tells them apart.
        while (Phone.state() == 1 && Phone.subState() != 6 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(6, Phone.subState());
        Phone.key(7);
        Phone.waitFor(2, 0);
        assertEquals("Nuevo juego", ((StringBuffer[]) Phone.get("lines"))[0].toString());
    }

    @Test
    public void keys4And6BrowseTheRowsAndWrap() throws Exception {
        Phone.toMenu();
        StringBuffer[] rows = (StringBuffer[]) Phone.get("lines");
        assertEquals(5, rows.length);
        Phone.key(6);
        assertEquals(1, Phone.subState());
        assertEquals("Opciones", rows[Phone.subState()].toString());
        // From row 1, 4 goes to 0 and then wraps to 4.
        Phone.key(4);
        Phone.key(4);
        assertEquals(4, Phone.subState());
        assertEquals("Salir", rows[4].toString());
        Phone.key(6);
        assertEquals(0, Phone.subState());
    }

    @Test
    public void continueRowOnlyWhenACampaignIsSaved() throws Exception {
        Phone.toMenu();
        assertEquals(5, ((StringBuffer[]) Phone.get("lines")).length);
        // An empty "rs1" is created only so the restarted game finds a store.
        RecordStore rs1 = RecordStore.openRecordStore("rs1", true);
        rs1.closeRecordStore();
        Phone.start();
        Phone.skipIntro();
        StringBuffer[] rows = (StringBuffer[]) Phone.get("lines");
        assertEquals(6, rows.length);
        assertEquals("Continuar", rows[0].toString());
        // Deleted so later tests in this JVM start without it.
        RecordStore.deleteRecordStore("rs1");
    }
}
