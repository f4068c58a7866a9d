package com.dratalin;

import com.mobile.engine.game.core.GameScreen;
import com.mobile.engine.game.core.HeroUnit;
import com.mobile.engine.game.core.ItemData;
import com.mobile.engine.game.core.MapLayer;
import com.mobile.engine.game.core.Resource;
import com.mobile.engine.game.core.ScreenListener;
import com.mobile.engine.game.core.Sprite;
import com.mobile.engine.game.core.TextRenderer;
import com.mobile.engine.game.core.Unit;
import com.mobile.engine.game.core.Viewport;
import java.util.Vector;
import javax.microedition.media.Player;

/**
 * Main game screen. It runs one state machine: state picks the screen, and subState picks the step
 * within it. handleKey drives every transition caused by a key press.
 */
public class ConquerCanvas extends GameScreen implements Runnable, ScreenListener {
   private TextRenderer textRenderer = null;
   private MapLayer camera = null;
   private MapLayer map = null;
   private MapLayer secondaryLayer = null;
   private Unit hero = null;
   private short[] cursorPos = new short[3];
   short[] baseColor = new short[3];
   private short[][] levelMap = null;
   private Sprite[] sprites;
   private int pageIndex = 0;
   private Viewport display = null;
   private int state = 0;
   private int subState = 0;
   private int baseX = 0;
   private int baseY = 0;
   private int nextState = 0;
   private int nextSubState = 0;
   private int endTileX = 0;
   private int endTileY = 0;
   private long lastFrameTime = 0L;
   private StringBuffer[] lines = null;
   private StringBuffer[][] labelPairs = null;
   private Vector menuLabels = null;
   private Vector menuValues = null;
   private ItemData itemData = null;
   private int frameCount = 0;
   private int focusIndex = 1;
   private int mode = 0;
   private int counter = 0;
   int dialogResult = 1;
   private Vector entries = null;
   private short firstUnitId = -1;
   private Unit selectedItem = null;
   private ItemData storedItem = null;
   private Resource resource = null;
   private int currentLine = 0;
   private short[] animState = null;
   private int[][] levelLimits = null;
   private short[][] idTable = null;
   private short[][] tileData = null;
   private Vector pending = null;
   private short selectedIndex = 0;
   private short[][] menuItems = null;
   private short cursorIndex = 0;
   private short gameMode = 0;
   Player music = null;

   /**
    * Dispatches a key press according to the current screen state and sub-state.
    */
   public void handleKey (int key) {
      // mode is cleared on every key press. It stays 0 unless this press sets it again, which
      // happens only through setMode in the map cursor step.
      mode = 0;
      switch (state) {
         case 1:
            switch (key) {
               default:
                  if (subState == 6) {
                     // Counts down from the last index, so every sprite is released, nulls are
                     // skipped, and the array is then dropped before the state changes.
                     int i = sprites.length;
                     while (--i >= 0) {
                        if (sprites[i] != null) sprites[i].release();
                     }
                     sprites = null;
                     changeState(2);
                  }
            }
            break;
         case 2:
            // Player state 400 is STARTED in MIDP media. When focusIndex is 0 and the track is not
            // playing, it is restarted on every key press in this menu.
            if ((focusIndex == 0) && (music.getState() != 400)) {
               playMusic(10);
            }
            switch (key) {
               case 6:
                  // Both directions wrap, so with 4 menu items, pressing key 6 on item 3 goes to 0
                  // and pressing key 4 on item 0 goes to 3.
                  if (subState < (menuItems.length - 1)) {
                     subState++;
                  } else
                     subState = 0;
                  break;

               case 4:
                  if (subState > 0) {
                     subState -= 1;
                  } else
                     subState = (menuItems.length - 1);
                  break;

               case 5:
                  // Column 1 of each menu row holds the state to switch to. An empty menuItems
                  // would fail here.
                  short layoutCode = menuItems[subState][1];
                  switch (layoutCode) {
                     default:
                        changeState(layoutCode);
                  }
            }
            break;
         case 3:
            switch (key) {
               case 6:
                  if (subState < (lines.length - 1)) {
                     subState++;
                  } else
                     subState = 0;
                  break;

               case 4:
                  if (subState > 0) {
                     subState -= 1;
                  } else
                     subState = (lines.length - 1);
                  break;

               case 5:
                  switch (subState) {
                     default:
                        // The target state comes from column 1 of the row selected in
                        // resources.camera. It is indexed by subState, which wraps over
                        // lines.length, so the two arrays need at least the same row count.
                        changeState(resources.camera[subState][1]);
                  }
            }
            break;
         case 4:
            switch (key) {
               case 6:
                  if (subState < (resources.textRenderer.length - 1)) {
                     subState++;
                  } else
                     subState = 0;
                  break;

               case 4:
                  if (subState > 0) {
                     subState -= 1;
                  } else
                     subState = (resources.textRenderer.length - 1);
                  break;

               case 5:
                  // Change state first, then apply the sound setting. This way the music load or
                  // stop reflects the focusIndex value chosen on this screen.
                  changeState(resources.textRenderer[subState][1]);
                  if (focusIndex == 0) { 
                     loadMusic("/sound.mid", "audio/midi");
                  } else {
                     // The player is stopped only if it exists and is STARTED. Any exception from
                     // stop is printed and ignored, so leaving the screen never fails.
                     if ((music != null) && (music.getState() == 400)) {
                        try {
                           music.stop();
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  }

                  // Settings are saved on every confirm, including the music choice that was just
                  // applied.
                  saveProgress();
                  break;

               // Keys 2 and 8 act the same. On row 0 they flip frameCount between 0 and 1, and on
               // row 1 they flip focusIndex. Other rows ignore them.
               case 2:
               case 8:
                  switch (subState) {
                     case 0:
                        if (frameCount == 0) {
                           frameCount = 1;
                        } else
                           frameCount = 0;
                        break;
                     case 1:
                        if (focusIndex == 0) {
                           focusIndex = 1;
                        } else
                           focusIndex = 0;
                        break;
                  }
                  break;
            }
            break;
         case 5:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  switch (key) {
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                        } else
                           currentLine = levelLimits[1][1];
                        break;
                     case 6:
                        if (currentLine < levelLimits[1][1]) {
                           currentLine++;
                        } else
                           currentLine = 0;
                        break;
                     case 5:
                        setState(5, 2, false);
                        break;
                  }
                  break;
               case 2:
                  break;
            }
            break;
         case 6:
            switch (key) {
               case 5:
                  changeState(2);
                  break;
            }
            break;
         case 7:
            switch (key) {
               case 5:
                  changeState(2);
                  break;
            }
            break;
         case 8:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  switch (key) {
                     case 2:
                        // A two-page toggle. Key 2 selects page 0 and key 8 selects page 1, and
                        // neither wraps.
                        if (pageIndex == 1) {
                           pageIndex = 0;
                        }
                        break;
                     case 8:
                        if (pageIndex == 0) {
                           pageIndex = 1;
                        }
                        break;
                     case 5:
                        // On page 0, confirm moves on to step 2. On page 1, it goes back to state
                        // 2.
                        if (pageIndex == 0) {
                           setState(8, 2, false);
                        } else
                           changeState(2);
                        break;
                  }
                  break;
               case 2:
                  break;
            }
            break;
         case 9:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  break;
               case 2:
                  switch (key) {
                     case 2:
                        // cursorIndex wraps over lines.length. lines must be non-empty here.
                        if (cursorIndex > 0) {
                           cursorIndex -= 1;
                        } else
                           cursorIndex = (short) (lines.length - 1);
                        break;
                     case 8:
                        if (cursorIndex < (lines.length - 1)) {
                           cursorIndex++;
                        } else
                           cursorIndex = 0;
                        break;
                     case 5:
                        setState(9, 1, false);
                        break;
                     default:
                        break;
                  }
                  break;
            }
            break;

         case 11:
            switch (key) {
               case 5:
                  loadRecords();
                  changeState(2);
                  break;
            }
            break;
         case 12:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  break;
            }
            break;
         case 15:
            switch (subState) {
               case 1:
                  // A candidate cursor position. Arrow keys change only this copy. Key 5 acts on
                  // cursorPos, so it uses the last position committed through handleTap, not this
                  // one.
                  short[] localShortArray = new short[2];
               localShortArray[0] = cursorPos[0];
               localShortArray[1] = cursorPos[1];
               switch (key) {
                  case 0:
                     setState(23, 1, true);
                     break;
                  case 2:
                     // Movement needs canAct. If that fails, the candidate matches the current
                     // position and the refresh below simply redraws it.
                     if (canAct()) localShortArray[1] -= 1;
                  break;
                  case 8:
                     if (canAct()) localShortArray[1]++;
                  break;
                  case 4:
                     if (canAct()) localShortArray[0] -= 1;
                  break;
                  case 6:
                     if (canAct()) localShortArray[0]++;
                  break;
                  case 5:
                     dialogResult = 1;
                     if (canAct()) {
                        // tileFlags is indexed [y][x]. A flag of 1 blocks targeting at the cursor
                        // even when it is in range.
                        if ((canTargetAt(((HeroUnit) hero).range, cursorPos))
                              && (camera.tileFlags[cursorPos[1]][cursorPos[0]] != 1)) {
                           menuLabels = new Vector();
                           menuValues = new Vector();
                           itemData = new ItemData();
                           // The target type decides the branch. Types 2, 4 and 1 look for usable
                           // skills in hero slots 29, 30 and 31, and each call can add an entry to
                           // menuLabels and menuValues.
                           byte targetType = classifyAt((byte) localShortArray[0], (byte) localShortArray[1]);
                           switch (targetType) {
                              case 2:
                                 collectHits(localShortArray, 29, targetType);
                                 collectHits(localShortArray, 30, targetType);
                                 collectHits(localShortArray, 31, targetType);
                                 // If no skill applies, the action menu is skipped and the game
                                 // goes straight to step 6. A move grid is built only when
                                 // stats[10] is 1 or 3.
                                 if (menuLabels.isEmpty()) {
                                    if ((hero.stats[10] == 3) || (hero.stats[10] == 1)) levelMap = buildMoveGrid(hero,
                                          cursorPos, 2);
                                    selectedItem = (Unit) map.cellAt((byte) cursorPos[0], (byte) cursorPos[1])[1];
                                    subState = 6;
                                 } else {
                                    // Text 5 is placed at the top of the menu with value -1. In
                                    // state 20, choosing -1 means the plain action rather than a
                                    // skill, and both vectors stay aligned at index 0.
                                    StringBuffer label = new StringBuffer();
                                    textRenderer.getText((short) 5, false, label);
                                    menuLabels.insertElementAt(label, 0);
                                    menuValues.insertElementAt(new Integer(-1), 0);
                                    addBlankMessage();
                                    setState(20, 1, true);
                                 }
                                 break;
                              case 4:
                                 collectHits(localShortArray, 29, targetType);
                                 collectHits(localShortArray, 30, targetType);
                                 collectHits(localShortArray, 31, targetType);
                                 // Type 4 records the unit under the cursor before checking for
                                 // skills. Type 2 does this only when no skill applies.
                                 selectedItem = (Unit) map.cellAt((byte) cursorPos[0], (byte) cursorPos[1])[1];
                                 if (menuLabels.isEmpty()) {
                                    if ((hero.stats[10] == 3) || (hero.stats[10] == 1)) levelMap = buildMoveGrid(
                                          hero, cursorPos, 2);
                                    else
                                       levelMap = null;
                                    subState = 6;
                                 } else {
                                    StringBuffer label = new StringBuffer();
                                    textRenderer.getText((short) 5, false, label);
                                    menuLabels.insertElementAt(label, 0);
                                    menuValues.insertElementAt(new Integer(-1), 0);
                                    addBlankMessage();
                                    setState(20, 1, true);
                                 }
                                 break;
                              case 1:
                                 collectHits(localShortArray, 29, targetType);
                                 collectHits(localShortArray, 30, targetType);
                                 collectHits(localShortArray, 31, targetType);
                                 // Type 1 opens a menu only if a skill was found. Otherwise
                                 // confirm does nothing and the game stays in step 1.
                                 if (!menuLabels.isEmpty()) {
                                    addBlankMessage();
                                    setState(20, 1, true);
                                 }
                                 break;
                              default: 
                                 // When stats[0] is below stats[26], the action is refused and
                                 // step 5 is shown. A walkable cell is needed before a move grid
                                 // is built.
                                 if (hero.stats[0] < hero.stats[26]) {
                                    subState = 5;
                                 } else if (isWalkable(cursorPos[0], cursorPos[1])) {
                                    levelMap = buildMoveGrid(hero, cursorPos, 1);
                                    subState = 2;
                                 }
                           }
                        } else if (canMoveTo(((HeroUnit) hero).range, cursorPos)) {
                           if (isWalkable(cursorPos[0], cursorPos[1])) {
                              levelMap = buildMoveGrid(hero, cursorPos, 1);
                              subState = 2;
                           }
                        }
                     }
                     break;
                  case 7:
                     setState(22, 1, true);
                     break;
                  case 9:
                     if (canAct()) setState(15, 9, false);
                     break;
               }

               // Cursor feedback is refreshed only while still in step 1. Branches that changed
               // subState skip it.
               if (subState == 1) {
                  // Bounds use tiles.length for x and tiles[0].length for y, so the candidate can
                  // never index outside the map.
                  if ((localShortArray[0] >= 0) && (localShortArray[0] < camera.tiles.length) && (localShortArray[1] >= 0)
                        && (localShortArray[1] < camera.tiles[0].length)) {
                     // A cell that is unwalkable and holds no unit is drawn as not reachable.
                     if ((!isWalkable(localShortArray[0], localShortArray[1]))
                           && (map.cellAt((byte) localShortArray[0], (byte) localShortArray[1])[1] == null)) {
                        cursorPos[2] = 1;
                        // Not-reachable cells use the hero colour at half intensity. Shifting
                        // right by 1 turns 200 into 100.
                        baseColor[0] = (short) (hero.stats[14] >> 1);
                        baseColor[1] = (short) (hero.stats[13] >> 1);
                        baseColor[2] = (short) (hero.stats[12] >> 1);
                        setMode(1);
                     } else if (canTargetAt(((HeroUnit) hero).range, localShortArray)) {
                        cursorPos[2] = 2;
                        baseColor[0] = hero.stats[14];
                        baseColor[1] = hero.stats[13];
                        baseColor[2] = hero.stats[12];
                        setMode(2);
                     } else if (canMoveTo(((HeroUnit) hero).range, localShortArray)) {
                        cursorPos[2] = 3;
                        baseColor[0] = hero.stats[14];
                        baseColor[1] = hero.stats[13];
                        baseColor[2] = hero.stats[12];
                        setMode(3);
                     } else {
                        cursorPos[2] = 1;
                        baseColor[0] = (short) (hero.stats[14] >> 1);
                        baseColor[1] = (short) (hero.stats[13] >> 1);
                        baseColor[2] = (short) (hero.stats[12] >> 1);
                        setMode(1);
                     }
                     // The view scrolls so the candidate cell is visible, and then handleTap
                     // commits it.
                     camera.scrollTo(localShortArray[0], localShortArray[1], 0, 0, display
                           .getWidth(), display.getHeight());
                     handleTap(localShortArray);
                  }
               }
               break;
            case 2:
               switch (key) {
                  case 5:
                     // Step 2 confirms the move only if stats[0] still reaches stats[26]. Any
                     // other key cancels back to step 1.
                     if (hero.stats[0] >= hero.stats[26]) {
                        updateStage(firstUnitId);
                        subState = 3;
                     } else {
                        subState = 1;
                     }
                     break;
                  default:
                        subState = 1;
               }
               break;
            case 5:
               switch (key) {
                  case 9:
                     setState(15, 9, false);
                     break;
                  default:
                        subState = 1;
               }
               break;
            case 6:
               switch (key) {
                  case 5:
                     if (hero.stats[0] >= hero.stats[5]) {
                        updateStage(firstUnitId);
                        // state is set directly here, not through setState, so no setup for state
                        // 18 runs.
                        state = 18;
                        subState = 3;
                        break;
                     } else
                        subState = 1;
                     break;
                  default:
                        subState = 1;
               }
               break;
         }
         break;
         case 20:
            switch (key) {
               case 6:
               case 8:
                  if (currentLine < (menuLabels.size() - 1)) {
                     currentLine++;
                  } else
                     currentLine = 0;
                  break;

               case 4:
               case 2:
                  if (currentLine > 0) {
                     currentLine -= 1;
                  } else
                     currentLine = (menuLabels.size() - 1);
                  break;

               case 5:
                  // menuValues runs parallel to menuLabels. The index that was highlighted picks
                  // the action id.
                  Integer itemId = (Integer) menuValues.elementAt(currentLine);
                  // The return target, state 15 step 9, and end tile (15, 1) are set before
                  // dispatch so that every branch below can rely on them.
                  nextState = 15;
                  nextSubState = 9;
                  endTileX = 15;
                  endTileY = 1;
                  switch (itemId.intValue()) {
                     case -3:
                        setState(20, 3, false);
                        break;
                     case -1:
                        if ((hero.stats[10] == 3) || (hero.stats[10] == 1)) {
                           levelMap = buildMoveGrid(hero, cursorPos, 2);
                        }
                        setState(15, 6, true);
                        break;
                     case 21:
                        // Each skill id is checked against the hero slot it belongs to: 29, 30 or
                        // 31. The skill state opens only when the check returns 1, and
                        // dialogResult keeps the result for display.
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 21, true);
                        break;
                     case 23:
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        if (dialogResult == 1) setState(21, 23, true);
                        break;
                     case 1:
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 1, true);
                        break;
                     case 2:
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        if (dialogResult == 1) setState(21, 2, true);
                        break;
                     case 3:
                        dialogResult = canUseSkill(hero, hero.stats[31]);
                        if (dialogResult == 1) setState(21, 3, true);
                        break;
                     case 5:
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 5, true);
                        break;
                     case 6:
                        // Skill 6 builds a range-2 grid before the check, so the grid is replaced
                        // even when the check fails.
                        levelMap = buildMoveGrid(hero, cursorPos, 2);
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        if (dialogResult == 1) setState(21, 6, true);
                        break;
                     case 7:
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 7, true);
                        break;
                     case 8:
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 8, true);
                        break;
                     case 9:
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        if (dialogResult == 1) setState(21, 9, true);
                        break;
                     case 10:
                        dialogResult = canUseSkill(hero, hero.stats[31]);
                        if (dialogResult == 1) setState(21, 10, true);
                        break;
                     case 11:
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 11, true);
                        break;
                     case 12:
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        setState(21, 12, true);
                        break;
                     case 13:
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        if (dialogResult == 1) setState(21, 13, true);
                        break;
                     case 14:
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 14, true);
                        break;
                     case 15:
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        if (dialogResult == 1) setState(21, 15, true);
                        break;
                     case 16:
                        dialogResult = canUseSkill(hero, hero.stats[31]);
                        if (dialogResult == 1) setState(21, 16, true);
                        break;
                     case 17:
                        dialogResult = canUseSkill(hero, hero.stats[29]);
                        if (dialogResult == 1) setState(21, 17, true);
                        break;
                     case 18:
                        dialogResult = canUseSkill(hero, hero.stats[30]);
                        if (dialogResult == 1) setState(21, 18, true);
                        break;
                     case 19:
                        dialogResult = canUseSkill(hero, hero.stats[31]);
                        if (dialogResult == 1) setState(21, 19, true);
                        break;
                  }
                  break;
               default:
                  setState(20, 3, false);
            }
            break;
         case 22:
            switch (subState) {
               case 3:
                  switch (key) {
                     case 2:
                        // animState marks which of three rows is active. Exactly one entry is
                        // expected to be non-zero. Up and down skip row 1 or 2 when its idTable
                        // entry (index 0 or 1) is null.
                        if (animState[0] != 0) {
                           if (idTable[1] != null) {
                              animState[0] = 0;
                              animState[2] = 1;
                           } else if (idTable[0] != null) {
                              animState[0] = 0;
                              animState[1] = 1;
                           }
                        } else if (animState[1] != 0) {
                           animState[1] = 0;
                           animState[0] = 1;
                        } else if (animState[2] != 0) {
                           if (idTable[0] != null) {
                              animState[2] = 0;
                              animState[1] = 1;
                           } else {
                              animState[2] = 0;
                              animState[0] = 1;
                           }
                        }
                        break;
                     case 8:
                        if (animState[0] != 0) {
                           if (idTable[0] != null) {
                              animState[0] = 0;
                              animState[1] = 1;
                           } else if (idTable[1] != null) {
                              animState[0] = 0;
                              animState[2] = 1;
                           }
                        } else if (animState[1] != 0) {
                           if (idTable[1] != null) {
                              animState[1] = 0;
                              animState[2] = 1;
                           } else {
                              animState[1] = 0;
                              animState[0] = 1;
                           }
                        } else if (animState[2] != 0) {
                           animState[2] = 0;
                           animState[0] = 1;
                        }
                        break;
                     case 4:
                        // Row 1 cycles through the values 1 to 3. Row 2 moves within 1 to 3 and,
                        // at the edge, scrolls pageIndex, which stays between 0 and sprites.length
                        // minus 3.
                        if (animState[1] != 0) {
                           animState[1]--;
                           if (animState[1] < 1) {
                              animState[1] = 3;
                           }
                        } else if (animState[2] != 0) {
                           if (animState[2] > 1) {
                              animState[2]--;
                           } else if (pageIndex > 0) {
                              pageIndex--;
                           }
                        }
                        break;
                     case 6:
                        if (animState[1] != 0) {
                           animState[1]++;
                           if (animState[1] > 3) {
                              animState[1] = 1;
                           }
                        } else if (animState[2] != 0) {
                           if (animState[2] < 3) {
                              animState[2]++;
                           } else if (pageIndex < (sprites.length - 3)) {
                              pageIndex++;
                           }
                        }
                        break;
                     case 5:
                        // Row 0 opens step 8. Rows 1 and 2 both open step 10.
                        if (animState[0] != 0) {
                           setState(state, 8, false);
                        } else if (animState[1] != 0) {
                           setState(state, 10, false);
                        } else if (animState[2] != 0) {
                           setState(state, 10, false);
                        }
                        break;
                     case 0:
                        setState(22, 2, false);
                        break;
                  }
                  break;
               case 4:
                  switch (key) {
                     case 4:
                        // These lists clamp at both ends instead of wrapping.
                        if (currentLine > 0) {
                           currentLine -= 1;
                        }
                        break;
                     case 6:
                        if (currentLine < (labelPairs.length - 1)) {
                           currentLine++;
                        }
                        break;
                     case 0:
                        setState(state, 3, false);
                        break;
                  }

                  break;
               case 5:
                  switch (key) {
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                        }
                        break;
                     case 6:
                        if (currentLine < (labelPairs.length - 1)) {
                           currentLine++;
                        }
                        break;
                     case 0:
                        setState(state, 3, false);
                        break;
                  }
                  break;
            }
            break;
         case 23:
            switch (subState) {
               case 3:
                  switch (key) {
                     case 6:
                        if (currentLine < (lines.length - 1)) {
                           currentLine++;
                        } else
                           currentLine = 0;
                        break;
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                        } else
                           currentLine = (lines.length - 1);
                        break;
                     case 5:
                        switch (currentLine) {
                           case 0:
                              setState(state, 2, false);
                              break;
                           case 1:
                              setState(15, 9, false);
                              break;
                           case 2:
                              setState(5, 0, false);
                              break;
                           case 3:
                              setState(24, 2, false);
                              break;
                        }
                        break;
                     default:
                        // Any key not handled here restores the saved baseX and baseY screen.
                        setState(baseX, baseY, false);
                  }
                  break;
            }
            break;
         case 24:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        lines = null;
                        setState(24, 4, false);
                        break;
                  }
                  break;
            }
            break;
         case 26:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                        }
            // The time is recorded so that a confirm arriving right after scrolling can be held
            // back.
            lastFrameTime = System.currentTimeMillis();
                        break;
                     case 6:
                        if (currentLine < (labelPairs.length - 1)) {
                           currentLine++;
                           lastFrameTime = System.currentTimeMillis();
                        }
                        break;
                     case 5:
                        // Confirm is accepted only when more than 750 ms have passed since the
                        // last scroll. A scroll at time 1000 blocks confirms until after 1750.
                        if ((lastFrameTime + 750) < System.currentTimeMillis()) {
                           setState(26, 2, false);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 27:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        // gameMode 1 continues to step 2, gameMode 2 returns to state 2, and any
                        // other value ignores the key.
                        switch (gameMode) {
                           case 1:
                              setState(27, 2, false);
                              break;
                           case 2:
                              changeState(2);
                              break;
                        }
                        break;
                  }
                  break;
               case 2:
                  switch (key) {
                     case 2:
                        if (pageIndex == 1) {
                           pageIndex = 0;
                        }
                        break;
                     case 8:
                        if (pageIndex == 0) {
                           pageIndex = 1;
                        }
                        break;
                     case 5:
                        if (pageIndex == 0) {
                           setState(24, 3, false);
                        } else
                           changeState(2);
                        break;
                  }
                  break;
            }
            break;
         case 28:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        // Each confirm shows the next text block and sets lastFrameTime 2500 ms
                        // ahead, so the new page has a deadline 2.5 s away.
                        lines = labelPairs[1];
                        lastFrameTime = System.currentTimeMillis() + 2500;
                  setState(28, 2, false);
                        break;
                  }
                  break;
               case 2:
                  switch (key) {
                     case 5:
                        lines = labelPairs[2];
                        lastFrameTime = System.currentTimeMillis() + 2500;
                  setState(28, 3, false);
                        break;
                  }
                  break;
               case 3:
                  switch (key) {
                     case 5:
                        setState(28, 4, false);
                        break;
                  }
                  break;
            }
            break;
         case 29:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        // On the way out, music is stopped only when focusIndex is 0 and it is
                        // playing. Failures are printed and ignored.
                        if ((focusIndex == 0) && (music.getState() == 400)) {
                           try {
                              music.stop();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                        setState(29, 2, false);
                        break;
                  }
                  break;
            }
            break;
      }
   }
}
