package com.dratalin;

import com.engine.lib.game.core.Backdrop;
import com.engine.lib.game.core.BaseCanvas;
import com.engine.lib.game.core.ImageSource;
import com.engine.lib.game.core.PackedCoords;
import com.engine.lib.game.core.ProgressListener;
import com.engine.lib.game.core.Screen;
import com.engine.lib.game.core.TileGraph;
import com.engine.lib.game.core.TileMap;
import com.engine.lib.game.core.Unit;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class ConquerCanvas extends BaseCanvas implements Runnable, ProgressListener {
    private Backdrop backdrop      = null;
    private TileMap  camera        = null;
    private TileMap  mover         = null;
    private TileMap  allyMap       = null;
    private Unit     hero          = null;
    private short[]  cursorPos     = new short[3];
    short[]          baseColor     = new short[3];
    private short[][] levelMap     = null;
    private int[]    origin        = new int[2];
    private Screen   display       = null;
    private int      state         = 0;
    private int      subState      = 0;
    private int      baseX         = 0;
    private int      baseY         = 0;
    private int      frameCount    = 0;
    private int      focusIndex    = 1;
    private Vector   events        = null;
    private short    currentStage  = -1;
    private short    firstUnitId   = -1;
    private Unit     selectedItem  = null;
    private Random   random        = new Random(System.currentTimeMillis());
    // --------------------------- A* working buffers -----------------------
    private TileGraph buildMap     = null;
    private boolean[][] blocked    = null;
    private short    startCell     = 0;
    private short    focusId       = 0;
    private Vector   visited       = new Vector();
    private Vector   frontier      = new Vector();
    private TileGraph fScore       = new TileGraph();
    private TileGraph gScore       = new TileGraph();
    private TileGraph heuristic    = new TileGraph(64, 16, true, false);
    private TileGraph cameFrom     = new TileGraph();
    short          damage         = 0;
    private ImageSource gameState  = null;
    private int      pendingDelta  = 0;
    private short[][] cells        = null;
    private short[][] attackPairs  = null;
    private long[][] spawnTimes    = null;
    private Vector   deadUnits     = null;
    private int      currentIndex  = -1;
    Player           music         = null;

    // --------------------------- A* ---------------------------------------
    private final void expandNeighbors(short cell) {
        byte[] rc = new byte[2];
        splitCoord(cell, rc);

        // Left and right neighbours come first, then up and down in the loop below; every step
        // costs 10 while the heuristic counts 8 per tile, so the estimate stays under the real
        // cost.
        for (int d = -1; d <= 1; d += 2) {
            byte col = (byte)(rc[1] + d);
            byte row = rc[0];
            // Index order here is blocked[row][col] with row taken from the high byte of the
            // packed cell.
            if (col < 0 || col >= blocked[0].length || blocked[row][col]) continue;
            short nb = packCoord(row, col);
            if (visited.contains(new Short(nb))) continue;

            // A cell already on the frontier is relinked only if this route is strictly cheaper,
            // so the first route found wins ties.
            if (frontier.contains(new Short(nb))) {
                int viaNb = gScore.get(cell)[0] + 10;
                if (viaNb < gScore.get(nb)[0]) {
                    gScore.set(nb, (short)viaNb);
                    cameFrom.set(nb, cell);
                    fScore.set(nb, (short)(gScore.get(nb)[0] + heuristic.get(nb)[0]));
                }
            } else {
                frontier.addElement(new Short(nb));
                cameFrom.set(nb, cell);
                gScore.set(nb, (short)(gScore.get(cell)[0] + 10));
                fScore.set(nb, (short)(gScore.get(nb)[0] + heuristic.get(nb)[0]));
            }
        }

        for (int d = -1; d <= 1; d += 2) {
            byte col = rc[1];
            byte row = (byte)(rc[0] + d);
            if (row < 0 || row >= blocked.length || blocked[row][col]) continue;
            short nb = packCoord(row, col);
            if (visited.contains(new Short(nb))) continue;

            if (frontier.contains(new Short(nb))) {
                int viaNb = gScore.get(cell)[0] + 10;
                if (viaNb < gScore.get(nb)[0]) {
                    gScore.set(nb, (short)viaNb);
                    cameFrom.set(nb, cell);
                    fScore.set(nb, (short)(gScore.get(nb)[0] + heuristic.get(nb)[0]));
                }
            } else {
                frontier.addElement(new Short(nb));
                cameFrom.set(nb, cell);
                gScore.set(nb, (short)(gScore.get(cell)[0] + 10));
                fScore.set(nb, (short)(gScore.get(nb)[0] + heuristic.get(nb)[0]));
            }
        }
    }

    private static final void splitCoord(short p, byte[] out) {
        // High byte goes to out[0], low byte to out[1], both sign-extended; with the 53-wide local
        // grid every index fits in 0..52, so the sign never matters.
        out[0] = (byte)(p >> 8);
        out[1] = (byte)((p << 8) >> 8);
    }

    private static final short packCoord(byte a, byte b) {
        return PackedCoords.pack(a, b);
    }

    private final short[] findPath() {
        Object st = null;

        frontier.addElement(new Short(startCell));
        fScore.set(startCell, (short)0);
        gScore.set(startCell, (short)0);
        short cur = startCell;
        boolean found = false;
        while (!frontier.isEmpty()) {
            cur = pollClosest();
            // Only reaching focusId marks success; an unreachable target drains the frontier and
            // falls through to the same buildPath call below.
            if (cur == focusId) found = true;
            visited.addElement(new Short(cur));
            frontier.removeElement(new Short(cur));
            expandNeighbors(cur);
            if (found) return buildPath();
        }
        return buildPath();
    }

    private final short[][] computePath(Unit whoseOrder, short[] focus, int mode) {
        Object st = null;
        // Stays a zero-length array when no path exists, so callers get an empty array rather than
        // null.
        short[][] dest = new short[0][0];
        byte[] rc = new byte[2];
        // Search buffers are made new for each call and set to null afterwards, so findPath only
        // works when called from here.
        frontier = new Vector();
        visited = new Vector();
        cameFrom = new TileGraph();
        fScore = new TileGraph();
        gScore = new TileGraph();
        heuristic = new TileGraph(64, 16, true, false);
        buildBlockedGrid(whoseOrder, focus, mode);
        short[] path = findPath();
        if (path.length > 0) {
            // Must match span in buildBlockedGrid: local cell (26, 26) is the hero tile, so local
            // (28, 26) maps to hero position + (2, 0).
            int offset = 26;
            dest = new short[path.length][2];
            for (int i = path.length; --i >= 0;) {
                splitCoord(path[i], rc);
                dest[i][0] = (short)(rc[0] + ((PackedCoords) hero).pos[0] - offset);
                dest[i][1] = (short)(rc[1] + ((PackedCoords) hero).pos[1] - offset);
            }
        }
        frontier = null;
        visited = null;
        cameFrom = null;
        fScore = null;
        gScore = null;
        heuristic = null;
        // Restarts the waypoint counter so stepToward begins at the first entry of the new route.
        hero.waypoint = 0;
        return dest;
    }

    private final short pollClosest() {
        // Linear scan over the whole frontier on every poll; on equal fScore the element nearest
        // the start of the vector wins because only a strictly smaller score replaces the current
        // pick.
        short smallest = ((Short)frontier.elementAt(0)).shortValue();
        int idx = 0;
        for (int i = frontier.size(); --i >= 0;) {
            short candidate = ((Short)frontier.elementAt(i)).shortValue();
            if (fScore.get(candidate)[0] < fScore.get(smallest)[0])
                smallest = candidate;
        }
        return smallest;
    }

    private final short[] buildPath() {
        Vector out = new Vector();
        Object st = null;
        short current = focusId;
        // Without a cameFrom entry for the target no route was found, and the result stays an
        // empty array.
        if (focusId != startCell && cameFrom.get(current) != null) {
            // Walks parent links back from the target and stops before startCell, so the start
            // tile is never part of the result.
            while (cameFrom.get(current)[0] != startCell) {
                out.addElement(new Short(cameFrom.get(current)[0]));
                current = cameFrom.get(current)[0];
            }
            // The target itself goes to the front of the list, so after the reversal below it ends
            // up as the last entry.
            out.insertElementAt(new Short(focusId), 0);
        }
        int n = out.size();
        short[] result = new short[n];
        int k = 0;
        // The list runs from the target back to the start; copying it backwards yields
        // start-to-target order. No parent link (or target equal to start) gives an empty array.
        for (int i = n - 1; i >= 0; --i) {
            result[k] = ((Short)out.elementAt(i)).shortValue();
            ++k;
        }
        return result;
    }

    public final boolean isWithinReach(short[] a, short[] b) {
        // Manhattan distance compared with hero.stats[28]; for example (3,4) to (5,1) is 2 + 3 =
        // 5.
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) <= hero.stats[28];
    }

    public final boolean isNear(short[] a, short[] b) {
        // Fixed radius 26, the same span the blocked grid covers, so only targets inside the
        // search window pass.
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) <= 26;
    }

    private final void drawMarker(Graphics g, short col, short row, short r, short gc, short b) {
        // projectTile is called twice with the same arguments; the first call supplies x, the
        // second y.
        int dx = camera.projectTile(col, row, (short)camera.offset[0], (short)camera.offset[1])[0];
        int dy = camera.projectTile(col, row, (short)camera.offset[0], (short)camera.offset[1])[1];
        short hw = camera.tileWidth;
        short hh = camera.tileHeight;
        g.setColor(r, gc, b);
        // The four lines draw a diamond around the projected centre, reaching tileWidth sideways
        // and tileHeight up and down.
        g.drawLine(dx, dy - hh, dx + hw, dy);
        g.drawLine(dx + hw, dy, dx, dy + hh);
        g.drawLine(dx, dy + hh, dx - hw, dy);
        g.drawLine(dx - hw, dy, dx, dy - hh);
    }

    private final short[] findCell(TileMap tm, short marker) {
        int rows = tm.grid.length;
        int cols = tm.grid[0].length;
        for (byte r = 0; r < rows; ++r) {
            for (byte c = 0; c < cols; ++c) {
                // Returns {col, row}, the reverse of grid's [row][col] order; null when the marker
                // is absent.
                if (tm.grid[r][c] == marker)
                    return new short[] { (short)c, (short)r };
            }
        }
        return null;
    }

    // Marks which cells around the actor (radius 26) cannot be entered and
    // fills the heuristic with the Manhattan distance to the target, scaled by 8.
    private final void buildBlockedGrid(Unit actor, short[] target, int kind) {
        int span = 26;
        int dy = 0;
        int dx = 0;
        int spareX = 0;
        int spareY = 0;
        // Despite the name this is the window width: 2 * 26 + 1 = 53 cells, with the actor at the
        // centre.
        int radius = (span << 1) + 1;
        blocked = new boolean[radius][radius];
        for (int row = actor.pos[1] - span; row <= actor.pos[1] + span; ++row) {
            for (int col = actor.pos[0] - span; col <= actor.pos[0] + span; ++col) {
                if (isInMap(col, row)) {
                    if (isWalkable(col, row) && camera.grid[row][col] != 1) {
                        // Here dx follows the map column and dy the map row, yet they index
                        // blocked[dx][dy], so the first index is the column.
                        blocked[dx][dy] = false;
                    } else {
                        blocked[dx][dy] = true;
                    }
                } else {
                    blocked[dx][dy] = true;
                }
                ++dx;
            }
            ++dy;
            dx = 0;
        }

        startCell = packCoord((byte)span, (byte)span);
        // Target is converted to window coordinates; for example target x 10 with hero x 5 gives
        // 10 - 5 + 26 = 31.
        dx = target[0] - ((PackedCoords) hero).pos[0] + span;
        dy = target[1] - ((PackedCoords) hero).pos[1] + span;
        focusId = packCoord((byte)dx, (byte)dy);
        heuristic.set(packCoord((byte)span, (byte)span),
            (short)((Math.abs(dy - span) + Math.abs(dx - span)) << 3));
        heuristic.set(packCoord((byte)dx, (byte)dy),
            (short)((Math.abs(dy) + Math.abs(dx)) << 3));
        // For kind 2 the target cell is opened even when occupied, so a route can end on it.
        if (kind - 2 == 0) {
            blocked[dx][dy] = false;
        }
        // Replaces the two heuristic entries set just above, which only the loop below refills.
        heuristic = new TileGraph(64, 16, true, false);
        int anchor = 0;
        
        for (int col = blocked[0].length; --col >= 0;) {
            // The heuristic is Manhattan distance times 8 and is stored only for open cells.
            int yDist = Math.abs(dy - col);
            for (int row = blocked.length; --row >= 0;) {
                if (!blocked[row][col])
                    heuristic.set(packCoord((byte)row, (byte)col),
                        (short)((yDist + Math.abs(dx - row)) << 3));
            }
        }
    }

    private final boolean isTargetReady() {
        return (currentStage == -1 || currentStage == firstUnitId) &&
            events.contains(new Short(firstUnitId));
    }

    private final boolean canAdvance() {
        return hero.stats[16] > 0 && hero.stats[0] >= hero.stats[5] &&
            hero.stats[21] >= hero.stats[6];
    }

    private final void updateMovement(Unit actor) {
        // While the partial offset plus one more step still fits within a tile width, the step
        // continues; otherwise the tile is finished.
        if (actor.moveOffset[0] + actor.stepPixels < camera.tileWidth) {
            long now = System.currentTimeMillis();
            boolean finished = false;
            if (actor.lastTick + actor.sprite.frameDelays[actor.animGroup][actor.animDir] <= now) {
                actor.lastTick = now;
                if (actor.frame < actor.sprite.frameCounts[actor.animGroup][actor.animDir] - 1)
                    ++actor.frame;
                else
                    actor.frame = 0;
                if (actor.stepIndex == actor.stepCount - 1) {
                    finished = true;
                    actor.stepIndex = 0;
                } else {
                    ++actor.stepIndex;
                }
                actor.moveOffset[0] += actor.stepPixels;
                // The logical tile changes at the halfway point of the visual move, and only while
                // the actor has not yet reached its target.
                if (actor.moveOffset[0] >= camera.tileWidth >> 1) {
                    if (actor.pos[0] != actor.target[0] || actor.pos[1] != actor.target[1]) {
                        short nc = actor.pos[0];
                        short nr = actor.pos[1];
                        switch (actor.facing) {
                        case 2:
                            nr = (short)(nr - 1);
                            nc += 0;
                            break;
                        case 4:
                            nc = (short)(nc + 1);
                            nr += 0;
                            break;
                        case 6:
                            nr = (short)(nr + 1);
                            nc += 0;
                            break;
                        case 8:
                            nc = (short)(nc - 1);
                            nr += 0;
                        }
                        requestMove(actor, new short[] { nc, nr });
                    }
                }

                int ox = 0;
                int oy = 0;
                ox += actor.stepPixels;
                oy += camera.rowOffsets[actor.moveOffset[0]] - actor.moveOffset[1];
                // The scroll direction follows hero.facing, not actor.facing; on the last sub-step
                // x shifts by one pixel to make up the rounding loss of stepPixels.
                switch (hero.facing) {
                case 2:
                    oy = -oy;
                    if (finished) --ox;
                    break;
                case 4:
                    if (finished) ++ox;
                    break;
                case 6:
                    ox = -ox;
                    if (finished) ++ox;
                    break;
                case 8:
                    ox = -ox;
                    oy = -oy;
                    if (finished) --ox;
                }
                actor.drawPos[0] += ox;
                actor.drawPos[1] += oy;
                backdrop.scroll(ox, oy, (byte)0, 0, 0, display.width(), display.height());
                // Keeps the row offset already applied, so the next frame adds only the
                // difference.
                actor.moveOffset[1] = camera.rowOffsets[actor.moveOffset[0]];
            }
        } else {
            actor.frame = 0;
            switch (actor.facing) {
            case 2:
                actor.animGroup = 0;
                actor.animDir = 0;
                break;
            case 4:
                actor.animGroup = 0;
                actor.animDir = 1;
                break;
            case 6:
                actor.animGroup = 0;
                actor.animDir = 2;
                break;
            case 8:
                actor.animGroup = 0;
                actor.animDir = 3;
                break;
            default:
                break;
            }
            // Snaps the drawing position to the tile end point computed in startMove, removing
            // drift from the per-frame deltas.
            actor.drawPos[0] = actor.nextDraw[0];
            actor.drawPos[1] = actor.nextDraw[1];
            if (hero.stats[27] == 2)
                shakeScreen(7, 2);
            if (applyTileEffect(actor))
                return;
            int last = levelMap.length;
            // In state 18 the last route entry is not walked onto.
            if (baseX == 18)
                --last;
            // Movement stops when the route runs out or the remaining points (stats[0]) fall below
            // the cost of one step (stats[26]).
            if (hero.waypoint >= last || hero.stats[0] < hero.stats[26]) {
                actor.frame = 0;
                actor.facing = 0;
                setState(19, 3, false);
            } else {
                stepToward(false);
            }
        }
    }

    private final void startMove(Unit actor) {
        actor.nextDraw[0] = actor.drawPos[0];
        actor.nextDraw[1] = actor.drawPos[1];
        switch (actor.facing) {
        case 2:
            actor.nextDraw[0] += camera.tileWidth;
            actor.nextDraw[1] -= camera.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 0;
            break;
        case 4:
            actor.nextDraw[0] += camera.tileWidth;
            actor.nextDraw[1] += camera.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 1;
            break;
        case 6:
            actor.nextDraw[0] -= camera.tileWidth;
            actor.nextDraw[1] += camera.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 2;
            break;
        case 8:
            actor.nextDraw[0] -= camera.tileWidth;
            actor.nextDraw[1] -= camera.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 3;
        // There is no break on case 8, but it falls only into the empty default.
        default:
            break;
        }
        // Integer division: a tile width of 32 with 6 frames gives 5 pixels per frame, leaving the
        // rest for the finish correction.
        actor.stepPixels = (short)(camera.tileWidth / actor.sprite.frameCounts[actor.animGroup][actor.animDir]);
        int slots = actor.sprite.pixelTotals[actor.animGroup][actor.animDir] / actor.stepPixels;
        if (slots != 0) {
            actor.stepCount = (short)(actor.sprite.frameCounts[actor.animGroup][actor.animDir] / slots);
        } else {
            actor.stepCount = 0;
        }
        // Starting on the last frame makes the first tick wrap to frame 0.
        actor.frame = actor.sprite.frameCounts[actor.animGroup][actor.animDir] - 1;
        actor.stepIndex = 0;
        actor.moveOffset[0] = 0;
        actor.moveOffset[1] = 0;
        actor.startPos[0] = actor.pos[0];
        actor.startPos[1] = actor.pos[1];
        actor.lastTick = System.currentTimeMillis();
    }

    private static final short[] buildSpacing(short[][] grid, Unit actor) {
        short[] spacing = new short[0];
        if (grid.length > 0) {
            spacing = new short[grid.length];
            short span = actor.stats[26];
            // Cumulative costs: with stats[26] = 3 and three route entries, the result is 3, 6, 9.
            spacing[0] = span;
            for (int i = 1; i < grid.length; ++i)
                spacing[i] = (short)(spacing[i - 1] + span);
        }
        return spacing;
    }

    private final void setHero(Unit next) {
        if (hero != null)
            animateMove(((PackedCoords) hero).pos, next.pos);
        hero = next;
        baseColor[0] = hero.stats[14];
        baseColor[1] = hero.stats[13];
        baseColor[2] = hero.stats[12];
        handleTap(((PackedCoords) hero).pos);
        setMode(2);
        camera.setView(((PackedCoords) hero).pos[0], ((PackedCoords) hero).pos[1], 0, 0, display.width(), display.height());
    }

    private final void shakeScreen(int span, int count) {
        while (--count >= 0) {
            // The remainder of nextInt may be negative, so abs keeps it in 0..span-1, and
            // subtracting span/2 centres it; span 7 gives -3..3.
            origin[0] = Math.abs(random.nextInt() % span);
            origin[1] = Math.abs(random.nextInt() % span);
            origin[0] = origin[0] - (span >> 1);
            origin[1] = origin[1] - (span >> 1);
            backdrop.scroll(origin[0], origin[1], (byte)0, 0, 0, display.width(), display.height());
            display.flush();
            // Each jolt is undone right after being flushed, so the backdrop ends where it
            // started.
            backdrop.scroll(-origin[0], -origin[1], (byte)0, 0, 0, display.width(), display.height());
            display.flush();
        }
    }

    private final void stepToward(boolean fromWorld) {
        camera.setView(((PackedCoords) hero).pos[0], ((PackedCoords) hero).pos[1], 0, 0, display.width(), display.height());
        // The step cost is deducted up front, before the movement plays.
        hero.stats[0] -= hero.stats[26];
        // The x axis is tried first, so routes play as horizontal moves before vertical ones.
        if (levelMap[hero.waypoint][0] > ((PackedCoords) hero).pos[0]) {
            hero.facing = 4;
            hero.target[0] = (short)(((PackedCoords) hero).pos[0] + 1);
            hero.target[1] = (short)(((PackedCoords) hero).pos[1] + 0);
        } else if (levelMap[hero.waypoint][0] < ((PackedCoords) hero).pos[0]) {
            hero.facing = 8;
            hero.target[0] = (short)(((PackedCoords) hero).pos[0] - 1);
            hero.target[1] = (short)(((PackedCoords) hero).pos[1] + 0);
        } else if (levelMap[hero.waypoint][1] > ((PackedCoords) hero).pos[1]) {
            hero.facing = 6;
            hero.target[0] = (short)(((PackedCoords) hero).pos[0] + 0);
            hero.target[1] = (short)(((PackedCoords) hero).pos[1] + 1);
        } else {
            hero.facing = 2;
            hero.target[0] = (short)(((PackedCoords) hero).pos[0] + 0);
            hero.target[1] = (short)(((PackedCoords) hero).pos[1] - 1);
        }
        ++hero.waypoint;
        startMove(hero);
        // The state before walking is saved only when starting from the world, so it can be
        // restored later.
        if (fromWorld) {
            removeEffect(hero);
            baseX = state;
            baseY = subState;
        }
        state = 19;
        subState = 2;
    }

    private final void tickAttack(Unit a, Unit b) {
        long now = System.currentTimeMillis();
        if (a.lastTick + a.sprite.frameDelays[a.animGroup][a.animDir] <= now) {
            a.lastTick = now;
            if (a.frame < a.sprite.frameCounts[a.animGroup][a.animDir] - 1) {
                ++a.frame;
            } else {
                a.animGroup = 0;
                a.frame = 0;
                a.facing = 0;
                state = 18;
                subState = 1;
            }
        }
    }

    private final void walkUnit(Unit actor) {
        long now = System.currentTimeMillis();
        if (selectedItem != null)
            faceTarget(actor, ((PackedCoords) selectedItem).pos);
        else
            faceTarget(actor, cursorPos);
        // Busy-waits until the animation finishes and resets facing to 0, holding the calling
        // thread meanwhile.
        for (; actor.facing != 0; now = System.currentTimeMillis()) {
            if (actor.lastTick + actor.sprite.frameDelays[actor.animGroup][actor.animDir] <= now) {
                actor.lastTick = now;
                if (actor.frame < actor.sprite.frameCounts[actor.animGroup][actor.animDir] - 1)
                    ++actor.frame;
                else {
                    actor.animGroup = 0;
                    actor.frame = 0;
                    actor.facing = 0;
                }
                display.flush();
            }
        }
    }

    private final void tickSprite() {
        long now = System.currentTimeMillis();
        if (gameState.lastTick + gameState.frameDelays[gameState.group][gameState.dir] <= now) {
            gameState.lastTick = now;
            if (gameState.frame < gameState.frameCounts[gameState.group][gameState.dir] - 1)
                ++gameState.frame;
            else
                gameState.frame = 0;
        }
    }

    private final void requestMove(Unit who, short[] spot) {
        mover.moveTo((PackedCoords)who, spot[0], spot[1]);
    }

    private static final void faceTarget(Unit actor, short[] hit) {
        if (hit[0] > actor.pos[0]) {
            actor.facing = 4; actor.animDir = 1;
        } else if (hit[0] < actor.pos[0]) {
            actor.facing = 8; actor.animDir = 3;
        } else if (hit[1] > actor.pos[1]) {
            actor.facing = 6; actor.animDir = 2;
        } else {
            actor.facing = 2; actor.animDir = 0;
        }
        actor.animGroup = 2;
        actor.frame = 0;
        actor.lastTick = System.currentTimeMillis();
    }

    private final void restoreTiles() {
        for (int i = attackPairs.length; --i >= 0;) {
            // Each pair i swaps its two tile ids once its interval has passed and then restarts
            // the timer, so the tiles toggle back and forth.
            if (System.currentTimeMillis() >= spawnTimes[i][1] + spawnTimes[i][0]) {
                for (int r = camera.tileIds.length; --r >= 0;) {
                    for (int c = camera.tileIds[0].length; --c >= 0;) {
                        if (camera.tileIds[r][c] - attackPairs[i][0] == 0)
                            camera.tileIds[r][c] = (byte)attackPairs[i][1];
                        else if (camera.tileIds[r][c] - attackPairs[i][1] == 0)
                            camera.tileIds[r][c] = (byte)attackPairs[i][0];
                    }
                }
                spawnTimes[i][1] = System.currentTimeMillis();
            }
        }
    }
}
