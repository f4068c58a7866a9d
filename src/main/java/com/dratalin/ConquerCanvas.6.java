package com.dratalin;

import com.mobile.game.engine.core.BaseCanvas;
import com.mobile.game.engine.core.BaseTextRenderer;
import com.mobile.game.engine.core.ImageSource;
import com.mobile.game.engine.core.LevelData;
import com.mobile.game.engine.core.PackedCoords;
import com.mobile.game.engine.core.ProgressListener;
import com.mobile.game.engine.core.ResourceManager;
import com.mobile.game.engine.core.ScreenInfo;
import com.mobile.game.engine.core.Sprite;
import com.mobile.game.engine.core.TileGraph;
import com.mobile.game.engine.core.TileLayer;
import com.mobile.game.engine.core.Unit;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Game canvas; run() steps the game's state machine, one state and sub-state per pass.
public class ConquerCanvas extends BaseCanvas implements Runnable, ProgressListener {

    private ResourceManager textRenderer = null;
    private BaseTextRenderer font = null;
    private BaseTextRenderer font2 = null;
    private LevelData backdrop = null;
    private TileLayer camera = null;
    private TileLayer enemyLayer = null;
    private TileLayer allyMap = null;
    private Unit hero = null;
    private int lastSelectedId = 0;
    private short[] cursorPos = new short[3];
    Sprite[] sprites2 = null;
    Sprite[] icons = null;
    TileGraph stateTable = null;

    private short[][] levelMap = null;
    private int activeSide = 0;
    private int barBackColor = 0;
    private int barFillColor = 0;
    private int pageCount = 0;
    private int[] origin = new int[2];
    short boxHeight = 0, boxWidth = 0, lineHeight = 0, baseOffset = 0;
    Sprite[] statIcons = new Sprite[3];
    private Sprite currentSprite = null;
    private Sprite[] sprites;
    private Sprite[] extraSprites;
    private int pageIndex = 0;
    private CAMidlet midlet = null;
    private ScreenInfo display = null;
    private int state = 0;
    private int subState = 0;
    private int baseX = 0;
    private int baseY = 0;
    private int nextState = 0;
    private int nextSubState = 0;
    private int endTileX = 0;
    private int endTileY = 0;
    private boolean animating = false;
    private long lastFrameTime = 0;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] lines = null;
    private StringBuffer[][] labelPairs = null;
    private int frameCount = 0;
    private int focusIndex = 1;
    private int pendingCount = 0;
    private TileGraph playerUnits = null;
    private TileGraph enemyUnits = null;
    private TileGraph neutralUnits = null;
    private TileGraph animations = null;
    private TileGraph activeList = null;
    private TileGraph pieceSelector = null;
    private TileGraph cache = null;
    private Vector events = null;
    private Vector secondQueue = null;
    private Vector queuedIds = null;
    private Vector currentQueue = null;
    private short currentStage = -1;
    private short firstUnitId = -1;
    private Unit selectedItem = null;
    private Random random = new Random(System.currentTimeMillis());
    private Vector effectIds = null;
    private TileGraph actionTypes = null;
    private TileGraph actionModes = null;
    private TileGraph actionStates = null;
    private TileGraph actionTargets = null;
    private TileGraph actionSources = null;
    private TileGraph buildMap = null;
    private TileGraph actionValues = null;
    private TileGraph flagLayer = null;
    private short focusId = 0;
    private TileGraph pathCache = new TileGraph();
    short activeSlot = 0;
    private ImageSource gameState = null;
    private int currentLine = 0;
    private short[] animState = null;
    private int[][] rectA = null, rectB = null;
    private short[][] idTable = null;
    private short[][] spawnTable = null;
    private short[][] levelData = null;
    private short[][] cells = null;
    private short[][] actions = null;
    private TileGraph eventTable = null;
    private TileGraph objectFactory = null;
    private short[][] attackPairs = null;
    private Vector effects2 = null;
    private Vector pending = null;
    private Vector deadUnits = null;
    private int returnState = -1;
    private int currentIndex = -1;
    private short anchorX = 0;
    private short endTurn = 0;
    private short anchorY = 0;
    private short actionCode = 0;
    private short conditionIndex = 0;
    private boolean abilityTriggered = false;
    private short cursorIndex = 0;
    private short cursor = 0;
    private short[] rolls = null;
    private short[] deployIds = null;
    private short gameMode = 0;
    Player music = null;

    public void run() {
        while (animating) {
            // Cleared each pass. Effect and unit handlers set it to block the next sub-state.
            this.abilityTriggered = false;
            switch (this.state) {
                case 5:
                    switch (subState) {
                        case 0: {
                            textRenderer.loadText((short) 22, true, textBuffer);
                            splitLines(textBuffer.toString());
                            rectA = new int[2][];
                            rectA[0] = new int[]{boxWidth, boxHeight};
                            rectA[1] = new int[2];
                            // Number of text lines that fit in the box height.
                            rectA[1][0] = rectA[0][1] / lineHeight;
                            rectA[1][1] = lines.length / rectA[1][0];
                            int columns = rectA[1][0] - 1;
                            int rows = rectA[1][1];
                            // Rows needed to hold every line at columns per row, rounded up, with
                            // at least one row. For example, boxHeight 120 and lineHeight 12 give
                            // 10 lines per box and 9 columns; 20 lines give 20 / 10 = 2 rows, and
                            // 20 % 9 != 0 adds one more, so 3.
                            if (rows == 0 || lines.length % columns != 0) {
                                ++rows;
                            }

                            labelPairs = new StringBuffer[rows][columns];
                            int row = 0;
                            int column = 0;

                            // Copies lines row by row, columns entries per row. When column
                            // reaches columns it wraps to the next row without copying, so each
                            // line is placed exactly once and the loop ends at lines.length.
                            while (row * columns + column < lines.length) {
                                if (column < columns) {
                                    labelPairs[row][column] = lines[row * columns + column];
                                    ++column;
                                } else {
                                    column = 0;
                                    ++row;
                                }
                            }

                            currentLine = 0;
                            setState(this.state, 1, false);
                            break;
                        }
                        case 2:
                            setState(baseX, baseY, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (subState) {
                        case 0:
                            // Without a save record the menu is skipped and a new game starts.
                            if (hasSaveRecord()) {
                                lines = new StringBuffer[4];
                                lines[0] = new StringBuffer();
                                lines[1] = new StringBuffer();
                                lines[2] = new StringBuffer();
                                lines[3] = new StringBuffer();
                                textRenderer.loadText((short) 209, true, lines[0]);
                                textRenderer.loadText((short) 207, true, lines[1]);
                                textRenderer.loadText((short) 221, true, lines[2]);
                                textRenderer.loadText((short) 215, true, lines[3]);
                                short textHeight = (short) font2.height;
                                short charWidth = (short) font2.charWidth;
                                rectA = new int[5][];
                                rectB = new int[6][];
                                int index = rectA.length;

                                while (--index >= 0) {
                                    rectA[index] = new int[2];
                                }

                                index = rectB.length;

                                while (--index >= 0) {
                                    rectB[index] = new int[2];
                                }

                                centerBox(new int[]{0, 0}, new int[]{display.getWidth(), display.getHeight()}, boxWidth, boxHeight);
                                rectA[0][0] = origin[0];
                                rectA[0][1] = origin[1];
                                rectB[0][0] = boxWidth;
                                rectB[0][1] = boxHeight;
                                // activeSide is one eighth of the box height. Option rows below
                                // are centered at 5/8 and 6/8 down the box.
                                activeSide = boxHeight >> 3; // height/8
                                rectB[1][0] = lines[0].length() * charWidth;
                                rectB[1][1] = textHeight;
                                centerBox(rectA[0], rectB[0], rectB[1][0], rectB[1][1]);
                                rectA[1][0] = origin[0];
                                rectA[1][1] = origin[1];
                                rectB[2][0] = lines[1].length() * charWidth;
                                rectB[2][1] = textHeight;
                                // The second line is centered in the top half of the box.
                                centerBox(rectA[0], new int[]{rectB[0][0], rectB[0][1] >> 1}, rectB[2][0], rectB[2][1]);
                                rectA[2][0] = origin[0];
                                rectA[2][1] = origin[1];
                                rectB[3][0] = lines[2].length() * charWidth;
                                rectB[3][1] = textHeight;
                                // Centered in a quarter-height band starting 5/8 of the way down.
                                centerBox(new int[]{rectA[0][0], rectA[0][1] + activeSide * 5}, new int[]{rectB[0][0], rectB[0][1] >> 2},
                                        rectB[3][0], rectB[3][1]);
                                rectA[3][0] = origin[0];
                                rectA[3][1] = origin[1];
                                rectB[4][0] = lines[3].length() * charWidth;
                                rectB[4][1] = textHeight;
                                centerBox(new int[]{rectA[0][0], rectA[0][1] + activeSide * 6}, new int[]{rectB[0][0], rectB[0][1] >> 2},
                                        rectB[4][0], rectB[4][1]);
                                rectA[4][0] = origin[0];
                                rectA[4][1] = origin[1];
                                // Offset that centers the icon vertically on a text line. For
                                // example, textHeight 12 and an icon 8 high give 6 - 4 = 2.
                                rectB[5][1] = (textHeight >> 1) - (icons[1].getHeight() >> 1);
                                pageIndex = 0;

                                lastFrameTime = System.currentTimeMillis();
                                setState(this.state, 1, false);
                            } else {
                                setState(this.state, 2, false);
                            }
                            break;
                        case 2:
                            // Starting here resets caches and saves before the level load in state
                            // 24/3.
                            gameMode = 1;
                            if (focusIndex == 0) {
                                playMusic(1);
                            }
                            resetCaches();
                            actionCode = 0;
                            saveGame();
                            setState(24, 3, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (subState) {
                        case 0:
                            cursorIndex = 0;
                            labelPairs = new StringBuffer[1][];
                            labelPairs[0] = new StringBuffer[3];
                            labelPairs[0][0] = new StringBuffer();
                            textRenderer.loadText((short) 38, false, labelPairs[0][0]);
                            labelPairs[0][1] = new StringBuffer();
                            textRenderer.loadText((short) 36, false, labelPairs[0][1]);
                            labelPairs[0][2] = new StringBuffer();
                            textRenderer.loadText((short) 37, false, labelPairs[0][2]);
                            currentLine = 0;

                            centerOn(boxWidth, boxHeight);
                            rectA = new int[1][];
                            rectA[0] = new int[2];
                            rectA[0][0] = origin[0];
                            rectA[0][1] = origin[1];
                            rectB = new int[1][];
                            rectB[0] = new int[2];
                            rectB[0][0] = boxWidth;
                            rectB[0][1] = boxHeight;
                            setState(9, 2, false);
                            break;
                        case 1: {
                            markStartTime();
                            short rollCount = GameData.rollCounts[cursorIndex];
                            rolls = new short[rollCount];
                            int rollIndex = rollCount;

                            while (--rollIndex >= 0) {
                                // nextInt() % 6 lies in -5..5, so the absolute value is 0..5. A 0
                                // comes from one remainder while every other value comes from two,
                                // so 0 turns up half as often.
                                rolls[rollIndex] = (short) Math.abs(random.nextInt() % 6);
                            }

                            cursor = 0;
                            deployIds = new short[2];
                            eventTable = new TileGraph(true, false);
                            Vector pool = new Vector();
                            int poolIndex = GameData.deployPool.length;

                            while (--poolIndex >= 0) {
                                pool.addElement(new Short(GameData.deployPool[poolIndex]));
                            }

                            int slot = 2;

                            while (--slot >= 0) {
                                // Draws without replacement: the picked entry is removed, so the
                                // two deploy ids differ. The pool must hold at least two entries,
                                // or the modulo by pool.size() divides by zero on the second draw.
                                Short picked = (Short) pool.elementAt(Math.abs(random.nextInt() % pool.size()));
                                deployIds[slot] = picked.shortValue();
                                pool.removeElement(picked);
                                // Each deploy slot gets the same initial event row as the player
                                // units built in state 24.
                                eventTable.putShorts((short) slot, new short[]{-1, -1, 1, -1});
                            }

                            pool.removeAllElements();
                            gameMode = 2;
                            resetCaches();
                            actionCode = rolls[cursor];
                            saveGame();
                            setState(24, 3, false);
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                case 11:
                    if (hasSaveRecord()) {
                        // Caches are rebuilt only if sprites2 has not been loaded.
                        if (sprites2 == null) {
                            resetCaches();
                        }

                        gameMode = 1;
                        setState(24, 3, false);
                    } else {
                        changeState(2);
                    }
                    break;
                case 12:
                    switch (subState) {
                        case 0:
                            currentSprite = (Sprite) textRenderer.load((short) 56, false);
                            currentSprite.setListener((ProgressListener) null);
                            textBuffer = new StringBuffer();
                            textRenderer.loadText((short) 33, false, textBuffer);
                            lastFrameTime = System.currentTimeMillis() + 1000L;
                            setState(12, 1, false);
                            break;
                        case 1:
                            // Waits one second from sub-state 0, measured by subtraction against
                            // the stored time.
                            if (System.currentTimeMillis() - lastFrameTime > 0) {
                                setState(12, 2, false);
                            }
                            break;
                        case 2:
                            animating = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    switch (subState) {
                        case 0:
                            resetTurnQueues();
                            onTurnEnd();
                            break;
                        case 1:
                            // Player units act first, then the other two lists. Each list sets the
                            // state to return to when it ends.
                            if (events.size() > 0) {
                                currentQueue = events;
                                activeList = playerUnits;
                                nextState = 15;
                                nextSubState = 9;
                                endTileX = 15;
                                endTileY = 1;
                                this.state = 15;
                                subState = 0;
                            } else {
                                this.state = 14;
                                subState = 2;
                            }
                            break;
                        case 2:
                            if (!secondQueue.isEmpty()) {
                                currentQueue = secondQueue;
                                activeList = enemyUnits;
                                nextState = 14;
                                nextSubState = 3;
                                endTileX = 16;
                                endTileY = 3;
                                this.state = 16;
                                subState = 1;
                            } else {
                                this.state = 14;
                                subState = 3;
                            }
                            break;
                        case 3:
                            if (!queuedIds.isEmpty()) {
                                currentQueue = queuedIds;
                                activeList = neutralUnits;
                                nextState = 14;
                                nextSubState = 4;
                                endTileX = 16;
                                endTileY = 3;
                                this.state = 16;
                                subState = 1;
                            } else {
                                this.state = 14;
                                subState = 4;
                            }
                            break;
                        case 4:
                            // The phase resets once no units are pending. Otherwise play loops
                            // back to the first list that still has work.
                            if (hasNoPendingUnits()) {
                                resetPhase();
                            } else if (!events.isEmpty()) {
                                subState = 1;
                            } else {
                                this.state = 14;
                                subState = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    // Queued effects are handled before any turn logic for the active unit.
                    if (!effects2.isEmpty()) {
                        processQueue();
                    } else {
                        switch (subState) {
                            case 0:
                                currentStage = -1;
                                firstUnitId = ((Short) events.elementAt(0)).shortValue();
                                setActiveUnit((Unit) playerUnits.get(firstUnitId));
                                processUnitEffects(hero);
                                resetPhaseLists((short) 1);

                                if (abilityTriggered) {
                                    break;
                                }

                                subState = 1;
                                break;
                            case 1:
                                // Waits in this sub-state while stats[20] is no greater than
                                // stats[0].
                                if (hero.stats[20] <= hero.stats[0]) {
                                    break;
                                }

                                setState(15, 9, false);
                                break;
                            case 3:
                                state = 19;
                                subState = 1;
                                break;
                            case 7:
                                state = 18;
                                subState = 3;
                                break;
                            case 9:
                                abilityTriggered = false;
                                onUnitRelease(hero);
                                onTurnEnd();
                                // The queue guard looks at currentQueue, but the element removed
                                // is the head of events. In this flow both refer to the same
                                // vector.
                                if (!currentQueue.isEmpty()) {
                                    events.removeElementAt(0);
                                }
                                setState(14, 2, false);
                                break;
                            case 10:
                                currentSprite = (Sprite) textRenderer.load((short) GameData.portraitIds[hero.stats[11]], false);
                                currentSprite.setListener((ProgressListener) null);
                                setState(15, 1, false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 16:
                    switch (subState) {
                        case 1: {
                            abilityTriggered = false;
                            short unitId = ((Short) currentQueue.elementAt(0)).shortValue();
                            if (hero != null) {
                                lastSelectedId = hero.getId();
                            }

                            hero = (Unit) activeList.get(unitId);
                            processUnitEffects(hero);
                            resetPhaseLists((short) 1);
                            // A unit starting its turn is taken out of cache.
                            if (cache.get(hero.getId()) != null) {
                                cache.remove(hero.getId());
                            }

                            // When an ability fired, sub-state 16/3 is the place to return to
                            // later.
                            if (!abilityTriggered) {
                                subState = 3;
                            } else {
                                baseX = 16;
                                baseY = 3;
                            }
                            break;
                        }
                        case 3:
                            if (hero.stats[16] > 0) {
                                if (inBounds()) {
                                    short unitClass = hero.stats[11];
                                    short behaviour = hero.stats[1];
                                    short aggression = hero.stats[19];
                                    if (behaviour == 1) {
                                        engageEnemy(hero, unitClass, aggression);
                                    } else {
                                        planTurn(hero, behaviour, unitClass, aggression);
                                    }
                                } else {
                                    subState = 7;
                                }

                                // engageEnemy or planTurn may have moved to sub-state 7. In that
                                // case the unit is dropped so it is not reactivated this pass.
                                if (state == 16 && subState == 7) {
                                    lastSelectedId = hero.getId();
                                    hero = null;
                                    break;
                                }

                                setActiveUnit(hero);
                            } else {
                                subState = 7;
                            }
                            break;
                        case 5:
                            subState = 7;
                            break;
                        case 7:
                            abilityTriggered = false;
                            if (!currentQueue.isEmpty()) {
                                currentQueue.removeElementAt(0);
                            }

                            setState(nextState, nextSubState, false);
                            break;
                        default:
                            break;
                    }
                    break;

                case 18:
                    switch (subState) {
                        case 1:
                            if (hero.mode == 0) {
                                approachTarget(hero, selectedItem);
                                updateSelection();
                            } else {
                                attackUnit(hero, selectedItem);
                            }
                            break;
                        case 3: {
                            // Only stats[10] values 1 and 3 can level up here.
                            boolean levelUp = false;
                            if (hero.stats[10] == 3 || hero.stats[10] == 1) {
                                levelUp = true;
                                // Levels are capped at levelMap.length - 1, and advancing also
                                // needs stats[0] to reach stats[26].
                                if (hero.level >= levelMap.length - 1 || hero.stats[0] < hero.stats[26]) {
                                    levelUp = false;
                                    if (hero.stats[0] == 0) {
                                        setState(nextState, nextSubState, false);
                                    }
                                } else {
                                    advanceLevel(true);
                                }
                            }

                            if (!levelUp) {
                                // Moving needs both stats[0] of at least stats[5] and stats[21] of
                                // at least stats[6]. Otherwise selection is refreshed and the unit
                                // stays in place.
                                if (hero.stats[0] < hero.stats[5] || hero.stats[21] < hero.stats[6]) {
                                    updateSelection();
                                    break;
                                }

                                drainStamina(hero, (int) hero.stats[6]);
                                // Pays the move cost from stats[0] after the stamina cost.
                                hero.stats[0] = (short) (hero.stats[0] - hero.stats[5]);
                                placeUnit(hero, ((PackedCoords) selectedItem).coords);
                                camera.scrollTo(((PackedCoords) hero).coords[0], ((PackedCoords) hero).coords[1], 0, 0, display.getWidth(), display.getHeight());
                                state = 18;
                                subState = 1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 19:
                    switch (subState) {
                        case 1:
                            if (hero.stats[26] > 0) {
                                // The level bound here is levelMap.length, one above the check in
                                // state 18.
                                if (hero.level >= levelMap.length || hero.stats[0] < hero.stats[26]) {
                                    if (hero.stats[0] == 0) {
                                        setState(nextState, nextSubState, false);
                                    } else {
                                        setState(endTileX, endTileY, false);
                                    }
                                } else {
                                    advanceLevel(true);
                                }
                                break;
                            }

                            camera.scrollTo(cursorPos[0], cursorPos[1], 0, 0, display.getWidth(), display.getHeight());
                            enemyLayer.moveTo((PackedCoords) hero, cursorPos[0], cursorPos[1]);
                            // Saves the current state so sub-state 3 can return to it with
                            // setState(baseX, baseY).
                            baseX = state;
                            baseY = subState;
                            state = 19;
                            subState = 2;
                            if (hero.stats[0] == 0) {
                                setState(nextState, nextSubState, false);
                            } else {
                                setState(endTileX, endTileY, false);
                            }
                            break;
                        case 2:
                            if (hero.mode != 0) {
                                resolveChain(hero);
                            }
                            break;
                        case 3:
                            moveEffect(hero);
                            handleTap(cursorPos);
                            setState(baseX, baseY, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (subState) {
                        case 1:
                            currentLine = 0;
                            setState(state, 2, false);
                            break;
                        case 3:
                            setState(baseX, baseY, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    prepareAction(hero);
                    switch (subState) {
                        case 1:
                            // The source id is the caster's list key and the target is the unit
                            // under the cursor.
                            addEffect(1, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[1][4]);
                            updateSelection();
                            break;
                        case 2:
                            addEffect(2, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[2][4]);
                            drainStamina(hero, (int) GameData.actionTable[2][5]);
                            updateSelection();
                            break;
                        case 3: {
                            short[] heroTile = new short[2];
                            heroTile[0] = ((PackedCoords) hero).coords[0];
                            heroTile[1] = ((PackedCoords) hero).coords[1];
                            ImageSource summon = (ImageSource) textRenderer.load(spawnTable[0][0], false);
                            // The summon is placed on a free tile near the caster.
                            short[] freeTile = findFreeTile(heroTile);
                            summon.coords[0] = freeTile[0];
                            summon.coords[1] = freeTile[1];
                            addEffect(3, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) freeTile[0], (byte) freeTile[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[3][4]);
                            updateSelection();
                            break;
                        }
                        case 5:
                            addEffect(5, (short) pieceSelector.getShorts(hero.getId())[0], (short) pieceSelector.getShorts(hero.getId())[0], null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[5][4]);
                            updateSelection();
                            break;
                        case 6:
                            System.out.println("<<RUN--> EXECUTION ACTIVATED>>");
                            addEffect(6, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[6][4]);
                            restoreStamina(hero, hero.stats[6]);
                            // stats[5] is added back because state 18/3 takes it again on the
                            // move, so the net charge is the table cost plus the move cost.
                            hero.stats[0] = (short) (hero.stats[0] + hero.stats[5]);
                            setState(18, 3, false);
                            break;
                        case 7:
                            addEffect(7, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            updateSelection();
                            break;
                        case 8: {
                            Unit target = getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]));
                            applyDamage(hero, target, GameData.actionTable[8][7]);
                            addEffect(8, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[8][4]);
                            drainStamina(hero, (int) GameData.actionTable[8][5]);
                            updateSelection();
                            break;
                        }
                        case 9: {
                            int maxAmount = 60;
                            int minAmount = 40;
                            // nextInt() % 20 lies in -19..19, so amount is 40..59. If that would
                            // take stats[16] to zero or below, amount is cut to stats[16] - 1. For
                            // example, stats[16] 30 and amount 45 give amount 29, which leaves the
                            // caster at 1.
                            int amount = Math.abs(random.nextInt() % (maxAmount - minAmount)) + minAmount;
                            if (hero.stats[16] - amount <= 0) {
                                amount = amount + (hero.stats[16] - amount) - 1;
                            }

                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[9][4]);
                            drainStamina(hero, (int) GameData.actionTable[9][5]);
                            // The caster loses the same amount the target gains.
                            damageUnit(hero, amount);
                            applyHeal(getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1])), amount);
                            updateSelection();
                            break;
                        }
                        case 10: {
                            int maxAmount = 40;
                            int minAmount = 30;
                            // amount is 30..39. staminaAmount is that share of it as a percentage
                            // from the table, so amount 35 with a table value of 20 gives 7.
                            int amount = Math.abs(random.nextInt() % (maxAmount - minAmount)) + minAmount;
                            int staminaAmount = amount * GameData.actionTable[10][7] / 100;
                            Unit caster = getUnitById(pieceSelector.getShorts(hero.getId())[0]);
                            Unit target = getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]));
                            applyDamage(hero, target, amount);
                            applyHeal(caster, amount);
                            drainStamina(target, staminaAmount);
                            restoreStamina(caster, staminaAmount);
                            addEffect(10, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[10][4]);
                            drainStamina(hero, (int) GameData.actionTable[10][5]);
                            updateSelection();
                            break;
                        }
                        case 11: {
                            short casterId = (short) pieceSelector.getShorts(hero.getId())[0];
                            short effectId = addEffect(11, casterId, casterId, null);
                            short[] values = new short[2];
                            values[0] = hero.stats[8];
                            values[1] = hero.stats[7];
                            // The target's stats are stored in the current slot before
                            // applyAbility runs on the effect just added.
                            actionValues.putShorts(activeSlot, values);
                            applyAbility(effectId);
                            short[] targets = collectTargets(hero, (short) 1);
                            if (targets != null) {
                                int index = targets.length;

                                while (--index >= 0) {
                                    // Non-positive entries in the target list are skipped.
                                    if (targets[index] > 0) {
                                        short targetEffect = addEffect(11, casterId, targets[index], null);
                                        Unit target = getUnitById(targets[index]);
                                        short[] targetValues = new short[2];
                                        targetValues[0] = target.stats[8];
                                        targetValues[1] = target.stats[7];
                                        actionValues.putShorts(activeSlot, targetValues);
                                        applyAbility(targetEffect);
                                    }
                                }
                            }

                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[11][4]);
                            drainStamina(hero, (int) GameData.actionTable[11][5]);
                            updateSelection();
                            break;
                        }
                        case 12: {
                            short effectType = 0;
                            short[] playerKeys = playerUnits.keys;
                            if (playerKeys != null && playerKeys.length > 0) {
                                // Walks only the first count keys, which can be fewer than
                                // keys.length.
                                int count = playerUnits.count;

                                while (--count >= 0) {
                                    short unitId = playerKeys[count];
                                    short[] effects = actionSources.getGroup(unitId);
                                    if (effects != null) {
                                        int index = effects.length;

                                        while (--index >= 0) {
                                            effectType = actionTypes.getShorts(effects[index])[0];
                                            // Player-side effects are stripped when column 12 is
                                            // 0, and enemy and neutral effects when it is 1.
                                            if (GameData.actionTable[effectType][12] == 0) {
                                                removeEffect(effects[index]);
                                            }
                                        }
                                    }
                                }
                            }

                            short[] enemyKeys = enemyUnits.keys;
                            if (enemyKeys != null && enemyKeys.length > 0) {
                                int count = enemyUnits.count;

                                while (--count >= 0) {
                                    short unitId = enemyKeys[count];
                                    short[] effects = actionSources.getGroup(unitId);
                                    if (effects != null) {
                                        int index = effects.length;

                                        while (--index >= 0) {
                                            effectType = actionTypes.getShorts(effects[index])[0];
                                            if (GameData.actionTable[effectType][12] == 1) {
                                                removeEffect(effects[index]);
                                            }
                                        }
                                    }
                                }
                            }

                            short[] neutralKeys = neutralUnits.keys;
                            if (neutralKeys != null && neutralKeys.length > 0) {
                                int count = neutralUnits.count;

                                while (--count >= 0) {
                                    short unitId = neutralKeys[count];
                                    short[] effects = actionSources.getGroup(unitId);
                                    if (effects != null) {
                                        int index = effects.length;

                                        while (--index >= 0) {
                                            effectType = actionTypes.getShorts(effects[index])[0];
                                            if (GameData.actionTable[effectType][12] == 1) {
                                                removeEffect(effects[index]);
                                            }
                                        }
                                    }
                                }

                                hero.stats[0] = 0;
                                drainStamina(hero, (int) GameData.actionTable[12][5]);
                            }

                            updateSelection();
                            break;
                        }
                        case 13: {
                            Unit target = getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]));
                            addEffect(13, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]),
                                    new Short(target.stats[23]));
                            // Halves stats[23] after its earlier value is stored with the effect.
                            // For example, 31 becomes 15.
                            target.stats[23] = (short) (target.stats[23] >> 1);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[13][4]);
                            drainStamina(hero, (int) GameData.actionTable[13][5]);
                            updateSelection();
                            break;
                        }
                        case 14:
                            applyHeal(getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1])), GameData.actionTable[14][7]);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[14][4]);
                            drainStamina(hero, (int) GameData.actionTable[14][5]);
                            updateSelection();
                            break;
                        case 15: {
                            int healAmount = 0;
                            addEffect(15, (short) pieceSelector.getShorts(hero.getId())[0], (short) pieceSelector.getShorts(hero.getId())[0], null);
                            short[] allies = collectTargets(hero, (short) 1);
                            if (allies != null) {
                                int index = allies.length;

                                while (--index >= 0) {
                                    if (allies[index] > 0) {
                                        Unit ally = getUnitById(allies[index]);
                                        healAmount = ally.stats[24] * GameData.actionTable[15][7] / 100;
                                        applyHeal(ally, healAmount);
                                    }
                                }
                            }

                            short[] others = collectTargets(hero, (short) 2);
                            if (others != null) {
                                int index = others.length;

                                while (--index >= 0) {
                                    if (others[index] > 0) {
                                        Unit other = getUnitById(others[index]);
                                        healAmount = other.stats[24] * GameData.actionTable[15][7] / 100;
                                        applyHeal(other, healAmount);
                                    }
                                }
                            }

                            // Heals the caster by the amount computed for the last target. It
                            // stays 0 when neither list had a valid target.
                            applyHeal(hero, healAmount);

                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[15][4]);
                            drainStamina(hero, (int) GameData.actionTable[15][5]);
                            updateSelection();
                            break;
                        }
                        case 17:
                            addEffect(17, (short) pieceSelector.getShorts(hero.getId())[0], (short) pieceSelector.getShorts(hero.getId())[0], null);
                            updateSelection();
                            break;
                        case 18: {
                            addEffect(18, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[18][4]);
                            Unit owner = getUnitById(actionTargets.getShorts(activeSlot)[0]);
                            // The bonus is read from row 25 of the table.
                            short bonus = GameData.actionTable[25][7];
                            owner.stats[26] = (short) (owner.stats[26] + bonus);
                            actionValues.putShort(activeSlot, bonus);
                            updateSelection();
                            break;
                        }
                        case 19:
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[19][4]);
                            addEffect(19, (short) pieceSelector.getShorts(hero.getId())[0], (short) pieceSelector.getShorts(hero.getId())[0], null);
                            // Writes the caster's stats[26] into the shared action table, then
                            // zeroes it on the unit.
                            GameData.actionTable[19][7] = hero.stats[26];
                            hero.stats[26] = 0;
                            updateSelection();
                            break;
                        case 21:
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[21][4]);
                            addEffect(21, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            updateSelection();
                            break;
                        case 23:
                            addEffect(23, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[23][4]);
                            // Same pre-credit as action 6 before handing over to the move in state
                            // 18/3.
                            restoreStamina(hero, hero.stats[6]);
                            hero.stats[0] = (short) (hero.stats[0] + hero.stats[5]);
                            setState(18, 3, false);
                            break;
                        case 25: {
                            addEffect(25, (short) pieceSelector.getShorts(hero.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            hero.stats[0] = (short) (hero.stats[0] - GameData.actionTable[25][4]);
                            Unit owner = getUnitById(actionTargets.getShorts(activeSlot)[0]);
                            short bonus = GameData.actionTable[25][7];
                            owner.stats[26] = (short) (owner.stats[26] + bonus);
                            actionValues.putShort(activeSlot, bonus);
                            updateSelection();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 22:
                    switch (subState) {
                        case 1: {
                            Unit unit = hero;
                            animState = new short[3];
                            animState[0] = 1;
                            idTable = new short[2][];
                            int portraitId = GameData.portraitIds[unit.stats[11]];
                            currentSprite = (Sprite) textRenderer.load((short) portraitId, false);
                            currentSprite.setListener((ProgressListener) null);
                            int skillCount = 0;
                            if (unit.stats[29] != -1) {
                                ++skillCount;
                            }

                            if (unit.stats[30] != -1) {
                                ++skillCount;
                            }

                            if (unit.stats[31] != -1) {
                                ++skillCount;
                            }

                            // idTable[0] is allocated only when at least one skill slot is set.
                            // The writes below happen only for slots other than -1, so they never
                            // touch a missing array.
                            if (skillCount > 0) {
                                idTable[0] = new short[skillCount];
                            }

                            statIcons = new Sprite[skillCount];
                            int iconIndex = 0;
                            if (unit.stats[29] != -1) {
                                statIcons[iconIndex] = (Sprite) textRenderer.load(GameData.actionTable[unit.stats[29]][10], false);
                                statIcons[iconIndex].setListener((ProgressListener) null);
                                idTable[0][iconIndex] = unit.stats[29];
                                ++iconIndex;
                            }

                            if (unit.stats[30] != -1) {
                                statIcons[iconIndex] = (Sprite) textRenderer.load(GameData.actionTable[unit.stats[30]][10], false);
                                statIcons[iconIndex].setListener((ProgressListener) null);
                                idTable[0][iconIndex] = unit.stats[30];
                                ++iconIndex;
                            }

                            if (unit.stats[31] != -1) {
                                statIcons[iconIndex] = (Sprite) textRenderer.load(GameData.actionTable[unit.stats[31]][10], false);
                                statIcons[iconIndex].setListener((ProgressListener) null);
                                idTable[0][iconIndex] = unit.stats[31];
                            }

                            // Active effects are grouped under the unit's list key, not its raw
                            // id.
                            short[] effects = actionSources.getGroup(pieceSelector.getShorts(unit.getId())[0]);
                            if (effects != null) {
                                idTable[1] = new short[effects.length];
                                sprites = new Sprite[effects.length];
                                int index = sprites.length;

                                while (--index >= 0) {
                                    short iconId = GameData.actionTable[actionTypes.getShorts(effects[index])[0]][10];
                                    sprites[index] = (Sprite) textRenderer.load(iconId, false);
                                    sprites[index].setListener((ProgressListener) null);
                                    idTable[1][index] = actionTypes.getShorts(effects[index])[0];
                                }
                            }

                            pageIndex = 0;
                            rectA = new int[5][2];
                            rectB = new int[5][2];
                            rectA[0][0] = 4;
                            rectA[0][1] = 4;
                            rectB[0][0] = currentSprite.getWidth();
                            rectB[0][1] = currentSprite.getHeight();
                            rectA[1][0] = currentSprite.getWidth() + 8;
                            rectA[1][1] = 4;
                            // Width left beside the portrait: a 4-pixel margin, the 8-pixel gap
                            // and the right margin. For example, a 176-wide display with a 48-wide
                            // portrait gives 116.
                            rectB[1][0] = display.getWidth() - 8 - 4 - currentSprite.getWidth();
                            rectB[1][1] = currentSprite.getHeight();
                            rectA[2][0] = 4;
                            // Stacked below the portrait with a gap of one eighth of the portrait
                            // height.
                            rectA[2][1] = rectA[0][1] + currentSprite.getHeight() + (currentSprite.getHeight() >> 3);
                            rectB[2][0] = display.getWidth() - 8;
                            rectB[2][1] = getCachedUnit(0).getHeight() + 10;
                            rectA[3][0] = 4;
                            rectA[3][1] = rectA[2][1] + rectB[2][1] + (currentSprite.getHeight() >> 3);
                            rectB[3][0] = rectB[2][0];
                            rectB[3][1] = rectB[2][1];
                            rectA[4][0] = 4;
                            rectA[4][1] = rectA[0][1] + currentSprite.getHeight() + (currentSprite.getHeight() >> 3);
                            rectB[4][0] = rectB[2][0];
                            // Fills down to the bottom, leaving baseOffset and a 4-pixel margin.
                            rectB[4][1] = display.getHeight() - rectA[4][1] - baseOffset - 4;
                            setState(22, 3, false);
                            break;
                        }
                        case 2: {
                            animState = null;
                            rectA = null;
                            rectB = null;
                            // Releases the panel portrait before it is replaced.
                            if (currentSprite != null) {
                                currentSprite.release();
                            }

                            // The portrait is released above and loaded again, so the sprite stays
                            // valid after the panel closes.
                            currentSprite = (Sprite) textRenderer.load((short) GameData.portraitIds[hero.stats[11]], false);
                            currentSprite.setListener((ProgressListener) null);

                            int index;
                            if (sprites != null) {
                                index = sprites.length;

                                while (--index >= 0) {
                                    sprites[index].release();
                                }

                                sprites = null;
                            }

                            // Icons are released, but the array itself is kept.
                            if (statIcons != null) {
                                index = statIcons.length;

                                while (--index >= 0) {
                                    if (statIcons[index] != null) {
                                        statIcons[index].release();
                                    }
                                }
                            }

                            setState(baseX, baseY, false);
                            break;
                        }
                        case 8: {
                            textBuffer = new StringBuffer();
                            textRenderer.loadText(hero.stats[15], false, textBuffer);
                            splitLines(textBuffer.toString());
                            // Pages of six lines, rounded up: 13 lines give 13 / 6 = 2, and the
                            // remainder adds one, so 3 pages.
                            pageCount = lines.length / 6;
                            if (lines.length % 6 != 0) {
                                ++pageCount;
                            }

                            labelPairs = new StringBuffer[pageCount][6];
                            int page = 0;
                            int line = 0;

                            // Fills pages six lines at a time, the same wrap scheme as state 5.
                            // The last page may keep null slots past the final line.
                            while (page * 6 + line < lines.length) {
                                if (line < 6) {
                                    labelPairs[page][line] = lines[page * 6 + line];
                                    ++line;
                                } else {
                                    line = 0;
                                    ++page;
                                }
                            }

                            currentLine = 0;
                            setState(22, 4, false);
                            break;
                        }
                        case 9:
                            for (int page = 0; page < labelPairs.length; ++page) {
                                labelPairs[page] = null;
                            }

                            labelPairs = null;
                            currentLine = 0;
                            setState(22, 3, false);
                            break;
                        case 10: {
                            short skillId;
                            if (animState[1] != 0) {
                                // animState[1] is 1-based into the skill list. Zero means the
                                // selection is in the effect list, offset by the current page.
                                skillId = idTable[0][animState[1] - 1];
                            } else {
                                skillId = idTable[1][pageIndex + animState[2] - 1];
                            }

                            short textId = GameData.actionTable[skillId][2];
                            textRenderer.loadText(textId, false, textBuffer);
                            splitLines(textBuffer.toString().trim());
                            // Same six-lines-per-page split as sub-state 8, applied to the skill
                            // description.
                            pageCount = lines.length / 6;
                            if (lines.length % 6 != 0) {
                                ++pageCount;
                            }

                            labelPairs = new StringBuffer[pageCount][6];
                            int page = 0;
                            int line = 0;

                            while (page * 6 + line < lines.length) {
                                if (line < 6) {
                                    labelPairs[page][line] = lines[page * 6 + line];
                                    ++line;
                                } else {
                                    line = 0;
                                    ++page;
                                }
                            }

                            currentLine = 0;
                            setState(22, 5, false);
                            break;
                        }
                        case 11:
                            for (int page = 0; page < labelPairs.length; ++page) {
                                labelPairs[page] = null;
                            }

                            labelPairs = null;
                            currentLine = 0;
                            setState(22, 3, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 23:
                    switch (subState) {
                        case 1: {
                            lines = new StringBuffer[GameData.helpTextIds.length];
                            int index = GameData.helpTextIds.length;

                            while (--index >= 0) {
                                textBuffer = new StringBuffer();
                                textRenderer.loadText(GameData.helpTextIds[index], false, textBuffer);
                                lines[index] = textBuffer;
                                textBuffer = null;
                            }

                            currentLine = 0;
                            setState(state, 3, false);
                            break;
                        }
                        case 2: {
                            int index = lines.length;

                            while (--index >= 0) {
                                lines[index] = null;
                            }

                            lines = null;
                            setState(baseX, baseY, false);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 24:
                    switch (subState) {
                        case 1:
                            // Moves on only when lastFrameTime is later than the current time.
                            if (lastFrameTime > System.currentTimeMillis()) {
                                lines = null;
                                setState(24, 4, false);
                            }
                            break;
                        case 2:
                            resetState();
                            changeState(2);
                            break;
                        case 3:
                            resetState();
                            barFillColor = 0;
                            loadRecords();
                            // The row stored under key -1 holds the level index. It selects the
                            // level id here, and anchorY is checked again when a mission ends in
                            // state 29.
                            anchorY = stateTable.getShorts((short) -1)[0];
                            effectIds = new Vector();
                            actionTypes = new TileGraph();
                            actionModes = new TileGraph();
                            actionStates = new TileGraph();
                            actionTargets = new TileGraph();
                            actionSources = new TileGraph();
                            buildMap = new TileGraph();
                            actionValues = new TileGraph();
                            // The action tables above must be fresh before loadLevel, so no
                            // effects carry over from the previous level.
                            loadLevel(GameData.levelIds[anchorY]);
                            switch (gameMode) {
                                case 1:
                                    textRenderer.loadText(anchorX, false, textBuffer);
                                    splitLines(textBuffer.toString());
                                    textRenderer.loadText((short) 219, false, textBuffer);
                                    // The layout leaves 4 pixels at each edge, plus one font line
                                    // and 3 pixels at the bottom.
                                    setupLayout(4, 4, display.getWidth() - 8, display.getHeight() - 8 - font.height - 3);
                                    setState(24, 1, false);
                                    break;
                                case 2:
                                    setState(24, 4, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4: {
                            if (focusIndex == 0) {
                                try {
                                    // stop may throw, and the error is only printed.
                                    music.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            rectA = null;
                            rectB = null;
                            boolean timeAttack = false;
                            if (gameMode == 2) {
                                timeAttack = true;
                                textBuffer = new StringBuffer("- XTIME -*DERROTA*TUS ENEMIGOS!");
                            } else {
                                textRenderer.loadText(endTurn, false, textBuffer);
                            }

                            splitLines(textBuffer.toString());
                            camera = (TileLayer) backdrop.mainLayer;
                            enemyLayer = (TileLayer) backdrop.layers[1];
                            allyMap = (TileLayer) backdrop.layers[0];
                            // The backdrop controller must get its owner and listener before
                            // start.
                            backdrop.prepare();
                            backdrop.controller.setOwner(this);
                            backdrop.controller.setListener(this);
                            backdrop.start();
                            extraSprites = new Sprite[3];
                            extraSprites[0] = (Sprite) textRenderer.load((short) 49, false);
                            extraSprites[0].setListener((ProgressListener) null);
                            extraSprites[1] = (Sprite) textRenderer.load((short) 49, false);
                            extraSprites[1].setListener((ProgressListener) null);
                            extraSprites[2] = (Sprite) textRenderer.load((short) 52, false);
                            extraSprites[2].setListener((ProgressListener) null);
                            TileGraph layerObjects = enemyLayer.objects;

                            if (timeAttack) {
                                eventTable = new TileGraph(true, false);
                                // Removes every object from the enemy layer, walking indices from
                                // the end.
                                int objectIndex = layerObjects.count;

                                while (--objectIndex >= 0) {
                                    Unit existing = (Unit) layerObjects.values[objectIndex];
                                    enemyLayer.removeObject(existing);
                                }

                                //INICIALIZACIÓN DE LAS UNIDADES PLAYER
                                short spawnPoint = GameData.playerSpawnPoints[(short) Math.abs(random.nextInt() % GameData.playerSpawnPoints.length)];
                                // Counts down from deployIds.length, spawning one player unit per
                                // deploy id, with slot as its id.
                                short slot = (short) deployIds.length;

                                while (true) {
                                    --slot;
                                    if (slot < 0) {
                                        break;
                                    }

                                    ImageSource image = (ImageSource) textRenderer.load(deployIds[slot], false);
                                    image.setListener((ProgressListener) null);
                                    image.coords = pickCoords(allyMap, spawnPoint);
                                    image.coords = findFreeTile(image.coords);
                                    image.params[18] = slot;
                                    if (stateTable.getShorts(slot) != null) {
                                        image.params[33] = stateTable.getShorts(slot)[0];
                                    } else {
                                        // A slot with no saved row in stateTable starts with a
                                        // stats[33] of 300.
                                        image.params[33] = 300;
                                    }
                                    Unit unit = new Unit(image);
                                    initStats(image, unit);
                                    spawnUnitCopy(unit, playerUnits, (byte) 1, (short) 0, false);
                                    eventTable.putShorts(slot, new short[]{-1, -1, 1, -1});
                                }

                                //INICIALIZACIÓN DE LAS UNIDADES ENEMIGAS
                                short enemyType = (short) Math.abs(random.nextInt() % GameData.enemyTypes.length);
                                ImageSource enemyImage = (ImageSource) textRenderer.load(GameData.enemyTypes[enemyType], false);
                                enemyImage.setListener((ProgressListener) null);

                                // One ImageSource is reused for all five enemies. Its coords and
                                // params are rewritten before each Unit is built from it.
                                for (short wave = 0; wave < 5; ++wave) {
                                    short enemySpawn = GameData.enemySpawnPoints[(short) Math.abs(random.nextInt() % GameData.enemySpawnPoints.length)];
                                    enemyImage.coords = pickCoords(allyMap, enemySpawn);
                                    enemyImage.coords = findFreeTile(enemyImage.coords);
                                    // Enemy ids are 10, 20 … 50, so they do not clash with the
                                    // player slots 0 and 1 used above.
                                    short enemyId = (short) ((wave + 1) * 10);
                                    enemyImage.params[18] = enemyId;
                                    enemyImage.params[33] = 75;
                                    Unit enemy = new Unit(enemyImage);
                                    initStats(enemyImage, enemy);
                                    spawnUnitCopy(enemy, neutralUnits, (byte) 4, (short) 1, false);
                                    eventTable.putShorts(enemyId, new short[]{7, 0, 2, -1});
                                }

                                cells = new short[1][];
                                cells[0] = new short[]{3, 0, 2, -1};
                                actions = new short[1][];
                                actions[0] = new short[]{-1, -1, 4, -1, -1};
                            } else {
                                int objectIndex = layerObjects.count;

                                while (--objectIndex >= 0) {
                                    Unit unit = (Unit) layerObjects.values[objectIndex];
                                    if (unit != null && unit.stats != null) {
                                        short unitId = unit.stats[18];
                                        // A unit placed on the map replaces the entry
                                        // objectFactory already holds under the same id, and is
                                        // taken off the enemy layer.
                                        if (objectFactory.get(unitId) != null) {
                                            objectFactory.remove(unitId);
                                            objectFactory.put(unitId, unit);
                                            enemyLayer.removeObject(unit);
                                        }
                                    }
                                }

                                // This second pass sees only the objects left on the layer after
                                // the removals above.
                                objectIndex = layerObjects.count;

                                while (--objectIndex >= 0) {
                                    Unit unit = (Unit) layerObjects.values[objectIndex];
                                    unit.source.setAction(3);
                                    if (unit.stats != null) {
                                        // The key packs the current neutral count and the value 4,
                                        // so each neutral unit added here gets a distinct key.
                                        short key = PackedCoords.pack(new byte[]{(byte) neutralUnits.count, 4}, 0);
                                        neutralUnits.put(key, unit);
                                        // pieceSelector maps a unit id to its list key. The action
                                        // code in state 21 reads it through getShorts(id)[0].
                                        pieceSelector.putShort(unit.getId(), key);
                                        assignSide(unit, (short) 2);
                                        unit.stats[16] = unit.stats[24];
                                        unit.stats[21] = unit.stats[25];
                                        if (frameCount == 1) {
                                            // Raises both stats by 25% using integer division. For
                                            // example, 50 becomes 50 + 12 = 62.
                                            unit.stats[8] = (short) (unit.stats[8] + (short) (unit.stats[8] * 25 / 100));
                                            unit.stats[7] = (short) (unit.stats[7] + (short) (unit.stats[7] * 25 / 100));
                                        }

                                        short unitClass = unit.stats[11];
                                        unit.stats[29] = GameData.classSkills[unitClass][0];
                                        unit.stats[30] = GameData.classSkills[unitClass][1];
                                        unit.stats[31] = GameData.classSkills[unitClass][2];
                                        unit.stats[19] = 3;
                                    } else {
                                        // Layer objects without stats are tracked as animations,
                                        // not as units.
                                        animations.put(unit.getId(), unit);
                                    }

                                    unit.lastUpdate = System.currentTimeMillis();
                                }

                                for (int index = 0; index < spawnTable.length; ++index) {
                                    // A negative first column in a spawn row means the row places
                                    // no unit.
                                    if (spawnTable[index][0] > -1) {
                                        Unit unit = (Unit) objectFactory.get(spawnTable[index][0]);
                                        // The factory unit is reused: its source coords are set
                                        // from the spawn tile before it is copied into
                                        // playerUnits.
                                        ImageSource image = unit.source;
                                        image.coords = pickCoords(camera, spawnTable[index][1]);
                                        image.params[18] = spawnTable[index][0];
                                        if (stateTable.getShorts(spawnTable[index][0]) != null) {
                                            unit.stats[33] = stateTable.getShorts(spawnTable[index][0])[0];
                                        }

                                        spawnUnitCopy(unit, playerUnits, (byte) 1, (short) 0, false);
                                    }
                                }
                            }

                            if (attackPairs != null) {
                                int index = attackPairs.length;

                                while (--index >= 0) {
                                    // camera.tiles is indexed [row][column], so each pair holds
                                    // (x, y) in [0],[1] and (x, y) in [2],[3]. Each row is
                                    // replaced by the two tile values it points at. The rows then
                                    // have only two entries, so this conversion must run only once
                                    // per loaded level.
                                    short fromTile = (short) camera.tiles[attackPairs[index][1]][attackPairs[index][0]];
                                    short toTile = (short) camera.tiles[attackPairs[index][3]][attackPairs[index][2]];
                                    attackPairs[index] = new short[2];
                                    attackPairs[index][0] = fromTile;
                                    attackPairs[index][1] = toTile;
                                }
                            }

                            if (currentSprite != null) {
                                currentSprite.release();
                            }

                            currentSprite = (Sprite) textRenderer.load((short) 224, false);
                            currentSprite.setListener((ProgressListener) null);
                            lastSelectedId = -1;
                            gameState = (ImageSource) textRenderer.load((short) 198, false);
                            ((PackedCoords) gameState).coords = pickCoords(camera, (short) 26);
                            gameState.prepare();
                            gameState.controller.setOwner(null);
                            gameState.controller.setListener(null);
                            gameState.start();
                            // Asks for collection after the heavy loading, before play starts.
                            System.gc();

                            try {
                                // A failure to add the sprite is printed and loading goes on.
                                allyMap.addSprite(gameState, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Moves the sprite to its coords and restarts its animation from the
                            // first frame.
                            allyMap.moveTo(gameState, ((PackedCoords) gameState).coords[0], ((PackedCoords) gameState).coords[1]);
                            gameState.setAction(3);
                            gameState.frameIndex = 0;
                            gameState.frameTick = 0;
                            gameState.frameTime = System.currentTimeMillis();
                            state = 14;
                            subState = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 26:
                    switch (subState) {
                        case 0: {
                            currentLine = 0;
                            if (levelData[conditionIndex][3] > 0) {
                                currentSprite = (Sprite) textRenderer.load(levelData[conditionIndex][3], false);
                                currentSprite.setListener((ProgressListener) null);
                            } else {
                                currentSprite = null;
                            }
                            rectA = new int[2][2];
                            rectB = new int[2][2];
                            rectA[0][0] = 4;
                            rectA[0][1] = 4;
                            // a script line may come without a portrait
                            rectB[0][0] = currentSprite != null ? currentSprite.getWidth() : 0;
                            rectB[0][1] = currentSprite != null ? currentSprite.getHeight() : 0;
                            rectB[1][0] = display.getWidth() - 8;
                            // The text box gets the space under the portrait, less margins, one
                            // font line and 3 pixels. With no portrait the height term is 0.
                            rectB[1][1] = display.getHeight() - rectB[0][1] - 8 - 4 - font.height - 3;
                            rectA[1][0] = 4;
                            rectA[1][1] = rectB[0][1] + 8;

                            textBuffer = new StringBuffer();
                            textRenderer.loadText(levelData[conditionIndex][2], false, textBuffer);
                            splitLines(textBuffer.toString().trim());

                            // Six lines per page, rounded up, as in state 22.
                            pageCount = lines.length / 6;
                            if (lines.length % 6 != 0) {
                                ++pageCount;
                            }

                            labelPairs = new StringBuffer[pageCount][6];
                            int page = 0;
                            int line = 0;

                            while (page * 6 + line < lines.length) {
                                if (line < 6) {
                                    labelPairs[page][line] = lines[page * 6 + line];
                                    ++line;
                                } else {
                                    line = 0;
                                    ++page;
                                }
                            }

                            lastFrameTime = System.currentTimeMillis();
                            setState(26, 1, false);
                            break;
                        }
                        case 1:
                            // The per-page delay comes from column 4 of the script row.
                            if (lastFrameTime + levelData[conditionIndex][4] < System.currentTimeMillis()) {
                                if (currentLine < labelPairs.length - 1) {
                                    ++currentLine;
                                    lastFrameTime = System.currentTimeMillis();
                                } else {
                                    setState(26, 2, false);
                                }
                            }
                            break;
                        case 2:
                            currentSprite = null;
                            textBuffer = null;
                            currentLine = 0;
                            abilityTriggered = false;
                            // Columns 0 and 1 of the script row give where the script continues.
                            continueScript(levelData[conditionIndex][0], levelData[conditionIndex][1]);
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    switch (subState) {
                        case 0: {
                            lines = new StringBuffer[4];
                            lines[0] = new StringBuffer();
                            lines[1] = new StringBuffer();
                            lines[2] = new StringBuffer();
                            lines[3] = new StringBuffer();
                            textRenderer.loadText((short) 209, true, lines[0]);
                            textRenderer.loadText((short) 210, true, lines[1]);
                            textRenderer.loadText((short) 221, true, lines[2]);
                            textRenderer.loadText((short) 215, true, lines[3]);
                            short textHeight = (short) font2.height;
                            short charWidth = (short) font2.charWidth;
                            rectA = new int[5][];
                            rectB = new int[6][];
                            int index = rectA.length;

                            while (--index >= 0) {
                                rectA[index] = new int[2];
                            }

                            index = rectB.length;

                            while (--index >= 0) {
                                rectB[index] = new int[2];
                            }

                            centerBox(new int[]{0, 0}, new int[]{display.getWidth(), display.getHeight()}, boxWidth, boxHeight);
                            rectA[0][0] = origin[0];
                            rectA[0][1] = origin[1];
                            rectB[0][0] = boxWidth;
                            rectB[0][1] = boxHeight;
                            activeSide = boxHeight >> 3;
                            rectB[1][0] = lines[0].length() * charWidth;
                            rectB[1][1] = textHeight;
                            centerBox(rectA[0], rectB[0], rectB[1][0], rectB[1][1]);
                            rectA[1][0] = origin[0];
                            rectA[1][1] = origin[1];
                            rectB[2][0] = lines[1].length() * charWidth;
                            rectB[2][1] = textHeight;
                            centerBox(rectA[0], new int[]{rectB[0][0], rectB[0][1] >> 1}, rectB[2][0], rectB[2][1]);
                            rectA[2][0] = origin[0];
                            rectA[2][1] = origin[1];
                            rectB[3][0] = lines[2].length() * charWidth;
                            rectB[3][1] = textHeight;
                            centerBox(new int[]{rectA[0][0], rectA[0][1] + activeSide * 5}, new int[]{rectB[0][0], rectB[0][1] >> 2},
                                    rectB[3][0], rectB[3][1]);
                            rectA[3][0] = origin[0];
                            rectA[3][1] = origin[1];
                            rectB[4][0] = lines[3].length() * charWidth;
                            rectB[4][1] = textHeight;
                            centerBox(new int[]{rectA[0][0], rectA[0][1] + activeSide * 6}, new int[]{rectB[0][0], rectB[0][1] >> 2},
                                    rectB[4][0], rectB[4][1]);
                            rectA[4][0] = origin[0];
                            rectA[4][1] = origin[1];
                            rectB[5][1] = (textHeight >> 1) - (icons[1].getHeight() >> 1);
                            pageIndex = 0;
                            lastFrameTime = System.currentTimeMillis();
                            setState(27, 1, false);
                            break;
                        }
                        case 1:
                            // The end screen stays up for at least 5 seconds.
                            if (System.currentTimeMillis() > lastFrameTime + 5000L) {
                                switch (gameMode) {
                                    case 1:
                                        setState(27, 2, false);
                                        break;
                                    case 2: {
                                        textBuffer = new StringBuffer("rsx");
                                        // listRecordStores returns null when the MIDlet has no
                                        // record stores.
                                        String[] storeNames = RecordStore.listRecordStores();
                                        if (storeNames != null) {
                                            int index = storeNames.length;

                                            while (--index >= 0) {
                                                if (storeNames[index].equals(textBuffer.toString())) {
                                                    try {
                                                        // A delete failure is only printed, and the flow
                                                        // still returns to state 2.
                                                        RecordStore.deleteRecordStore(textBuffer.toString());
                                                    } catch (RecordStoreNotFoundException e) {
                                                        e.printStackTrace();
                                                    } catch (RecordStoreException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        changeState(2);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 28:
                    switch (subState) {
                        case 0: {
                            // Uses the first element of each queue. Both queues must be non-empty
                            // here.
                            Unit victim = (Unit) pending.firstElement();
                            short skillId = ((Short) deadUnits.firstElement()).shortValue();
                            StringBuffer nameBuffer = new StringBuffer();
                            pageIndex = skillId;
                            labelPairs = new StringBuffer[3][];
                            textBuffer = new StringBuffer();
                            textRenderer.loadText((short) 213, false, textBuffer);
                            textBuffer.insert(0, "*");
                            textRenderer.loadText(victim.stats[27], true, nameBuffer);
                            textBuffer.insert(0, nameBuffer.toString());
                            splitLines(textBuffer.toString());
                            int count = lines.length;
                            labelPairs[0] = new StringBuffer[count];
                            int index = count;

                            while (--index >= 0) {
                                labelPairs[0][index] = new StringBuffer(lines[index].toString());
                            }

                            textRenderer.loadText((short) 214, false, textBuffer);
                            textBuffer.insert(0, "*");
                            textRenderer.loadText(victim.stats[27], true, nameBuffer);
                            textBuffer.insert(0, nameBuffer.toString());
                            textBuffer.append("*");
                            StringBuffer skillName = new StringBuffer();
                            textRenderer.loadText(GameData.actionTable[skillId][1], false, skillName);
                            textBuffer.append(skillName.toString());
                            splitLines(textBuffer.toString());
                            count = lines.length;
                            labelPairs[1] = new StringBuffer[count];
                            index = count;

                            while (--index >= 0) {
                                labelPairs[1][index] = new StringBuffer(lines[index].toString());
                            }

                            textRenderer.loadText(GameData.actionTable[skillId][3], false, textBuffer);
                            splitLines(textBuffer.toString());
                            count = lines.length;
                            labelPairs[2] = new StringBuffer[count];
                            index = count;

                            while (--index >= 0) {
                                labelPairs[2][index] = new StringBuffer(lines[index].toString());
                            }

                            lines = labelPairs[0];
                            // Each of the three pages is shown for 2.5 seconds. Sub-state 3 adds
                            // one more wait before cleanup.
                            lastFrameTime = System.currentTimeMillis() + 2500L;
                            setState(28, 1, false);
                            break;
                        }
                        case 1:
                            if (System.currentTimeMillis() - lastFrameTime > 0) {
                                lines = labelPairs[1];
                                lastFrameTime = System.currentTimeMillis() + 2500L;
                                setState(28, 2, false);
                            }
                            break;
                        case 2:
                            if (System.currentTimeMillis() - lastFrameTime > 0) {
                                lines = labelPairs[2];
                                lastFrameTime = System.currentTimeMillis() + 2500L;
                                setState(28, 3, false);
                            }
                            break;
                        case 3:
                            if (System.currentTimeMillis() - lastFrameTime > 0) {
                                lastFrameTime = System.currentTimeMillis() + 2500L;
                                setState(28, 4, false);
                            }
                            break;
                        case 4:
                            // The heads of the three queues describe one event, so they are
                            // removed together to stay aligned.
                            effects2.removeElementAt(0);
                            pending.removeElementAt(0);
                            deadUnits.removeElementAt(0);
                            lines = null;
                            labelPairs = null;
                            // Returns to the state saved before this event was shown.
                            setState(returnState, currentIndex, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    switch (subState) {
                        case 0:
                            switch (gameMode) {
                                case 1:
                                    textBuffer = new StringBuffer();
                                    textRenderer.loadText(actionCode, false, textBuffer);
                                    break;
                                case 2:
                                    textRenderer.loadText((short) 7, false, textBuffer);
                                    break;
                                default:
                                    break;
                            }

                            splitLines(textBuffer.toString());
                            textRenderer.loadText((short) 219, false, textBuffer);
                            setupLayout(4, 4, display.getWidth() - 8, display.getHeight() - 8 - font.height - 3);
                            setState(29, 1, false);
                            break;
                        case 1:
                            // 400 is Player.STARTED, so music is restarted only when it is not
                            // already playing.
                            if (focusIndex == 0 && music.getState() != 400) {
                                playMusic(1);
                            }

                            // Same deadline test as state 24/1.
                            if (lastFrameTime > System.currentTimeMillis()) {
                                setState(29, 2, false);
                            }
                            break;
                        case 2:
                            if (gameMode == 1) {
                                switch (anchorY) {
                                    case 2:
                                        actionCode = 3;
                                        saveGame();
                                        setState(24, 3, false);
                                        break;
                                    case 5:
                                        actionCode = 6;
                                        saveGame();
                                        setState(24, 3, false);
                                        break;
                                    default:
                                        resetState();
                                        changeState(2);
                                        break;
                                }
                            } else {
                                textBuffer = new StringBuffer("rsx");
                                String[] storeNames = RecordStore.listRecordStores();
                                if (storeNames != null) {
                                    int index = storeNames.length;

                                    while (--index >= 0) {
                                        if (storeNames[index].equals(textBuffer.toString())) {
                                            try {
                                                RecordStore.deleteRecordStore(textBuffer.toString());
                                            } catch (RecordStoreNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (RecordStoreException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                changeState(2);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // The display is refreshed after every pass. The 10 ms sleep yields the thread.
            display.refresh();

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached once animating is cleared, as in state 12/2.
        midlet.quit();
    }
}
