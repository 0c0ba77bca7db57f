/*
 * Builds every resource the game loads from tables held as Java arrays and writes them under
 * src/main/resources. main calls one writer per file; each packs table fields into bytes and
 * big-endian shorts, mostly through a DataOutputStream on one shared in-memory buffer that open
 * replaces and close flushes to disk, so only one such stream may be open at a time. Writers share
 * id schemes: kind k's name is text 100 + k, its frames 78 + 2k and its animations 8 + 4k + s,
 * item i's name is text 200 + i and equipment record r's is 230 + r, and these ids go into
 * defData.sav. Scripts gather in a sorted map, with helper scripts placed on free ids that skip
 * the ids the engine names.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes every data file the game reads into src/main/resources.
 * Run from the repository root: java tools/MakeData.java
 * All numbers are big-endian (DataOutputStream). Art is plain coloured boxes, music is silent.
 */
public class MakeData {

    /**
     * Relative to the working directory, so running from elsewhere writes elsewhere; main creates
     * the folder.
     */
    static final String OUT = "src/main/resources/";

    // ---------------------------------------------------------------- texts

    static final String[] texts = new String[800];

    // Fixed texts: id, text ("\\n" in a text is a literal backslash-n, a line break in the game)
    static final Object[][] TEXTS = {
        {21, "Map"}, {23, "Menu"}, {24, "Magic"},
        {26, "Poison sting"}, {27, "Weakening blow"}, {28, "Sleep touch"}, {29, "Regeneration"},
        {30, "Pierce resistance"}, {32, "Mindless"}, {33, "Arcane immunity"}, {34, "Frost immunity"},
        {35, "Fire vulnerability"}, {38, "Flying"}, {39, "Jumping"}, {41, "Blade resistance"},
        {45, "Venom"},
        {71, "No losses"}, {79, "Message"},
        {291, "Old Key"},
        {379, "The sealed door opens and the valley is free.\\nThe end."},
        {392, "The dark lord falls.\\nThe end."},
        {496, "+"}, {497, "x"}, {498, "%"},
        {504, "Attack"}, {505, "Defence"}, {506, "Magic"}, {507, "Speed"},
        {513, "Your losses:"}, {514, "Enemy losses:"}, {515, "Experience:"}, {516, "Level up!"},
        {517, "Your army has no room for them."}, {518, "There is nothing here."}, {520, "Highest level reached."},
        {528, "Battle"},
        // The Army detail's row names, a line for each stat row that buildUnitStatsFull makes
        // (temp[3..20]): a heading or an empty line where the row is -1
        {531, "Melee\\nAttack\\nDefence\\n\\nRanged\\nAttack\\nDefence\\nReach\\n\\nDamage\\nMinimum\\n"
            + "Maximum\\nAffinity\\n\\nHit points\\nExp factor\\nMoves\\nInitiative"}, {532, "Abilities:"},
        {557, "Healer: a fifth of fallen troops recover after battle."},
        {558, "Tactics: your troops keep better order."},
        {559, "Wisdom: you learn the ways of magic."},
        {560, "Trader: ten percent more gold from battles."},
        {561, "Scavenger: more items after battle."},
        {562, "Swiftness: your troops act earlier."},
        {563, "Warrior: melee attacks deal more damage."},
        {564, "Marksman: ranged attacks deal more damage."},
        {565, "Veteran: all your stats grow."},
        {566, "Legend: the hero reaches the peak of power."},
        {567, "Attack"}, {568, "Defence"}, {569, "Ward"}, {570, "(unused)"},
        {571, "Magic"}, {572, "Army size"}, {573, "Mana"}, {574, "Damage"},
        {575, "Reach +1 for ranged troops"},
        {585, "Blade"}, {586, "Pierce"}, {587, "Frost"}, {588, "Fire"}, {589, "Arcane"},
        {600, "New game"}, {601, "Continue"}, {602, "Options"}, {603, "Exit"}, {604, "Save"},
        {605, "Army"}, {606, "Equipment"}, {607, "Quit to title"}, {608, "Auto battle"},
        {609, "Retreat"}, {610, "Victory"}, {611, "Defeat"}, {612, "Sound"}, {613, "Vibration"},
        {614, "Battle grid"}, {615, "On"}, {616, "Off"}, {617, "Game saved."}, {618, "Back"},
        {619, "Choose an ability"}, {620, "Minimap"}, {621, "Spells and items"}, {622, "Reward"},
        {623, "Equipped"}, {624, "Drop"},
    };

    // Script message texts (ids 700 and up): id, text
    static final Object[][] MESSAGES = {
        {700, "Welcome, traveller!\\nThe valley is full of monsters."},
        {701, "A merchant hands you a purse."},
        {702, "Spend it wisely."},
        {703, "We have already talked."},
        {704, "An old soldier: come back later, I have nothing more to say."},
        {705, "Take this potion and this old key."},
        {706, "A hidden door opens to the south-east."},
        {707, "The old key fits the lock."},
        {708, "Sage"}, {709, "Long ago a dark lord sealed this valley."},
        {710, "Sage"}, {711, "Go east and find the stranger."},
        {712, "You are rich enough. The stranger smiles."},
        {713, "You are poor. The stranger shrugs."},
        {714, "The captain has no troops for you."},
        {715, "The captain's knights are with you."},
        {716, "The watch is ready."},
        {717, "Nobody answers."},
        {718, "The watch is already gone."},
        {719, "The bell rings."},
        {720, "The bell is broken."},
        {721, "Branch 180."}, {722, "Branch 181."}, {723, "Branch 188."}, {724, "Branch 194."},
        {725, "Branch 197."}, {726, "Branch 200."}, {727, "Branch 204."}, {728, "Branch 205."},
        {729, "Branch 210."}, {730, "Branch 212."}, {731, "Branch 214."}, {732, "Branch 231."},
        {733, "The stranger: do you have gold?"},
        {734, "The stranger draws a dark blade!"},
    };

    /**
     * A later call for the same id replaces the earlier text; ids must be below 800.
     */
    static void text(int id, String s) {
        texts[id] = s;
    }

    /**
     * Writes one line per id, so line n of the file is text n; since "\\n" in the tables is a
     * literal backslash-n, the real newline only separates texts.
     */
    static void writeTexts() throws IOException {
        // Ids with no text become empty lines.
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "";
        }
        // Fixed texts first, then messages, then names; where ids meet, the later table wins.
        for (Object[] t : TEXTS) {
            text((Integer) t[0], (String) t[1]);
        }
        for (Object[] t : MESSAGES) {
            text((Integer) t[0], (String) t[1]);
        }
        // Kind 0 is text 100, so the 21 kinds take 100 to 120.
        for (int k = 0; k < KINDS.length; k++) {
            text(100 + k, (String) KINDS[k][0]);
        }
        // The 26 items take 200 to 225.
        for (int i = 0; i < ITEMS.length; i++) {
            text(200 + i, (String) ITEMS[i][0]);
        }
        // The 28 equipment records take 230 to 257.
        for (int i = 0; i < EQUIP.length; i++) {
            text(230 + i, (String) EQUIP[i][0]);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : texts) {
            sb.append(s).append('\n');
        }
        // 800 texts, each followed by a newline, in UTF-8.
        write("texts", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- frames

    static final int FRAME_COUNT = 340;
    /**
     * Style codes, written as the third byte of a frame.
     */
    static final int FILL = 0, OUTLINE = 1, NONE = 2;

    // Frame ranges: first id, last id, width, height, style, colour (same for the whole range)
    static final int[][] FRAME_RANGES = {
        {0, 3, 6, 6, FILL, 0xFFE040},      // path markers within reach
        {4, 4, 6, 6, FILL, 0xFF8000},      // path end within reach
        {5, 8, 6, 6, FILL, 0x909090},      // path markers beyond reach
        {9, 9, 6, 6, FILL, 0xC03030},      // path end beyond reach
        {10, 10, 16, 16, OUTLINE, 0xFFFFFF}, // map cursor / battle: walkable
        {11, 11, 16, 16, OUTLINE, 0xFF2020}, // blocked
        {12, 12, 16, 16, OUTLINE, 0xFF8000}, // battle: melee target
        {13, 13, 16, 16, OUTLINE, 0x00FFFF}, // map: town tile
        {14, 14, 16, 16, OUTLINE, 0xFFFF00}, // battle: ranged target in reach
        {15, 15, 16, 16, OUTLINE, 0xFF00FF}, // battle: item target
        {16, 16, 16, 16, OUTLINE, 0x808080}, // battle: ranged target beyond reach
        {17, 17, 12, 12, FILL, 0xFF6000},  // others' turn sign
        {26, 26, 28, 22, OUTLINE, 0x505050}, // hex grid
        {27, 27, 28, 22, OUTLINE, 0xFFFFFF}, // hex cursor
        {28, 28, 28, 22, FILL, 0x2E5E2E},  // hex walkable
        {29, 29, 28, 22, OUTLINE, 0xFF3030}, // hex attack / spell target
        {63, 63, 10, 10, FILL, 0xB07030},  // rarity 1 (bronze)
        {64, 64, 10, 10, FILL, 0xC0C0C0},  // rarity 2 (silver)
        {65, 65, 10, 10, FILL, 0xFFD700},  // rarity 3 (gold)
        {66, 66, 20, 16, FILL, 0x707070},  // battle obstacle: rock
        {67, 67, 20, 16, FILL, 0x205020},  // battle obstacle: bush
        {120, 120, 6, 6, FILL, 0xE0E0A0},  // projectile: arrow
        {121, 121, 6, 6, FILL, 0x909090},  // projectile: bolt
        {122, 122, 6, 6, FILL, 0xFF4000},  // projectile: fire
        {123, 123, 6, 6, FILL, 0x40FF40},  // projectile: thorn
        {124, 125, 6, 6, FILL, 0xFFFFFF},  // projectiles: spare
        {325, 325, 240, 24, FILL, 0x202030}, // map HUD strip
        {326, 326, 240, 24, FILL, 0x302020}, // battle HUD strip
    };

    // Effect frames 126..139 (16x16): style, colour. 135 and 136 are also map decorations.
    static final int[][] EFFECT_FRAMES = {
        {FILL, 0xFF3000}, {FILL, 0xFF9000}, {FILL, 0xFFFF40}, {FILL, 0x80E0FF}, {FILL, 0x2040FF},
        {FILL, 0xFFFFFF}, {FILL, 0x30D030}, {FILL, 0xA0FFA0}, {FILL, 0xA040FF}, {FILL, 0x106010},
        {FILL, 0x808080}, {OUTLINE, 0x40FF40}, {OUTLINE, 0xC080FF}, {OUTLINE, 0x404040},
    };

    // Map tile frames 300..307 (16x16 filled), by tile type 0..7: grass, road, sand, town,
    // water, mountain, forest, wall
    static final int[] TILE_COLOURS = {
        0x40A040, 0xC0A060, 0xE8D890, 0xB04040, 0x2060C0, 0x707070, 0x205020, 0x404040,
    };

    // Hero frames 70..77: colour of the stand frame and the step frame for down, right, left, up
    static final int[][] HERO_COLOURS = {
        {0xFFE000, 0xFFF080}, {0xFFD040, 0xFFE8A0}, {0xFFC080, 0xFFE0C0}, {0xFFF0A0, 0xFFFFE0},
    };

    /**
     * Each frame is width, height, style, colour.
     */
    static int[][] frames = new int[FRAME_COUNT][];

    static void frame(int id, int w, int h, int style, int colour) {
        frames[id] = new int[] {w, h, style, colour};
    }

    /**
     * Every id first gets a 1x1 frame of style NONE so all 340 records exist; later loops replace
     * ids they name.
     */
    static void buildFrames() {
        for (int i = 0; i < FRAME_COUNT; i++) {
            frame(i, 1, 1, NONE, 0);
        }
        for (int[] r : FRAME_RANGES) {
            for (int id = r[0]; id <= r[1]; id++) {
                frame(id, r[2], r[3], r[4], r[5]);
            }
        }
        // 23 icon frames 40 to 62, colours spread over the hue circle.
        for (int i = 40; i <= 62; i++) {
            frame(i, 10, 10, FILL, rainbow(i - 40, 23));
        }
        // Direction d has its stand frame at 70 + 2d and step frame after it; d = 3 gives 76 and
        // 77.
        for (int d = 0; d < 4; d++) {
            frame(70 + 2 * d, 16, 16, FILL, HERO_COLOURS[d][0]);
            frame(71 + 2 * d, 16, 16, FILL, HERO_COLOURS[d][1]);
        }
        // Kind 20's frames are 118 and 119, just below the projectile frames at 120.
        for (int k = 0; k < KINDS.length; k++) {
            // The mask darkens the colour; the second frame ORs 0x404040 back in to lighten it.
            int c = rainbow(k, KINDS.length) & 0xA0A0A0;
            frame(kindFrame(k), 16, 16, FILL, c);
            frame(kindFrame(k) + 1, 16, 16, FILL, c | 0x404040);
        }
        // Effect frames 126 to 139.
        for (int i = 0; i < EFFECT_FRAMES.length; i++) {
            frame(126 + i, 16, 16, EFFECT_FRAMES[i][0], EFFECT_FRAMES[i][1]);
        }
        // Tile type t has frame 300 + t.
        for (int t = 0; t < TILE_COLOURS.length; t++) {
            frame(300 + t, 16, 16, FILL, TILE_COLOURS[t]);
        }
    }

    // First of the two frames of unit kind k
    static int kindFrame(int k) {
        // Two frames per kind from 78.
        return 78 + 2 * k;
    }

    // A spread of distinct bright colours
    static int rainbow(int i, int n) {
        // Hue i / n lies in [0, 1), so n colours never repeat the first; i = 0 gives hue 0.
        float hue = (float) i / n;
        // The mask drops the alpha byte that HSBtoRGB sets.
        return java.awt.Color.HSBtoRGB(hue, 0.8f, 1.0f) & 0xFFFFFF;
    }

    /**
     * Writes the count, then seven bytes per frame: width, height, style and the colour int, 2 +
     * 340 × 7 = 2382 bytes.
     */
    static void writeFrames() throws IOException {
        buildFrames();
        DataOutputStream out = open("frames");
        // writeByte keeps the low 8 bits, so widths up to 255 fit, such as 240 for the HUD strips.
        out.writeShort(FRAME_COUNT);
        for (int[] f : frames) {
            out.writeByte(f[0]);
            out.writeByte(f[1]);
            out.writeByte(f[2]);
            out.writeInt(f[3]);
        }
        close(out, "frames");
    }

    // ---------------------------------------------------------------- animations

    static final int ANIM_COUNT = 128;
    /**
     * Kind animations fill 8 to 91 (8 + 4 × 20 + 3), so these ids start at 92.
     */
    static final int ANIM_CHEST = 92, ANIM_POISON = 93, ANIM_SILENCE = 105, ANIM_DEATH = 119;
    static final int ANIM_VILLAGER = 120, ANIM_SAGE = 121, ANIM_MERCHANT = 122;
    static final int ANIM_GUARD = 123, ANIM_PORTAL = 124, ANIM_STRANGER = 125;

    // Effect animations by element (3 frames of 2 ticks): frame ids
    static final int[] FIRE = {126, 127, 128}, FROST = {129, 130, 131}, HEAL = {132, 133, 131};
    /**
     * Like FIRE, FROST and HEAL, these are item effect frames read from column 12 of ITEMS and
     * played three frames of two ticks each.
     */
    static final int[] MAGIC = {134, 131, 134}, POISON = {132, 137, 132}, ARCANE = {134, 130, 134};
    static final int[] HOLY = {128, 131, 128};

    // Other animations: id, then frame/ticks pairs
    static final int[][] OTHER_ANIMS = {
        {ANIM_CHEST, 127, 6, 126, 6},
        {ANIM_POISON, 137, 4, 132, 2},
        {ANIM_SILENCE, 138, 4, 134, 2},
        {ANIM_DEATH, 131, 3, 136, 3, 139, 3},
        {ANIM_VILLAGER, 131, 4, 128, 4},
        {ANIM_SAGE, 134, 4, 131, 4},
        {ANIM_MERCHANT, 127, 4, 128, 4},
        {ANIM_GUARD, 130, 4, 131, 4},
        {ANIM_PORTAL, 134, 2, 130, 2},
        {ANIM_STRANGER, 126, 4, 134, 4},
    };

    /**
     * Each entry is a flat list of frame, ticks pairs.
     */
    static int[][] anims = new int[ANIM_COUNT][];

    // Animation id of unit kind k in battle state s (0 idle, 1 move, 2 attack, 3 hit)
    static int kindAnim(int k, int s) {
        // Four states per kind from 8; kind 20 in state 3 is 91.
        return 8 + 4 * k + s;
    }

    // Animation id of item i's icon/effect; items 24 and 25 use ids that are also plain frames
    static int itemAnim(int i) {
        // Items 0 to 10 get 94 to 104 and items 11 to 23 get 106 to 118, leaving 105 and 119 to
        // ANIM_SILENCE and ANIM_DEATH.
        if (i <= 10) {
            return 94 + i;
        }
        if (i <= 23) {
            return 106 + i - 11;
        }
        // Items 24 and 25 get 126 and 127.
        return 126 + i - 24;
    }

    /**
     * Stores the given array itself as the animation.
     */
    static void anim(int id, int... frameTicks) {
        anims[id] = frameTicks;
    }

    /**
     * Every id first plays frame 1 for one tick, so all 128 records exist; later loops replace
     * named ids.
     */
    static void buildAnims() {
        for (int i = 0; i < ANIM_COUNT; i++) {
            anim(i, 1, 1);
        }
        // Animation 2d stands still on direction d's stand frame; 2d + 1 steps between stand and
        // step frames. Direction 1 gives animations 2 and 3 on frames 72 and 73.
        for (int d = 0; d < 4; d++) {
            int stand = 70 + 2 * d;
            anim(2 * d, stand, 3, stand, 3);
            anim(2 * d + 1, stand, 3, stand + 1, 3);
        }
        // Idle, move, attack and hit all alternate the kind's two frames with different timings.
        for (int k = 0; k < KINDS.length; k++) {
            int a = kindFrame(k);
            int b = a + 1;
            anim(kindAnim(k, 0), a, 3, b, 3);
            anim(kindAnim(k, 1), a, 2, b, 2, a, 2, b, 2);
            anim(kindAnim(k, 2), b, 2, a, 2, b, 3);
            anim(kindAnim(k, 3), b, 2, a, 2);
        }
        // The first number is the id and the rest are frame, ticks pairs.
        for (int[] a : OTHER_ANIMS) {
            int[] ft = new int[a.length - 1];
            System.arraycopy(a, 1, ft, 0, ft.length);
            anim(a[0], ft);
        }
        // Each item plays its three effect frames for two ticks each.
        for (int i = 0; i < ITEMS.length; i++) {
            int[] f = (int[]) ITEMS[i][12];
            anim(itemAnim(i), f[0], 2, f[1], 2, f[2], 2);
        }
    }

    /**
     * Writes the count, then per animation a byte with the pair count, and for each pair a short
     * frame and a byte of ticks; a default animation takes 4 bytes.
     */
    static void writeAnims() throws IOException {
        buildAnims();
        DataOutputStream out = open("anims");
        out.writeShort(ANIM_COUNT);
        for (int[] a : anims) {
            out.writeByte(a.length / 2);
            for (int j = 0; j < a.length; j += 2) {
                out.writeShort(a[j]);
                out.writeByte(a[j + 1]);
            }
        }
        close(out, "anims");
    }

    // ---------------------------------------------------------------- unit kinds

    static final int[] NO = {};

    // Unit kinds: name, hpPerUnit, affinity (0 blade, 1 pierce, 2 frost, 3 fire, 4 arcane),
    // moves, initiative, attack, rangedAttack, defence, rangedDefence, reach (1 melee),
    // expFactor, minDamage (even), maxDamage, abilities, projectile frame (-1 melee), terrain group
    static final Object[][] KINDS = {
        {"Militia", 10, 0, 3, 5, 4, 0, 3, 2, 1, 1, 2, 4, NO, -1, 0},
        {"Archer", 8, 1, 2, 6, 2, 5, 2, 3, 4, 2, 2, 4, NO, 120, 0},
        {"Wolf", 12, 0, 5, 8, 5, 0, 3, 2, 1, 2, 2, 6, NO, -1, 1},
        {"Pikeman", 12, 1, 3, 4, 5, 0, 5, 3, 1, 2, 2, 6, NO, -1, 0},
        {"Giant Bat", 9, 0, 5, 9, 4, 0, 2, 3, 1, 2, 2, 4, new int[] {4, 16}, -1, 1},
        {"Crossbowman", 10, 1, 2, 4, 3, 7, 3, 4, 5, 3, 2, 6, NO, 121, 0},
        {"Goblin", 7, 0, 4, 7, 3, 0, 2, 2, 1, 1, 2, 4, new int[] {5}, -1, 1},
        {"Priest", 12, 4, 3, 5, 2, 0, 3, 5, 1, 3, 2, 4, new int[] {2, 11}, -1, 0},
        {"Knight", 25, 0, 4, 6, 8, 0, 7, 5, 1, 4, 4, 8, new int[] {8}, -1, 0},
        {"Skeleton", 10, 0, 3, 4, 4, 0, 4, 6, 1, 2, 2, 4, new int[] {10, 19}, -1, 2},
        {"Spider", 11, 0, 4, 7, 4, 0, 3, 2, 1, 2, 2, 6, new int[] {17, 23}, -1, 1},
        {"Ghost", 14, 4, 4, 8, 5, 0, 4, 8, 1, 3, 2, 6, new int[] {6, 10, 12, 16}, -1, 2},
        {"Troll", 35, 0, 3, 3, 9, 0, 6, 4, 1, 5, 4, 10, new int[] {7, 13}, -1, 3},
        {"Fire Mage", 12, 3, 2, 6, 2, 8, 2, 4, 4, 4, 4, 8, new int[] {11}, 122, 3},
        {"Orc", 15, 0, 4, 5, 6, 0, 4, 3, 1, 2, 2, 6, NO, -1, 1},
        {"Harpy", 13, 1, 5, 8, 5, 0, 3, 3, 1, 3, 2, 6, new int[] {5, 16}, -1, 3},
        {"Druid", 14, 2, 3, 5, 3, 6, 3, 4, 3, 3, 2, 6, new int[] {2, 12}, 123, 2},
        {"Golem", 40, 0, 2, 2, 8, 0, 9, 9, 1, 5, 4, 8, new int[] {10, 11, 12}, -1, 4},
        {"Shaman", 13, 2, 3, 6, 3, 0, 3, 4, 1, 3, 2, 6, new int[] {2, 10}, -1, 4},
        {"Dragon", 40, 3, 6, 9, 12, 0, 10, 8, 1, 6, 6, 12, new int[] {8, 16}, -1, 4},
        {"Spirit Wolf", 30, 4, 5, 7, 7, 0, 5, 5, 1, 1, 4, 8, new int[] {10}, -1, 4},
    };

    /**
     * Reads a numeric column; non-numeric columns such as the name or abilities would throw.
     */
    static int k(int kind, int field) {
        return (Integer) KINDS[kind][field];
    }

    // The 13 shorts of one unit kind, as BattleEngine.loadUnits stores them
    static int[] unitStats(int kind) {
        int[] s = new int[13];
        // The four state animations, each with the 2 << 13 tag that animated() also adds.
        for (int st = 0; st < 4; st++) {
            s[st] = kindAnim(kind, st) | 2 << 13;
        }
        s[4] = 100 + kind;
        // Hit points in the high byte, affinity and moves in nibbles; Militia gives 10 << 8 | 0 <<
        // 4 | 3 = 2563.
        s[5] = k(kind, 1) << 8 | k(kind, 2) << 4 | k(kind, 3);
        // Initiative high byte, melee attack low byte.
        s[6] = k(kind, 4) << 8 | k(kind, 5);
        // Ranged attack high byte, defence low byte.
        s[7] = k(kind, 6) << 8 | k(kind, 7);
        // Ranged defence, reach and exp factor; Archer gives 3 << 8 | 4 << 4 | 2 = 834.
        s[8] = k(kind, 8) << 8 | k(kind, 9) << 4 | k(kind, 10);
        // Minimum damage above seven bits and maximum damage halved below; Knight gives 4 << 7 | 4
        // = 516. An odd maximum would lose 1.
        s[9] = k(kind, 11) << 7 | k(kind, 12) / 2;
        // Bit a for each ability, split into two shorts.
        int mask = 0;
        for (int a : (int[]) KINDS[kind][13]) {
            mask |= 1 << a;
        }
        // Spider's abilities 17 and 23 give 130 in the high short and 0 in the low.
        s[10] = mask >>> 16;
        s[11] = mask & 0xFFFF;
        // -1 for melee kinds is written as the short 0xFFFF.
        s[12] = k(kind, 14);
        return s;
    }

    // ---------------------------------------------------------------- equipment

    static final int ATK = 0, DEF = 1, WARD = 2, MAG = 4, SPD = 5, MANA = 6, DMG = 7;

    // Equipment records (0..2 are prefixes): name, tier, icon frame (40..60), slot (0 weapon,
    // 1 armour, 2 head, 3 shield, 4 feet, 5 trinket), rank (0 prefix, 1..3), price,
    // ability (-1 none), {stat bit, delta}... pairs, unlock mask (bit i = prefix i allowed)
    static final Object[][] EQUIP = {
        {"Fine", 0, 40, 0, 0, 0, -1, new int[] {ATK, 1}, 0},
        {"Blessed", 0, 41, 0, 0, 0, 10, new int[] {WARD, 10}, 0},
        {"Ancient", 0, 42, 0, 0, 0, 8, new int[] {DEF, 2}, 0},
        {"Short Sword", 1, 43, 0, 1, 20, -1, new int[] {ATK, 1}, 1},
        {"Long Sword", 2, 44, 0, 2, 60, -1, new int[] {ATK, 2}, 3},
        {"War Axe", 3, 45, 0, 3, 150, -1, new int[] {ATK, 3, DMG, 1}, 7},
        {"Leather Armour", 1, 46, 1, 1, 20, -1, new int[] {DEF, 1}, 1},
        {"Chain Mail", 2, 47, 1, 2, 70, -1, new int[] {DEF, 2}, 3},
        {"Plate Armour", 3, 48, 1, 3, 160, -1, new int[] {DEF, 3, WARD, 5}, 7},
        {"Cap", 1, 49, 2, 1, 15, -1, new int[] {DEF, 1}, 1},
        {"Helm of Wisdom", 2, 50, 2, 2, 80, -1, new int[] {MAG, 1}, 2},
        {"Crown", 3, 51, 2, 3, 200, -1, new int[] {MAG, 2, MANA, 5}, 6},
        {"Buckler", 1, 52, 3, 1, 15, -1, new int[] {DEF, 1}, 1},
        {"Tower Shield", 2, 53, 3, 2, 90, -1, new int[] {DEF, 2, WARD, 10}, 5},
        {"Dragon Shield", 3, 54, 3, 3, 220, -1, new int[] {DEF, 3, WARD, 15}, 7},
        {"Sandals", 1, 55, 4, 1, 20, -1, new int[] {SPD, 1}, 1},
        {"Riding Boots", 2, 56, 4, 2, 70, -1, new int[] {ATK, 1, SPD, 1}, 3},
        {"Boots of Haste", 3, 57, 4, 3, 180, -1, new int[] {SPD, 2}, 7},
        {"Copper Ring", 1, 58, 5, 1, 25, -1, new int[] {MANA, 5}, 1},
        {"Silver Ring", 2, 59, 5, 2, 75, -1, new int[] {MAG, 1, MANA, 5}, 3},
        {"Gold Ring", 3, 60, 5, 3, 210, -1, new int[] {MAG, 2, MANA, 10}, 7},
        {"Dagger", 1, 43, 0, 1, 10, -1, new int[] {ATK, 2, DEF, -1}, 1},
        {"Spear", 2, 44, 0, 2, 50, -1, new int[] {ATK, 2}, 3},
        {"Amulet of Purity", 2, 58, 5, 2, 100, 10, new int[] {WARD, 5}, 2},
        {"Cloak", 1, 46, 1, 1, 25, -1, new int[] {WARD, 5}, 1},
        {"Gauntlets", 1, 52, 3, 1, 30, -1, new int[] {ATK, 1}, 1},
        {"Quiver of Hawks", 2, 59, 5, 2, 90, -1, NO, 3},
        {"Heroic Banner", 3, 60, 5, 3, 240, -1, new int[] {ATK, 1, DEF, 1, SPD, 1}, 7},
    };

    /**
     * Reads a numeric column of an equipment record.
     */
    static int e(int rec, int field) {
        return (Integer) EQUIP[rec][field];
    }

    /**
     * Writes the equipment block of defData.sav: the prefix count, the record count, then per
     * record text id, tier and icon, slot and rank, price, ability, stat mask, one delta per mask
     * bit and the unlock mask.
     */
    static void writeEquipment(DataOutputStream out) throws IOException {
        // Records 0 to 2 are the three prefixes.
        out.writeByte(3);
        out.writeByte(EQUIP.length);
        for (int r = 0; r < EQUIP.length; r++) {
            int[] deltas = (int[]) EQUIP[r][7];
            int mask = 0;
            // One bit per listed stat; a stat listed twice keeps one bit and only its first delta
            // is written.
            for (int j = 0; j < deltas.length; j += 2) {
                mask |= 1 << deltas[j];
            }
            out.writeShort(230 + r);
            // Tier above bit 13, icon frame below; War Axe gives 3 << 13 | 45 = 24621.
            out.writeShort(e(r, 1) << 13 | e(r, 2));
            // Slot in the high nibble, rank in the low; an ability of -1 goes out as byte 0xFF.
            out.writeByte(e(r, 3) << 4 | e(r, 4));
            out.writeByte(e(r, 5));
            out.writeByte(e(r, 6));
            out.writeByte(mask);
            // Deltas follow in ascending bit order; War Axe's mask is 0x81 and writes 3 then 1,
            // and Quiver of Hawks writes mask 0 and no deltas.
            for (int bit = 0; bit < 8; bit++) {
                if ((mask >> bit & 1) == 1) {
                    out.writeByte(deltaFor(deltas, bit));
                }
            }
            out.writeShort(e(r, 8));
        }
    }

    // The delta of one stat bit in a {bit, delta}... list
    static int deltaFor(int[] deltas, int bit) {
        for (int j = 0; j < deltas.length; j += 2) {
            if (deltas[j] == bit) {
                return deltas[j + 1];
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- items

    static final int ONE_ALLY = 0, ONE_FOE = 1, ALL_ALLIES = 2, ALL_FOES = 3, ALL_UNITS = 4;
    /**
     * Target codes go into the top nibble of an item's fourth short.
     */
    static final int AREA_FOES = 5, AREA = 6, ALL_ALLIES_2 = 7;

    // Items (index = battle action): name, manaCost (0 = consumable only), rarity 1..3,
    // duration 0..3, target, favor (-1..3), attackMod, defenceMod, speedMod, damage or heal,
    // poison (-1 none), note, effect frames
    static final Object[][] ITEMS = {
        {"Spark", 1, 1, 0, ONE_FOE, 0, 0, 0, 0, 30, -1, "damage", FIRE},
        {"Bless", 2, 1, 2, ONE_ALLY, 0, 0, 0, 0, 0, -1, "max damage (action 1)", HOLY},
        {"Firebolt", 2, 1, 0, ONE_FOE, 0, 0, 0, 0, 50, -1, "damage, fire", FIRE},
        {"Cleanse", 1, 1, 0, ONE_ALLY, 0, 0, 0, 0, 0, -1, "clears effects (action 3)", HOLY},
        {"Poison Cloud", 3, 2, 0, AREA_FOES, 0, 0, 0, 0, 10, 0, "area damage + poison", POISON},
        {"Healing Potion", 0, 1, 0, ONE_ALLY, 0, 0, 0, 0, 50, -1, "heal", HEAL},
        {"Resurrect", 5, 3, 0, ONE_ALLY, 1, 0, 0, 0, 10, -1, "revive (action 6)", HOLY},
        {"Summon Spirit", 4, 3, 0, ALL_ALLIES_2, 0, 0, 0, 0, 0, -1, "summon kind 20 (action 7)", MAGIC},
        {"Fireball", 3, 2, 0, AREA_FOES, 0, 0, 0, 0, 40, -1, "area damage, fire", FIRE},
        {"Ice Storm", 4, 2, 0, ALL_FOES, 0, 0, 0, 0, 20, -1, "damage all foes, frost", FROST},
        {"Plague", 2, 2, 3, ONE_FOE, 1, 0, 0, 0, 0, -1, "damage each round (action 10)", POISON},
        {"Frost Bolt", 2, 1, 2, ONE_FOE, 0, 0, 2, 0, 30, -1, "damage, -defence", FROST},
        {"Purify", 3, 2, 0, ALL_ALLIES, 0, 0, 0, 0, 0, -1, "clears effects (action 12)", HOLY},
        {"Regeneration", 2, 2, 2, ONE_ALLY, -1, 0, 0, 0, 20, -1, "heal each round (action 13)", HEAL},
        {"Weakness", 1, 1, 3, ONE_FOE, 0, 3, 0, 0, 0, -1, "-attack", MAGIC},
        {"Stone Skin", 2, 1, 3, ONE_ALLY, 0, 0, 3, 0, 0, -1, "+defence", ARCANE},
        {"Swiftness", 1, 1, 2, ONE_ALLY, 0, 0, 0, 2, 0, -1, "+moves", MAGIC},
        {"Hailstorm", 3, 2, 0, AREA, 0, 0, 0, 0, 20, -1, "area damage, frost", FROST},
        {"Battle Cry", 3, 2, 2, ALL_ALLIES, 0, 2, 0, 0, 0, -1, "+attack all allies", HOLY},
        {"Arcane Blast", 4, 3, 0, ALL_FOES, 0, 0, 0, 0, 30, -1, "damage all foes, arcane", ARCANE},
        {"Shield", 2, 2, 2, ONE_ALLY, 0, 0, 0, 0, 0, -1, "ranged immunity (action 20)", ARCANE},
        {"Antidote", 0, 1, 0, ONE_ALLY, 0, 0, 0, 0, 0, -1, "clears effects (action 21)", HEAL},
        {"Confusion", 4, 3, 1, ONE_FOE, 0, 0, 0, 0, 0, -1, "switches side (action 22)", MAGIC},
        {"Banish", 3, 3, 0, ONE_FOE, 0, 0, 0, 0, 0, -1, "clears effects, hurts kind 20 (action 23)", HOLY},
        {"Mana Potion", 0, 2, 0, ALL_ALLIES_2, 0, 0, 0, 0, 0, -1, "stat bonus (action 24)", MAGIC},
        {"Elixir", 0, 3, 0, ALL_ALLIES, 0, 0, 0, 0, 30, -1, "heal all allies", HEAL},
    };

    /**
     * Reads a numeric column of an item.
     */
    static int it(int item, int field) {
        return (Integer) ITEMS[item][field];
    }

    // The 6 shorts of one item, as GameWorld.loadDefData stores them
    static int[] itemData(int i) {
        // The mask turns favor -1 into 15 so it fits a nibble.
        int favor = it(i, 5) & 15;
        int[] d = new int[6];
        d[0] = 200 + i;
        d[1] = itemAnim(i);
        // Mana cost, rarity, duration; Firebolt gives 2 << 8 | 1 << 4 | 0 = 528.
        d[2] = it(i, 1) << 8 | it(i, 2) << 4 | it(i, 3);
        // Target, favor, attack and defence mods in nibbles; Frost Bolt gives 1 << 12 | 2 = 4098.
        d[3] = it(i, 4) << 12 | favor << 8 | it(i, 6) << 4 | it(i, 7);
        // Speed mod high byte, damage or heal in tens; Spark's 30 becomes 3 and Swiftness gives
        // 512.
        d[4] = it(i, 8) << 8 | it(i, 9) / 10;
        // No poison writes -1 as a short.
        d[5] = it(i, 10);
        return d;
    }

    // ---------------------------------------------------------------- defData.sav

    static void writeDefData() throws IOException {
        // Order: kind count, 13 shorts per kind, equipment block, item count, 6 shorts per item,
        // one terrain group byte per kind and a final zero byte; kinds alone take 21 × 13 × 2 =
        // 546 bytes.
        DataOutputStream out = open("defData.sav");
        out.writeShort(KINDS.length);
        for (int kind = 0; kind < KINDS.length; kind++) {
            for (int v : unitStats(kind)) {
                out.writeShort(v);
            }
        }
        writeEquipment(out);
        out.writeByte(ITEMS.length);
        for (int i = 0; i < ITEMS.length; i++) {
            for (int v : itemData(i)) {
                out.writeShort(v);
            }
        }
        // Terrain group is column 15 of KINDS.
        out.writeByte(KINDS.length);
        for (int kind = 0; kind < KINDS.length; kind++) {
            out.writeByte(k(kind, 15));
        }
        // A trailing zero byte ends the file.
        out.writeByte(0);
        close(out, "defData.sav");
    }

    // ---------------------------------------------------------------- quests

    static int animated(int anim) {
        // Adds the same 2 << 13 tag as unitStats.
        return anim | 2 << 13;
    }

    // Quests: x, y, group, unit kind, moves, packed frame. Script ids are set by
    // GameWorld.loadQuests, so the file's value is only a placeholder (written as 0).
    static final int[][] QUESTS = {
        {6, 8, 5, 0, 5, 0},                             // 0 hero
        {4, 6, 5, 0, 1, animated(ANIM_VILLAGER)},       // 1 message (199)
        {8, 6, 5, 0, 1, animated(ANIM_MERCHANT)},       // 2 gold list (251)
        {12, 10, 5, 14, 2, animated(kindAnim(14, 0))},  // 3 battle then removed (1)
        {4, 11, 5, 5, 1, animated(kindAnim(5, 0))},     // 4 recruit crossbowmen (56)
        {8, 11, 5, 0, 1, animated(ANIM_SAGE)},          // 5 message sequence (46)
        {14, 6, 5, 0, 1, animated(ANIM_CHEST)},         // 6 reward screen (50)
        {3, 3, 5, 0, 1, animated(ANIM_VILLAGER)},       // 7 gives items (68)
        {8, 3, 5, 0, 1, animated(ANIM_GUARD)},          // 8 talks once (82)
        {18, 10, 5, 0, 1, animated(ANIM_PORTAL)},       // 9 reveals 12, 13; hero to group 6 (122)
        {11, 13, 5, 0, 1, animated(ANIM_SAGE)},         // 10 reveals quest 11 (193)
        {13, 14, 5, 0, 1, animated(ANIM_CHEST)},        // 11 hidden; ending 379 (173)
        {9, 8, 6, 0, 1, animated(ANIM_STRANGER)},       // 12 hidden; branch chain (175)
        {6, 12, 6, 0, 1, animated(ANIM_GUARD)},         // 13 hidden; fixed actions (160)
    };

    /**
     * Writes the quest count, then 9 bytes per quest: x, y, group, kind and moves, frame, script.
     */
    static void writeQuests() throws IOException {
        DataOutputStream out = open("quest");
        out.writeByte(QUESTS.length);
        for (int[] q : QUESTS) {
            out.writeByte(q[0]);
            out.writeByte(q[1]);
            out.writeByte(q[2]);
            // Kind above four bits, moves in the low nibble; quest 3 gives 14 << 4 | 2 = 226.
            out.writeShort(q[3] << 4 | q[4]);
            out.writeShort(q[5]);
            // The script id is written as 0.
            out.writeShort(0);
        }
        close(out, "quest");
    }

    // ---------------------------------------------------------------- scripts

    static final int SCRIPT_COUNT = 310;

    // Script ids the engine names (loadQuests and fixed-action branches); helpers avoid them
    static final int[] ENGINE_IDS = {
        0, 1, 4, 6, 11, 13, 14, 23, 24, 25, 27, 46, 50, 56, 68, 75, 82, 114, 122, 140, 152, 160,
        163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180,
        181, 187, 188, 193, 194, 196, 197, 199, 200, 204, 205, 210, 212, 214, 231, 251, 266, 271,
        302, 303,
    };

    /**
     * Sorted by id, so writeScripts lays code out in ascending id order.
     */
    static final TreeMap<Integer, int[]> scripts = new TreeMap<>();
    /**
     * Helper ids are handed out upward from 215.
     */
    static int nextHelper = 215;

    /**
     * A second script for an id throws instead of replacing the first.
     */
    static void put(int id, int... codes) {
        if (scripts.containsKey(id)) {
            throw new IllegalStateException("script " + id + " written twice");
        }
        scripts.put(id, codes);
    }

    /**
     * A one-message script: code 12 and the text id.
     */
    static void msg(int id, int textId) {
        put(id, 12, textId);
    }

    /**
     * Stored as 13, the entry count, then the entry script ids; list(251, a, b, c) stores 13, 3,
     * a, b, c.
     */
    static void list(int id, int... entries) {
        int[] codes = new int[entries.length + 2];
        codes[0] = 13;
        codes[1] = entries.length;
        System.arraycopy(entries, 0, codes, 2, entries.length);
        put(id, codes);
    }

    // Stores a helper script under a free id and returns that id
    static int h(int... codes) {
        // Skips engine ids and taken ids; from 215 the first helpers take 215 onward and 231 is
        // skipped. An id of 310 or more would fail in writeScripts.
        while (isEngineId(nextHelper) || scripts.containsKey(nextHelper)) {
            nextHelper++;
        }
        // After put the id is taken, so the next call moves past it.
        put(nextHelper, codes);
        return nextHelper;
    }

    /**
     * A plain scan of ENGINE_IDS.
     */
    static boolean isEngineId(int id) {
        for (int x : ENGINE_IDS) {
            if (x == id) {
                return true;
            }
        }
        return false;
    }

    // Script table: id -> codes (2 battle, 3 newScript quest, 4 gold/action, 5 quest group x y,
    // 6 picture top n pairs, 7 category, 8 category|id<<2, 9 quest, 10 flag, 11 flag,
    // 12 text, 13 list, 14 quest item). Branching actions (-2 -4 -7 -8..-13 -17) come last in a list.
    static void buildScripts() {
        // Script 0 is a battle alone; list 1 runs it before its code 9 entry.
        put(0, 2);
        put(4, 4, -1);
        msg(199, 700);
        // Helper arguments run before list stores 251, so the helpers take ids in argument order:
        // message 701, 500 gold, message 702.
        list(251, h(12, 701), h(4, 500), h(12, 702));
        // Quest 3's script: battle, then code 9 with -1.
        list(1, 0, h(9, -1));
        put(56, 4, -1);
        // Picture frame 134 at top 40 with two pairs of texts, 708 and 709, then 710 and 711.
        put(46, 6, 134, 40, 2, 708, 709, 710, 711);
        put(50, 7, 1);
        // Category in the low two bits, id above; 2 | 5 << 2 = 22 and 3 | 1 << 2 = 7.
        list(68, h(8, 2 | 5 << 2), h(8, 3 | 1 << 2), h(12, 705));
        // Made before list 82 so its id can be passed to the code 3 entry.
        int talked = h(12, 703);
        // Sets flag 20, gives the quest -1 the 703 script, then shows 704.
        list(82, h(10, 20), h(3, talked, -1), h(12, 704));
        // Quest 12 to (9, 8) and quest 13 to (6, 12) in group 6, then quest 0, the hero, to (3, 5)
        // there.
        list(122, h(5, 12, 6, 9, 8), h(5, 13, 6, 6, 12), h(5, 0, 6, 3, 5));
        // Code 11 on flag 21, quest 11 placed at (13, 14) in group 5, then message 706.
        list(193, h(11, 21), h(5, 11, 5, 13, 14), h(12, 706));
        // Quest item 1, message 707, then fixed action -14.
        list(173, h(14, 1), h(12, 707), h(4, -14));
        // Scripts 175 to 178 chain: each sets the next script and ends with a branching action.
        list(175, h(12, 733), h(3, 176, -1), h(4, -2));
        list(176, h(3, 177, -1), h(4, -7));
        list(177, h(3, 178, -1), h(4, -4));
        list(178, h(12, 734), h(4, -15));
        // Four fixed actions in a row.
        list(160, h(4, -18), h(4, -3), h(4, -5), h(4, -17));
        // Targets of the branching fixed actions: script id, message text
        int[][] branches = {
            {6, 712}, {11, 713}, {24, 714}, {25, 715}, {140, 716}, {152, 717}, {271, 718},
            {302, 719}, {303, 720}, {180, 721}, {181, 722}, {188, 723}, {194, 724}, {197, 725},
            {200, 726}, {204, 727}, {205, 728}, {210, 729}, {212, 730}, {214, 731}, {231, 732},
        };
        // Each branch target is an engine id, so helpers never take it and no id is written twice.
        for (int[] b : branches) {
            msg(b[0], b[1]);
        }
    }

    /**
     * Calls buildScripts, which throws if run twice in one process because put rejects repeats.
     */
    static void writeScripts() throws IOException {
        buildScripts();
        List<Integer> code = new ArrayList<>();
        // The code starts with a code 4 entry of value 0, so ids with no script keep offset 0 and
        // point at it.
        code.add(4);
        code.add(0);
        int[] offsets = new int[SCRIPT_COUNT];
        // A script's offset is where its codes start: script 0, one code long, sits at 2 and
        // script 1 at 3.
        for (int id : scripts.keySet()) {
            offsets[id] = code.size();
            for (int c : scripts.get(id)) {
                code.add(c);
            }
        }
        // Writes the script count, 310 offsets, the code length and every code, all as shorts.
        DataOutputStream out = open("q");
        out.writeShort(SCRIPT_COUNT);
        for (int o : offsets) {
            out.writeShort(o);
        }
        out.writeShort(code.size());
        for (int c : code) {
            out.writeShort(c);
        }
        close(out, "q");
    }

    // ---------------------------------------------------------------- minimap and levels

    static void writeMinimap() throws IOException {
        // One byte per group; only groups 5 and 6 are joined, by bits 2 and 1.
        byte[] exits = new byte[16];
        exits[5] = 2;
        exits[6] = 1;
        write("minimap", exits);
    }

    // Level table: attack, defence, speed, magic gained at each level 0..19
    static final int[][] LEVELS = {
        {1, 1, 2, 1}, {1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 1},
        {1, 1, 0, 0}, {0, 0, 1, 1}, {1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0},
        {0, 0, 0, 1}, {1, 1, 0, 0}, {0, 0, 1, 1}, {1, 0, 0, 0}, {0, 1, 0, 0},
        {0, 0, 1, 0}, {0, 0, 0, 1}, {1, 1, 0, 0}, {0, 0, 1, 1}, {2, 2, 1, 1},
    };

    // Hero abilities 0..19: attack, defence, speed, magic added when the ability is chosen
    // (0..7 only set a flag; 12 and 19 have their own texts 565 and 566)
    static final int[][] HERO_ABILS = {
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {2, 0, 0, 0}, {0, 2, 0, 0},
        {0, 0, 1, 0}, {0, 0, 0, 2}, {1, 1, 1, 1}, {1, 1, 0, 0}, {0, 0, 1, 1},
        {2, 0, 0, 0}, {0, 2, 0, 0}, {0, 0, 2, 0}, {0, 0, 0, 3}, {3, 3, 3, 3},
    };

    /**
     * Writes a count byte, then one byte per row of four 2-bit fields, each 0 to 3; {2, 2, 1, 1}
     * packs to 165.
     */
    static void writePacked(String name, int[][] rows) throws IOException {
        byte[] b = new byte[rows.length + 1];
        b[0] = (byte) rows.length;
        for (int i = 0; i < rows.length; i++) {
            int[] r = rows[i];
            // {3, 3, 3, 3} fills all eight bits, 255.
            b[i + 1] = (byte) (r[0] << 6 | r[1] << 4 | r[2] << 2 | r[3]);
        }
        write(name, b);
    }

    // ---------------------------------------------------------------- music

    // Silent Standard MIDI File: header (format 0, 1 track, 96 ticks a beat), one track
    // holding a tempo event and, 384 ticks later, the end of track
    static final int[] SILENT_MIDI = {
        0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 12,
        0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,
        0x83, 0x00, 0xFF, 0x2F, 0x00,
    };

    /**
     * The table holds ints so values above 127 need no casts there; the byte cast keeps the low 8
     * bits.
     */
    static void writeMidi(String name) throws IOException {
        byte[] b = new byte[SILENT_MIDI.length];
        for (int i = 0; i < b.length; i++) {
            // Both music files get the same bytes.
            b[i] = (byte) SILENT_MIDI[i];
        }
        write(name, b);
    }

    // ---------------------------------------------------------------- maps

    // Map tile letters: . grass, = road, : sand, T town, ~ water, ^ mountain, * forest, # wall
    static final String TILE_LETTERS = ".=:T~^*#";

    // Map of group 5 (24x24); the right edge is open in rows 6..12 (exit to group 6), the top edge
    // in columns 8..10 (no exit there: the hero is sent back)
    static final String[] MAP5 = {
        "********...*************",
        "*.....*......^^^^^^^...*",
        "*.....**.....^^^^^^^...*",
        "*............^^^^^.....*",
        "*......................*",
        "*.........T............*",
        "*.......................",
        "*.......................",
        "*.....==================",
        "*.......................",
        "*.......................",
        "*.......................",
        "*..............####.....",
        "*..............#.......*",
        "*..~~~~~~......#.......*",
        "*..~~~~~~..............*",
        "*..~~~~~~.......::::...*",
        "*..~~~~~~.......::::...*",
        "*...............::::...*",
        "*......*****...........*",
        "*......................*",
        "*....^^^...............*",
        "*......................*",
        "************************",
    };

    // Map of group 6 (24x24); the left edge is open in rows 6..12 (exit to group 5)
    static final String[] MAP6 = {
        "************************",
        "*......................*",
        "*...::::...............*",
        "*...::::.....~~~~......*",
        "*............~~~~......*",
        "*.....T......~~~~......*",
        "..........=============*",
        "..........=............*",
        "..........=............*",
        "===========............*",
        "...............^^^.....*",
        "...............^^^.....*",
        "...............^^^.....*",
        "*......................*",
        "*....******............*",
        "*......................*",
        "*..............~~~~....*",
        "*..............~~~~....*",
        "*......................*",
        "*...##########.........*",
        "*......................*",
        "*......................*",
        "*......................*",
        "************************",
    };

    // Map headers: group, start x, start y, spawn points (x, y tiles), decorations (x, y, frame)
    static final Object[][] MAPS = {
        {5, MAP5, new int[] {6, 8}, new int[] {17, 15, 20, 20},
            new int[] {7, 19, 135, 10, 19, 135, 15, 2, 136, 6, 21, 136, 0, 5, 135}},
        {6, MAP6, new int[] {2, 9}, new int[] {10, 15, 19, 20},
            new int[] {6, 14, 135, 9, 14, 135, 16, 11, 136, 0, 20, 135}},
    };

    /**
     * Writes width, height, start x and y, spawn points, decorations and one tile type byte per
     * cell, row after row.
     */
    static void writeMap(int group, String[] rows, int[] start, int[] spawns, int[] decor) throws IOException {
        DataOutputStream out = open("map" + group);
        out.writeByte(rows[0].length());
        out.writeByte(rows.length);
        out.writeByte(start[0]);
        out.writeByte(start[1]);
        // Spawn count is half the number list.
        out.writeByte(spawns.length / 2);
        for (int i = 0; i < spawns.length; i++) {
            // Each spawn coordinate is multiplied by 8, so 17 becomes 136.
            out.writeShort(spawns[i] * 8);
        }
        // Each decoration is an x byte, a y byte and a frame short.
        out.writeByte(decor.length / 3);
        for (int i = 0; i < decor.length; i += 3) {
            out.writeByte(decor[i]);
            out.writeByte(decor[i + 1]);
            out.writeShort(decor[i + 2]);
        }
        // A row shorter or longer than the first throws.
        for (String row : rows) {
            if (row.length() != rows[0].length()) {
                throw new IllegalStateException("map" + group + " row length: " + row);
            }
            for (char c : row.toCharArray()) {
                out.writeByte(tileType(c));
            }
        }
        close(out, "map" + group);
    }

    /**
     * The letter's place in TILE_LETTERS is its tile type, the same t as tile frame 300 + t.
     */
    static int tileType(char c) {
        int t = TILE_LETTERS.indexOf(c);
        if (t < 0) {
            throw new IllegalStateException("bad map letter " + c);
        }
        return t;
    }

    /**
     * One file per MAPS entry, named by its group.
     */
    static void writeMaps() throws IOException {
        for (Object[] m : MAPS) {
            writeMap((Integer) m[0], (String[]) m[1], (int[]) m[2], (int[]) m[3], (int[]) m[4]);
        }
    }

    // ---------------------------------------------------------------- file helpers

    static ByteArrayOutputStream buffer;

    /**
     * Replaces the shared buffer, so the stream from an earlier open must be closed first.
     */
    static DataOutputStream open(String name) {
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    /**
     * Flushing is enough for the in-memory buffer; the bytes then go to the named file.
     */
    static void close(DataOutputStream out, String name) throws IOException {
        out.flush();
        write(name, buffer.toByteArray());
    }

    /**
     * Overwrites the file and prints its name and size.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
        System.out.println(name + " " + data.length);
    }

    /**
     * The tables are static, so writers can run in any order; each one only needs the shared
     * buffer to itself.
     */
    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        writeTexts();
        writeFrames();
        writeAnims();
        writeDefData();
        writeQuests();
        // Must run once only, since buildScripts rejects scripts already stored.
        writeScripts();
        writeMinimap();
        writePacked("LvlTable.sav", LEVELS);
        writePacked("heroAbils.sav", HERO_ABILS);
        writeMidi("0.mid");
        writeMidi("1.mid");
        writeMaps();
    }
}
