package com.dratalin;

/**
 * The game's static tables. Ids are text ids (loadText), object ids (load) or class-path names.
 * Unit classes (stats[11]): 0 warrior, 1 archer, 2 mage, 3 beast, 4 spirit, 5 soldier.
 */
public class GameData {

    /**
     * One row per skill or effect type, indexed by its id. Columns: 0 target (1 ally or self, 2
     * hostile, 3 self, 5 another ally), 1 name text, 2 description text, 3 "learned" text, 4 AP
     * cost, 5 MP cost, 6 unused, 7 magnitude, 8 duration, 9 decrement per turn, 10 icon sprite,
     * 11 computer use (0 support the weakest, 1 attack the nearest, 2 at low HP, -1 never), 12 dispel side
     * (0 taken off players, 1 off the others). Row 0 is the plain attack. Row 19 column 7 is
     * written while playing.
     */
    static short[][] actionTable = {
        {0, 100, 130, 160, 0, 0, 0, 0, 0, 0, 144, -1, 0},
        {2, 101, 131, 161, 3, 0, 0, 1, 3, 1, 150, 1, 0},
        {1, 102, 132, 162, 2, 3, 0, 50, 2, 0, 152, 0, 1},
        {3, 103, 133, 163, 4, 0, 0, 0, 3, 1, 154, 2, 1},
        {0, 104, 134, 164, 0, 0, 0, 0, 2, 1, 153, -1, 0},
        {3, 105, 135, 165, 2, 0, 0, 0, 2, 1, 152, 2, 1},
        {2, 106, 136, 166, 2, 0, 0, 2, 1, 0, 150, 1, 0},
        {1, 107, 137, 167, 0, 0, 0, 30, 2, 0, 152, 0, 1},
        {2, 108, 138, 168, 3, 5, 0, 12, 2, 1, 151, 1, 0},
        {5, 109, 139, 169, 3, 3, 0, 0, 1, 1, 153, 0, 1},
        {2, 110, 140, 170, 3, 4, 0, 50, 1, 1, 151, 1, 0},
        {3, 111, 141, 171, 3, 4, 0, 50, 3, 1, 152, 0, 1},
        {3, 112, 142, 172, 0, 6, 0, 0, 1, 1, 154, 2, 1},
        {2, 113, 143, 173, 3, 4, 0, 0, 2, 1, 153, 1, 0},
        {1, 114, 144, 174, 3, 4, 0, 20, 1, 1, 153, 0, 1},
        {3, 115, 145, 175, 4, 8, 0, 30, 1, 1, 153, 2, 1},
        {0, 116, 146, 176, 0, 0, 0, 0, 1, 1, 150, -1, 0},
        {3, 117, 147, 177, 0, 0, 0, 0, 2, 1, 152, 2, 1},
        {2, 118, 148, 178, 3, 3, 0, 1, 2, 1, 150, 1, 0},
        {3, 119, 149, 179, 2, 0, 0, 0, 1, 1, 152, 2, 1},
        {0, 120, 150, 180, 0, 0, 0, 20, 2, 1, 152, -1, 1},
        {2, 121, 151, 181, 3, 0, 0, 1, 2, 1, 150, 1, 0},
        {0, 122, 152, 182, 0, 0, 0, 0, 1, 1, 150, -1, 0},
        {2, 123, 153, 183, 2, 0, 0, 2, 1, 0, 150, 1, 0},
        {0, 124, 154, 184, 0, 0, 0, 0, 2, 1, 153, -1, 0},
        {2, 125, 155, 185, 3, 3, 0, 1, 2, 1, 150, 1, 0},
        {0, 126, 156, 186, 0, 0, 0, 3, 2, 1, 153, -1, 0},
        {0, 127, 157, 187, 0, 0, 0, 3, 9, 1, 153, -1, 1},
        {0, 128, 158, 188, 0, 0, 0, 0, 1, 1, 152, -1, 1}
    };

    /**
     * Skills learned at 75, 150 and 300 XP into stats[29], [30] and [31], per class; -1 none. The
     * action menu checks each skill against the slot it is learned into (state 20), so a skill
     * keeps its slot: 29 for 1, 5, 7, 8, 11, 14, 17, 21; 30 for 2, 6, 9, 12, 13, 15, 18, 23; 31
     * for 3, 10, 16, 19. Skills 4, 24 and 28 work when learned and are never offered.
     */
    static short[][] skillIds = {
        {11, 6, 19},
        {1, 13, 10},
        {14, 12, 3},
        {21, 23, 24},
        {8, 2, 10},
        {17, 15, 4}
    };

    /** Portrait sprite per class. */
    static short[] portraitIds = {60, 61, 62, 63, 64, 65};

    /** Game-type menu (state 3): text and the state key 5 enters. */
    static short[][] gameTypeMenu = {{40, 8}, {41, 9}};

    /** Options menu (state 4): title text and the state key 5 enters. Row 0 difficulty, row 1 sound. */
    static short[][] optionsMenu = {{42, 2}, {43, 2}};

    /** The two option texts of each options row; option 0 first. */
    static short[][] optionTextIds = {{44, 45}, {46, 47}};

    /** Pause menu rows: resume, end turn, help, quit. */
    static short[] pauseMenuTextIds = {50, 51, 52, 53};

    /** Level files; campaign levels follow one another, X-TIME picks among 0..5. */
    static String[] levelPaths = {"/res/lvl/0.lvl", "/res/lvl/1.lvl", "/res/lvl/2.lvl", "/res/lvl/3.lvl",
        "/res/lvl/4.lvl", "/res/lvl/5.lvl", "/res/lvl/6.lvl"};

    /** X-TIME lengths in battles, for the options texts 38, 36 and 37. */
    static short[] rollCounts = {3, 5, 7};

    /** Unit templates the X-TIME player units are drawn from. */
    static short[] deployPool = {240, 241, 242};

    /** Unit templates of the X-TIME enemies. */
    static short[] enemyTypes = {243, 244};

    /** Overlay-layer markers where X-TIME player and enemy units start. */
    static short[] playerSpawnPoints = {30};
    /**
     * Overlay marker 31, one entry, the same shape as playerSpawnPoints.
     */
    static short[] enemySpawnPoints = {31};

    /** X-TIME spawn kinds; only the count is used. */
    static short[] spawnTypes = {0};
}
