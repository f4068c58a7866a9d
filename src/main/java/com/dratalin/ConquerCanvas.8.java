package com.dratalin;

import com.lib.game.engine.core.BaseTextRenderer;
import com.lib.game.engine.core.Display;
import com.lib.game.engine.core.Entity;
import com.lib.game.engine.core.PackedCoords;
import com.lib.game.engine.core.ProgressListener;
import com.lib.game.engine.core.ResourceManager;
import com.lib.game.engine.core.Screen;
import com.lib.game.engine.core.Sprite;
import com.lib.game.engine.core.TileGraph;
import com.lib.game.engine.core.TileMap;
import com.lib.game.engine.core.Unit;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class ConquerCanvas extends Screen implements Runnable, ProgressListener {
    private ResourceManager textRenderer = null;
    private Graphics graphics = null;
    private BaseTextRenderer font2 = null;
    private TileMap camera = null;
    private TileMap map = null;
    private TileMap allyMap = null;
    Sprite[] cursorSprites = null;
    Sprite[] icons = null;
    private int activeSide = 0;
    private int barBackColor = 0;
    private int barFillColor = 0;
    private int[] origin = new int[2];
    private Sprite panel = null;
    short boxHeight = 0;
    short boxWidth = 0;
    private Display display = null;
    private int state = 0;
    private int subState = 0;
    private int baseX = 0;
    private int baseY = 0;
    private boolean animating = false;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] lines = null;
    private StringBuffer[][] labelPairs = (StringBuffer[][]) null;
    private int frameCount = 0;
    private int mode = 0;
    private TileGraph playerUnits = null;
    private TileGraph enemyUnits = null;
    private TileGraph neutralUnits = null;
    private TileGraph pieceSelector = null;
    private Vector events = null;
    private Random random = new Random(System.currentTimeMillis());
    private TileGraph actionTypes = null;
    private TileGraph actionModes = null;
    private TileGraph actionTargets = null;
    private TileGraph actionSources = null;
    private TileGraph statLookup = null;
    byte[] buffer = null;
    private int pendingDelta = 0;
    private long deadline = 0L;
    private short lastCasterId = 0;
    private short[][] cells = (short[][]) null;
    private TileGraph eventTable = null;
    private Vector pending = null;
    private Vector deadUnits = null;
    private int currentIndex = -1;
    private short conditionIndex = 0;
    private boolean abilityTriggered = false;
    private short[][] skillTable = (short[][]) null;
    private short gameMode = 0;
    Player music = null;

    private final int computeDamage(Unit attacker, Unit defender) {
        int result = 0;
        int roll = random.nextInt();
        Object unusedObject = null;
        // The spread is stats[7] minus stats[8]; if they are equal the modulo divides by zero and
        // throws ArithmeticException. Example: stats 12 and 8, roll -7 gives abs(-7 % 4) + 8 = 11.
        int damage = Math.abs(roll % (attacker.stats[7] - attacker.stats[8])) + attacker.stats[8];
        // The same roll drives the miss, critical and case 20 checks, so those outcomes are
        // correlated with the base damage value.
        int absRoll = Math.abs(roll % 100);
        // Rolls of 5 or less miss, rolls of 95 or more hit 40% harder.
        if (absRoll <= 5) {
            int index = 0;
            return 0;
        }
        if (absRoll >= 95) {
            // Integer math: base 11 becomes 11 + 440 / 100 = 15.
            damage += damage * 40 / 100;
        }
        // lookup is indexed with [0] without a null check, so the defender must already have an
        // entry in pieceSelector.
        short[] skillIds = actionSources.getIds(pieceSelector.lookup(defender.getId())[0]);
        if (skillIds != null) {
            for (int index = 0; index < skillIds.length; index++) {
                // Only effects with a positive count in actionModes apply; cases 2 and 7 use up
                // one count per hit, so the effect lapses when it reaches zero.
                if (actionModes.lookup(skillIds[index])[0] > 0) {
                    switch (actionTypes.lookup(skillIds[index])[0]) {
                        case 2:
                            {
                                short percent = statLookup.lookup(skillIds[index])[0];
                                int scratch1 = 0;
                                int scratch2 = 0;
                                int scratch3 = 0;
                                // Example: 20 damage with percent 25 leaves 20 - 500 / 100 = 15.
                                damage -= damage * percent / 100;
                                short stacks = actionModes.lookup(skillIds[index])[0];
                                actionModes.remove(skillIds[index]);
                                actionModes.put(skillIds[index], (short) (stacks - 1));
                                break;
                            }
                        case 6:
                            // The multiplier comes from GameData, and the effect is removed after
                            // one use.
                            damage *= GameData.skillParams[6][7];
                            removeEffect(skillIds[index]);
                            break;
                        case 7:
                            {
                                short percent = statLookup.lookup(skillIds[index])[0];
                                short factor = GameData.skillParams[7][7];
                                short stacks;
                                damage -= damage * percent / 100;
                                // The attacker takes a factor-percent share of the already reduced
                                // damage, passing a null attacker so no experience is granted for
                                // it.
                                damageUnit(attacker, damage * factor / 100);
                                stacks = actionModes.lookup(skillIds[index])[0];
                                actionModes.remove(skillIds[index]);
                                actionModes.put(skillIds[index], (short) (stacks - 1));
                                break;
                            }
                        case 17:
                            // The attacker takes the full current damage, and the defender still
                            // takes it too further down.
                            damageUnit(attacker, damage);
                            break;
                        case 20:
                            // Reuses the original roll, so this check is tied to the miss and
                            // critical thresholds above.
                            if (Math.abs(roll % 100) <= GameData.skillParams[20][7]) {
                                damage = 0;
                            }
                            break;
                        case 23:
                            damage *= GameData.skillParams[23][7];
                            removeEffect(skillIds[index]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Styles 1 and 2 are reduced by defender stat 4, styles 3 and 4 by stat 3; any other style
        // ignores defence.
        short attackStyle = attacker.stats[10];
        if (attackStyle != 1 && attackStyle != 2) {
            if (attackStyle == 3 || attackStyle == 4) {
                damage -= defender.stats[3];
                if (damage < 0) {
                    return 0;
                }
            }
        } else {
            damage -= defender.stats[4];
            if (damage < 0) {
                return 0;
            }
        }
        // Damage is applied before the on-hit effects below, so an effect still fires even if this
        // hit killed the defender.
        applyDamage(attacker, defender, damage);
        if (pieceSelector.lookup(attacker.getId()) != null && pieceSelector.lookup(defender.getId()) != null && attacker.stats[9] != 0) {
            switch (attacker.stats[9]) {
                case 1:
                    {
                        addEffect(1, pieceSelector.lookup(attacker.getId())[0], pieceSelector.lookup(defender.getId())[0], null);
                        break;
                    }
                case 4:
                    {
                        // The dealt damage is cast to short for the effect argument, so values
                        // above 32767 would wrap.
                        addEffect(4, pieceSelector.lookup(attacker.getId())[0], pieceSelector.lookup(defender.getId())[0], new Short((short) damage));
                        break;
                    }
                case 24:
                    {
                        addEffect(24, pieceSelector.lookup(attacker.getId())[0], pieceSelector.lookup(defender.getId())[0], new Short((short) damage));
                        break;
                    }
                default:
                    break;
            }
        }
        if (isHidden(attacker)) {
            removeEffect((short) activeSide);
        }
        return damage;
    }

    public final void setCursorIndex(int index) {
        this.barFillColor = index;
    }

    public final void setFrame(int frame) {
        this.barBackColor = frame;
        display.refresh();
    }

    private final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, display.getWidth(), display.getHeight());
    }

    public final void centerOn(int width, int height) {
        centerBox(new int[]{0, 0}, new int[]{display.getWidth(), display.getHeight()}, width, height);
    }

    private final void centerBox(int[] pos, int[] size, int width, int height) {
        // Keeps the box centred inside pos and size; shifts halve each side, so odd sizes round
        // down. Example: size 240, width 100 gives 120 - 50 = 70.
        origin[0] = pos[0] + (size[0] >> 1) - (width >> 1);
        origin[1] = pos[1] + (size[1] >> 1) - (height >> 1);
    }

    private void changeState(int newState) {
        short[][] entries = (short[][]) null;
        int skipStateUpdate = 0;
        switch (newState) {
            case 2:
                {
                    // Five fixed menu entries, plus one first entry when a save record exists.
                    short count = 5;
                    boolean hasSave = hasSaveRecord();
                    if (hasSave) {
                        count++;
                    }
                    entries = new short[count][];
                    int idx = 0;
                    if (hasSave) {
                        entries[idx] = new short[2];
                        entries[idx][0] = 8;
                        entries[idx][1] = 11;
                        idx++;
                    }
                    entries[idx] = new short[2];
                    entries[idx][0] = 27;
                    entries[idx][1] = 3;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 26;
                    entries[idx][1] = 4;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 21;
                    entries[idx][1] = 5;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 2;
                    entries[idx][1] = 6;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 17;
                    entries[idx][1] = 12;
                    idx++;
                    // Each entry pairs a text id in column 0 with a value in column 1 for later
                    // use by the menu.
                    skillTable = entries;
                    break;
                }
            case 3:
                entries = GameData.labelIds;
                break;
            case 4:
                entries = GameData.labelRefs;
                labelPairs = new StringBuffer[entries.length][2];
                for (int row = 0; row < labelPairs.length; row++) {
                    for (int col = 0; col < 2; col++) {
                        textBuffer = new StringBuffer();
                        textRenderer.getText(GameData.labelKeys[row][col], true, textBuffer);
                        labelPairs[row][col] = textBuffer;
                    }
                }
                break;
            case 5:
                skipStateUpdate = 1;
                // States 5 and 12 go through setState, which sets state and subState itself, so
                // the bookkeeping below must be skipped for them.
                setState(5, 0, true);
                break;
            case 6:
                {
                    textRenderer.getText((short) 3, false, textBuffer);
                    splitLines(textBuffer.toString());
                    centerOn(boxWidth, boxHeight);
                    setupLayout(origin[0], origin[1], boxWidth, boxHeight);
                    break;
                }
            case 12:
                skipStateUpdate = 1;
                setState(12, 0, false);
                break;
            default:
                break;
        }
        if (entries != null) {
            lines = new StringBuffer[entries.length];
            // While texts load, state 13 is shown and barFillColor / barBackColor act as total and
            // progress, with a repaint after each step.
            this.state = 13;
            barFillColor = entries.length;
            barBackColor = 0;
            display.refresh();
            for (int row = 0; row < entries.length; row++) {
                textBuffer = new StringBuffer();
                textRenderer.getText(entries[row][0], true, textBuffer);
                lines[row] = textBuffer;
                barBackColor++;
                display.refresh();
            }
        }
        if (skipStateUpdate != 1) {
            // Returning to the remembered state restores its saved subState; otherwise the current
            // state and subState are saved and the new state starts at 0.
            if (baseX == newState) {
                subState = baseY;
            } else {
                baseX = this.state;
                baseY = subState;
                subState = 0;
            }
            this.state = newState;
        }
    }

    public final void drawPanel(int[] pos, int[] size, boolean showText, boolean showArrows, boolean compact, boolean redraw) {
        Object placeholder = null;
        int scratch1 = 0;
        int scratch2 = 0;
        byte lineHeight = font2.lineHeight;
        byte charWidth = font2.charWidth;
        if (redraw) {
            centerOn(panel.getWidth(), panel.getHeight());
            panel.draw(graphics, origin[0], origin[1], (byte) 0);
        }
        int width = size[0];
        int height = size[1];
        // Called only for its side effect on origin, which is overwritten by pos right away.
        centerOn(width, height);
        origin[0] = pos[0];
        origin[1] = pos[1];
        graphics.setColor(16764006);
        graphics.fillRect(origin[0], origin[1], width, height);
        graphics.setColor(3355494);
        graphics.drawRect(origin[0], origin[1], width - 1, height - 1);
        graphics.drawRect(origin[0] + 1, origin[1] + 1, width - 3, height - 3);
        Sprite corner = icons[6];
        int halfW = corner.getWidth() >> 1;
        int halfH = corner.getHeight() >> 1;
        int inset = 5;
        // Each corner sprite is centred 5 pixels inside its box corner; the last argument picks
        // the drawn transform.
        corner.draw(graphics, origin[0] - halfW + inset, origin[1] - halfH + inset, (byte) 0);
        corner.draw(graphics, origin[0] - halfW + width - inset, origin[1] - halfH + inset, (byte) 2);
        corner.draw(graphics, origin[0] - halfW + inset, origin[1] - halfH + height - inset, (byte) 1);
        corner.draw(graphics, origin[0] - halfW + width - inset, origin[1] - halfH + height - inset, (byte) 3);
        if (showArrows) {
            Sprite arrow = icons[0];
            int arrowX = -(width >> 1);
            int arrowY = -(arrow.getHeight() >> 1);
            // In mode 4 the left arrow sits 3 pixels in instead of 5 when compact; in mode 6 the
            // right arrow does the same.
            if (compact && mode == 4) {
                arrowX += 3;
            } else {
                arrowX += 5;
            }
            origin[0] = pos[0] + (size[0] >> 1);
            origin[1] = pos[1] + (size[1] >> 1);
            arrow.draw(graphics, origin[0] + arrowX, origin[1] + arrowY, (byte) 2);
            int rightX;
            if (compact && mode == 6) {
                rightX = (width >> 1) - arrow.getWidth() - 3;
            } else {
                rightX = (width >> 1) - arrow.getWidth() - 5;
            }
            arrow.draw(graphics, origin[0] + rightX, origin[1] + arrowY, (byte) 0);
        }
        if (showText) {
            // subState must be a valid index into lines.
            centerOn(charWidth * lines[subState].length(), lineHeight);
            font2.drawText(graphics, lines[subState], origin[0], origin[1], charWidth * lines[subState].length(), lineHeight, 0, lines[subState].length(), false, 0);
        }
    }

    private final void drawCounter(int count, int total) {
        centerOn(boxWidth, boxHeight);
        drawCounterText(count, total, new int[]{origin[0], origin[1]}, new int[]{boxWidth, boxHeight});
    }

    private final void drawCounterText(int count, int total, int[] pos, int[] size) {
        // count is zero-based, so the first item shows as 1/total.
        textBuffer = new StringBuffer(new StringBuffer().append(count + 1).append("/").append(total).toString());
        // With the box's own size, centerBox just puts origin at pos.
        centerBox(pos, size, size[0], size[1]);
        font2.drawText(graphics, textBuffer, origin[0] + 13, origin[1] + size[1] - 10, font2.charWidth * textBuffer.length(), font2.lineHeight, 0, textBuffer.length(), false, 0);
    }

    // Splits the text at '*' characters into separate lines.
    private final void splitLines(String text) {
        String current = "";
        int lineCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*') {
                lineCount++;
            }
        }
        lines = null;
        // N markers give N + 1 slots; when the text ends with '*' the last slot stays null.
        lines = new StringBuffer[lineCount + 1];
        int lineIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*') {
                lines[lineIndex] = new StringBuffer(current);
                current = "";
                lineIndex++;
            } else {
                current = new StringBuffer().append(current).append(text.charAt(i)).toString();
            }
        }
        // This compares references, not contents; it is non-empty here only because current was
        // reassigned to a new string.
        if (current != "") {
            lines[lineIndex] = new StringBuffer(current);
        }
    }

    private static final void drawBar(Graphics graphics, int x, int y, int width, int height, int max, int value) {
        int scratch = 0;
        if (max > 0) {
            graphics.setColor(16764006);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(3355494);
            graphics.drawRect(x, y, width, height);
            // Width is divided by max first, so the per-unit step truncates. Example: width 50,
            // max 3, value 3 fills 48 pixels.
            int fill = value * (width / max);
            graphics.setColor(3355494);
            graphics.fillRect(x + 1, y + 1, fill, height - 1);
        }
    }

    private final short spawnUnitCopy(Unit unit, TileGraph group, byte typeCode, short id, boolean bump) {
        int placed = 0;
        int scratch = 0;
        Object scratchObject = null;
        short newId;
        int effectIndex;
        Unit copy = new Unit(unit.source);
        try {
            // If spawn throws, placed stays 0 and the copy is still registered under key 0 in
            // pieceSelector.
            placed = map.spawn(copy, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The id packs the group's current size and the type code; bump adds one to that packed
        // value.
        newId = PackedCoords.fromBytes(new byte[]{(byte) group.count, typeCode}, 0);
        if (bump) {
            newId++;
        }
        group.set(newId, copy);
        pieceSelector.put((short) placed, newId);
        map.moveUnit((PackedCoords) copy, copy.position[0], copy.position[1]);
        copy.source.setStance(3);
        copyStats(unit, copy);
        // Current values of stats 0, 16 and 21 start at their stored maximums 23, 24 and 25.
        copy.stats[0] = copy.stats[23];
        copy.stats[16] = copy.stats[24];
        copy.stats[21] = copy.stats[25];
        if (gameMode == 2) {
            copy.stats[28] = 5;
        }
        advanceExperience(copy, copy.stats[33], true);
        int classIndex = 0;
        switch (typeCode) {
            case 1:
                effectIndex = 0;
                break;
            case 2:
                effectIndex = 1;
                break;
            case 4:
                effectIndex = 2;
                break;
            default:
                effectIndex = 3;
                break;
        }
        // Type codes other than 1, 2 and 4 get no spawn effect.
        if (effectIndex != 3) {
            spawnEffect(copy, (short) effectIndex);
        }
        copy.lastActionTime = System.currentTimeMillis();
        return newId;
    }

    private final byte classifyAt(byte x, byte y) {
        short id = getUnitIdAt(x, y);
        if (playerUnits.get(id) != null) {
            return 1;
        }
        if (enemyUnits.get(id) != null) {
            return 2;
        }
        if (neutralUnits.get(id) != null) {
            return 4;
        }
        // Id 8 is treated as its own class even when no unit group holds it.
        if (id == 8) {
            return 8;
        }
        return 0;
    }

    private final Unit findUnit(short id) {
        if (playerUnits.get(id) != null) {
            return (Unit) playerUnits.get(id);
        }
        if (enemyUnits.get(id) != null) {
            return (Unit) enemyUnits.get(id);
        }
        if (neutralUnits.get(id) != null) {
            return (Unit) neutralUnits.get(id);
        }
        return null;
    }

    // Searches outward in growing squares until a walkable, unoccupied tile is found.
    private final short[] findFreeTile(short[] around) {
        short[] free = null;
        int radius = 0;
        while (free == null) {
            // The bound is exclusive, so at radius 0 nothing is checked and each square omits its
            // last row and column. The loop never ends if no free tile exists.
            for (int y = around[1] - radius; y < around[1] + radius; y++) {
                for (int x = around[0] - radius; x < around[0] + radius; x++) {
                    boolean walkable = isWalkable(x, y);
                    Object[] cell = map.getCell((byte) x, (byte) y);
                    // The last matching tile in scan order wins, not the nearest. getCell is
                    // assumed non-null here, unlike in getUnitIdAt.
                    if (walkable && cell[1] == null) {
                        free = new short[]{(short) x, (short) y};
                    }
                }
            }
            radius++;
        }
        return free;
    }

    public final void setState(int newState, int newSubState, boolean remember) {
        if (remember) {
            baseX = this.state;
            baseY = this.subState;
        }
        if (newState == 2) {
            // State 2 must build its menu, so it goes through changeState and ignores newSubState.
            changeState(newState);
        } else {
            this.state = newState;
            this.subState = newSubState;
        }
    }

    private final void applyHeal(Unit unit, int amount) {
        // pendingDelta, deadline and lastCasterId hold the last change for display during about
        // two seconds.
        this.pendingDelta = amount;
        deadline = System.currentTimeMillis() + 2000L;
        // Throws if the unit has no pieceSelector entry.
        lastCasterId = pieceSelector.lookup(unit.getId())[0];
        unit.stats[16] += amount;
        if (unit.stats[16] > unit.stats[24]) {
            unit.stats[16] = unit.stats[24];
        }
    }

    private static final void restoreStamina(Unit unit, int amount) {
        unit.stats[21] += amount;
        if (unit.stats[21] > unit.stats[25]) {
            unit.stats[21] = unit.stats[25];
        }
    }

    private final short getUnitIdAt(byte x, byte y) {
        Object[] cell = map.getCell(x, y);
        if (cell != null) {
            if (cell[0] != null && !((Entity) cell[0]).alive) {
                return -1;
            }
            if (cell[1] != null) {
                if (pieceSelector.lookup(((Unit) cell[1]).getId()) != null) {
                    return pieceSelector.lookup(((Unit) cell[1]).getId())[0];
                }
                return -1;
            }
        }
        return -1;
    }

    private final int canUseSkill(Unit unit, short skill) {
        if (skill < 0) {
            return 0;
        }
        // Skill 16 is refused for any unit that has a pieceSelector entry.
        if (skill == 16 && pieceSelector.lookup(unit.getId()) != null) {
            return 0;
        }
        // Needs a pieceSelector entry; units without one fail here with a NullPointerException.
        short unitKey = pieceSelector.lookup(unit.getId())[0];
        short[] ids = actionTypes.getIds(skill);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                // -2 means the skill is already active on this unit.
                if (actionTargets.lookup(ids[i])[0] == unitKey) {
                    return -2;
                }
            }
        }
        // Column 4 is checked against current stat 0 and column 5 against stamina stat 21; -3
        // means not enough of either.
        if (GameData.skillParams[skill][4] <= unit.stats[0] && GameData.skillParams[skill][5] <= unit.stats[21]) {
            return 1;
        }
        return -3;
    }

    private final void damageUnit(Unit unit, int amount) {
        applyDamage(null, unit, amount);
    }

    private final void applyDamage(Unit attacker, Unit target, int amount) {
        int count = 0;
        Object unusedObject = null;
        TileGraph group = null;
        // Health is lowered before the kill check, so negative damage heals without a cap.
        target.stats[16] -= amount;
        pendingDelta = -amount;
        deadline = System.currentTimeMillis() + 2000L;
        lastCasterId = pieceSelector.lookup(target.getId())[0];
        if (attacker != null && pieceSelector.lookup(attacker.getId()) != null) {
            short key = pieceSelector.lookup(attacker.getId())[0];
            if (playerUnits.get(key) != null) {
                group = playerUnits;
            } else if (enemyUnits.get(key) != null) {
                group = enemyUnits;
            } else if (neutralUnits.get(key) != null) {
                group = neutralUnits;
            }
            // Player units on the attacker's cell share the dealt damage as experience.
            if (group == playerUnits) {
                for (int i = 0; i < group.count; i++) {
                    Unit member = (Unit) group.items[i];
                    if (sameCell(attacker.position, member.position) && member.stats[16] > 0) {
                        count++;
                    }
                }
                if (count > 0) {
                    // Integer division drops the remainder. Example: 10 damage shared by 3 units
                    // gives 3 each.
                    int share = amount / count;
                    for (int j = 0; j < group.count; j++) {
                        Unit member = (Unit) group.items[j];
                        if (sameCell(attacker.position, member.position) && member.stats[16] > 0) {
                            advanceExperience(member, share, false);
                        }
                    }
                }
            }
        }
        // Health is clamped to 0 before killUnit runs.
        if (target.stats[16] <= 0) {
            target.stats[16] = 0;
            killUnit(target);
        }
        // On-hit triggers run even after the unit was killed above.
        if (amount > 0) {
            applyTriggeredSkills(target, 0);
        }
    }

    // Event entries come in groups of four: action, argument, trigger, health threshold in percent.
    private void applyTriggeredSkills(Unit unit, int trigger) {
        if (eventTable != null) {
            short[] data = eventTable.getIds(unit.stats[18]);
            if (data != null) {
                // A trailing partial group of fewer than four values is ignored.
                short entryCount = (short) (data.length / 4);
                int pos = 0;
                int scratch1 = 0;
                int scratch2 = 0;
                Object scratchObject = null;
                int remaining = entryCount;
                while (--remaining >= 0) {
                    short[] entry = new short[4];
                    for (int k = 0; k < 4; k++) {
                        entry[k] = data[pos];
                        pos++;
                    }
                    if (entry != null && entry[2] == trigger) {
                        switch (trigger) {
                            case 0:
                                // Example: max health 80 with threshold 25 fires at 20 health or
                                // less.
                                if (unit.stats[16] <= unit.stats[24] * entry[3] / 100) {
                                    switch (entry[0]) {
                                        case 2:
                                            conditionIndex = entry[1];
                                            abilityTriggered = true;
                                            setState(26, 0, false);
                                            continue;
                                        case 3:
                                            {
                                                conditionIndex = entry[1];
                                                executeCurrentAction();
                                                continue;
                                            }
                                        case 7:
                                            {
                                                evaluateTrigger(null, entry[1]);
                                                continue;
                                            }
                                        default:
                                            continue;
                                    }
                                }
                                continue;
                            // Triggers 1 and 3 go to fixed states without looking at the action
                            // code.
                            case 1:
                                abilityTriggered = true;
                                setState(27, 0, false);
                                continue;
                            case 2:
                                switch (entry[0]) {
                                    case 2:
                                        conditionIndex = entry[1];
                                        abilityTriggered = true;
                                        setState(26, 0, false);
                                        continue;
                                    case 3:
                                        {
                                            conditionIndex = entry[1];
                                            executeCurrentAction();
                                            continue;
                                        }
                                    case 7:
                                        {
                                            evaluateTrigger(null, entry[1]);
                                            continue;
                                        }
                                    default:
                                        continue;
                                }
                            case 3:
                                abilityTriggered = true;
                                setState(28, 0, false);
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            }
        }
    }

    private static final void drainStamina(Unit unit, int amount) {
        unit.stats[21] -= amount;
        if (unit.stats[21] < 0) {
            unit.stats[21] = 0;
        }
    }

    private final Unit getUnitById(int id) {
        if (playerUnits.get((short) id) != null) {
            return (Unit) playerUnits.get((short) id);
        }
        if (enemyUnits.get((short) id) != null) {
            return (Unit) enemyUnits.get((short) id);
        }
        if (neutralUnits.get((short) id) != null) {
            return (Unit) neutralUnits.get((short) id);
        }
        return null;
    }
}
