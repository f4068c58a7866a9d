package com.dratalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.Unit;
import org.junit.Test;

/** Skills, computer turns, status effects and level-ups. */
public class SkillTest {

    @Test
    public void aSkillFromTheActionMenuPaysItsCostAndWorksAndARepeatIsRefused() throws Exception {
        // 80 experience: the warrior knows his first skill, the war cry.
        Phone.continueAt(0, new int[] {240, 80, 241, 0});
        Unit warrior = Phone.activeUnit();
        // stats[29] 11 is the war cry, known at 80 experience.
        assertEquals(11, warrior.stats[29]);
        short damage = warrior.stats[7];
        // 5 opens the action menu (20/2): the known skills, then Cancelar.
        Phone.key(5);
        Phone.waitFor(20, 2);
        StringBuffer[] rows = (StringBuffer[]) Phone.get("lines");
        assertEquals("Grito de guerra", rows[0].toString());
        assertEquals("Cancelar", rows[1].toString());
        Phone.key(5);
        Phone.waitFor(15, 1);
        // The war cry took 3 from stats[0] and 4 from stats[21], from their starting 10 and 6.
        assertEquals(10 - 3, warrior.stats[0]);
        assertEquals(6 - 4, warrior.stats[21]);
        // Integer division: a damage of 5 becomes 7.
        assertEquals("+50% damage", damage * 3 / 2, warrior.stats[7]);
        assertEquals("11 ", Phone.effectsOn(warrior));
        // Again: already active (220).
        Phone.key(5);
        Phone.waitFor(20, 2);
        Phone.key(5);
        // Refused with -2 while the war cry still holds. The action menu stays open, and 8 then 5
        // pick Cancelar.
        assertEquals(-2, ((Integer) Phone.get("skillCheck")).intValue());
        assertEquals(20, Phone.state());
        Phone.key(8);
        Phone.key(5);
        Phone.waitFor(15, 1);
        // The unit panel lists the skill and the effect; 5 on the skill shows its description.
        Phone.key(7);
        Phone.waitFor(22, 3);
        Phone.key(8);
        Phone.key(5);
        Phone.waitFor(22, 5);
        assertEquals("Sube el daño de", ((StringBuffer[][]) Phone.get("textPages"))[0][0].toString());
    }

    /** Ends both player units' turns; every computer unit acts once meanwhile. */
    private static void round() throws Exception {
        // The campaigns these tests play have two player units.
        for (int i = 0; i < 2; i++) {
            Unit u = Phone.activeUnit();
            Phone.key(9);
            Phone.nextPlayerTurn(u);
        }
    }

    @Test
    public void computerUnitsCloseInAndStrikeAndUseSkillsWhenHurt() throws Exception {
        Phone.toBattle();
        Unit warrior = Phone.activeUnit();
        Unit beast = Phone.unit(12);
        // Steps from the beast to cell 1,7, counted along rows and columns.
        int far = Math.abs(beast.pos[0] - 1) + Math.abs(beast.pos[1] - 7);
        round();
        assertTrue("the beast closed in", Math.abs(beast.pos[0] - 1) + Math.abs(beast.pos[1] - 7) < far);
        // Hurt, it bites with its slowing skill.
        beast.stats[16] = 5;
        round();
        // The bite may land on either player unit, so both are searched, and the message lists
        // both.
        assertTrue(Phone.effectsOn(warrior) + Phone.effectsOn(Phone.unit(241)), (Phone.effectsOn(warrior) + Phone.effectsOn(Phone.unit(241))).indexOf("21") >= 0);
    }

    @Test
    public void effectsTickAtTheStartOfTheirUnitsTurnsAndLapse() throws Exception {
        Phone.continueAt(0, new int[] {240, 80, 241, 80});
        Unit warrior = Phone.activeUnit();
        Unit archer = Phone.unit(241);
        // stats[9] 1 comes from the archer's skill at 80 experience.
        assertEquals("the archer's first skill makes her hits slow", 1, archer.stats[9]);
        short damage = warrior.stats[7];
        Phone.key(5);
        Phone.waitFor(20, 2);
        Phone.key(5);
        Phone.waitFor(15, 1);
        Phone.key(9);
        Phone.nextPlayerTurn(warrior);
        // The archer shoots the nearest beast: the hit slows it.
        Unit beast = Phone.unit(12);
        Phone.cursor(beast.pos[0], beast.pos[1]);
        Phone.key(5);
        Phone.waitFor(20, 2);
        Phone.key(5);
        // 5 on the beast opens the action menu, 5 shoots (15/6), and 5 lets the hit play (18/1)
        // back to 15/1.
        Phone.waitFor(15, 6);
        Phone.key(5);
        Phone.waitFor(18, 1);
        Phone.waitFor(15, 1);
        Phone.key(9);
        Phone.nextPlayerTurn(archer);
        assertTrue(Phone.effectsOn(beast), Phone.effectsOn(beast).indexOf("1 ") >= 0);
        // War cry: 3 turns, 1 off at each of the warrior's turn starts.
        assertEquals("11 ", Phone.effectsOn(warrior));
        assertEquals(damage * 3 / 2, warrior.stats[7]);
        round();
        // The war cry's 3 turns: 2 at the warrior's turn start right after the cast, 1 after the
        // first round, and gone after the second.
        assertEquals("11 ", Phone.effectsOn(warrior));
        round();
        assertEquals("lapsed", "", Phone.effectsOn(warrior));
        // The damage comes back exactly to its value before the cast.
        assertEquals("reverted", damage, warrior.stats[7]);
    }

    @Test
    public void statChangesOfEffectsComeOffAsTheyWentOn() throws Exception {
        Phone.continueAt(0, new int[] {240, 300, 241, 0});
        Unit warrior = Phone.activeUnit();
        // Both stand the beasts' blows for three rounds.
        warrior.stats[16] = warrior.stats[24] = 500;
        Phone.unit(241).stats[16] = Phone.unit(241).stats[24] = 500;
        // Carrera: steps cost nothing for a turn.
        Phone.key(5);
        Phone.waitFor(20, 2);
        assertEquals("Carrera", ((StringBuffer[]) Phone.get("lines"))[1].toString());
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(15, 1);
        // Carrera sets the step cost stats[26] to 0.
        assertEquals(0, warrior.stats[26]);
        // A beast's slowing bite (effect 21, one more point a step), as its skill state adds it.
        bite(Phone.unit(12), warrior);
        round();
        // When Carrera lapses its 2 returns, and the bite adds 1: 0 + 2 + 1 = 3.
        assertEquals("slowed, and Carrera's 2 given back", 3, warrior.stats[26]);
        // A second beast bites again while the first bite lasts: it lasts longer, no slower.
        bite(Phone.unit(11), warrior);
        round();
        // The second bite only extends the first, so the cost stays 3.
        assertEquals(3, warrior.stats[26]);
        round();
        assertEquals("", Phone.effectsOn(warrior));
        // With the bite gone, 3 - 1 = 2.
        assertEquals(2, warrior.stats[26]);
    }

    private static void bite(Unit beast, Unit target) throws Exception {
        // The Short argument is passed as null.
        java.lang.reflect.Method add = ConquerCanvas.class.getDeclaredMethod("addEffect", int.class, short.class, short.class, Short.class);
        add.setAccessible(true);
        TileGraph keys = (TileGraph) Phone.get("unitKeys");
        // addEffect takes the units' keys from unitKeys, not their ids.
        add.invoke(Phone.game, 21, keys.getChildren(beast.getId())[0], keys.getChildren(target.getId())[0], null);
    }

    @Test
    public void passing75ExperienceTeachesTheClassSkillAndShowsTheNotice() throws Exception {
        // 72 experience is under 75, so no skill is known yet (stats[29] -1). The move's
        // experience passes 75 and leads to the notice (28/1).
        Phone.continueAt(0, new int[] {240, 72, 241, 0});
        Unit warrior = Phone.activeUnit();
        assertEquals(-1, warrior.stats[29]);
        Phone.act(2, 4, 28, 1);
        assertEquals(11, warrior.stats[29]);
        assertEquals(1, warrior.stats[19]);
        StringBuffer[][] pages = (StringBuffer[][]) Phone.get("textPages");
        assertEquals("Guerrero", pages[0][0].toString());
        assertEquals("Grito de guerra", pages[1][2].toString());
        // Three pages of 2.5 s each, or 5 to turn them.
        Phone.key(5);
        Phone.waitFor(28, 2);
        Phone.key(5);
        Phone.key(5);
        Phone.waitFor(15, 1);
    }

    @Test
    public void theSummonJoinsTheBandNextToTheCaster() throws Exception {
        // 300 experience gives the mage its skills. Two passes bring its turn.
        Phone.continueAt(2, new int[] {240, 0, 241, 0, 242, 300});
        Phone.pass();
        Phone.pass();
        Unit mage = Phone.activeUnit();
        assertEquals(3, mage.stats[31]);
        Phone.key(5);
        Phone.waitFor(20, 2);
        assertEquals("Invocar", ((StringBuffer[]) Phone.get("lines"))[2].toString());
        // From row 0 to row 1, Disipar. Invocar is on row 2.
        Phone.key(6);
        // Disipar wants 6 MP: with none it is refused, as every skill is.
        mage.stats[21] = 0;
        Phone.key(5);
        assertEquals(-3, ((Integer) Phone.get("skillCheck")).intValue());
        assertEquals(20, Phone.state());
        Phone.key(6);
        Phone.key(5);
        Phone.waitFor(15, 1);
        TileGraph band = (TileGraph) Phone.get("playerUnits");
        // The three units of the band plus the summoned unit, which is appended at index 3 within
        // one cell of the mage.
        assertEquals(4, band.count);
        Unit summoned = (Unit) band.items[3];
        assertTrue(Math.abs(summoned.pos[0] - mage.pos[0]) <= 1 && Math.abs(summoned.pos[1] - mage.pos[1]) <= 1);
        assertEquals("3 ", Phone.effectsOn(summoned));
        // Invocar took 4 of the mage's 10 stats[0].
        assertEquals(10 - 4, mage.stats[0]);
    }
}
