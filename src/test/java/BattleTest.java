/*
 * Exercises the battle engine end to end: each test starts a fresh emulated game, requires uiState
 * -1, then drives the fight through direct BattleEngine calls, emulated key presses and ticks.
 * Most tests place hand-built stacks with board; the retreat test uses whatever units the setup
 * left. Assertions compare hit points, defence, mana, gold, experience and slot counts before and
 * after each action, and all helpers share static engine and UI state.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {

    @Before
    public void startBattle() throws Exception {
        Emulator.newGame();
        ScriptTest.talkTo(3, 0);
        // Every test depends on the script call leaving uiState at exactly -1.
        assertEquals(-1, GameUtil.uiState);
    }

    /** A stack whose damage has no random spread. */
    static Actor unit(int kind, int count, boolean player, int x, int y) {
        Actor a = new Actor(kind, count, player ? 0 : 1, x, y, new int[6], true, player ? 0 : -1);
        // Equal bounds make damage repeatable, which the exact equalities in the ranged and spell
        // tests need.
        a.minDamage = a.maxDamage;
        return a;
    }

    /** Puts these units on the board, the first one to move. */
    static void board(Actor... units) {
        BattleEngine.units = units;
        BattleEngine.activeUnit = 0;
        units[0].hasTurn = true;
        BattleEngine.moveLocked = false;
        // The board is drawn only after units, the active index and the turn flag agree.
        BattleEngine.drawBoard();
    }

    @Test
    public void meleeHitIsAnsweredByTheFoe() {
        Actor militia = unit(0, 10, true, 2, 3);
        Actor orcs = unit(14, 10, false, 3, 3);
        board(militia, orcs);
        BattleEngine.resolveAttack(militia, orcs, 0);
        // Orcs start at ten times one unit's hit points, so any hit leaves them below that.
        assertTrue(orcs.hitPoints < 10 * BattleEngine.getHitPoints(14));
        assertSame(militia, orcs.target);
        // Waits at most 60 ticks for the counterattack to clear the target; if it never clears,
        // the null check below fails.
        for (int i = 0; i < 60 && orcs.target != null; i++) {
            Emulator.ticks(1);
        }
        assertNull(orcs.target);
        assertTrue(militia.hitPoints < 10 * BattleEngine.getHitPoints(0));
    }

    @Test
    public void shotBeyondReachIsHalved() {
        Actor archers = unit(1, 10, true, 0, 3);
        Actor near = unit(14, 20, false, 3, 3);
        Actor far = unit(14, 20, false, 6, 3);
        board(archers, near, far);
        // Archers sit at column 0, the foes at columns 3 and 6; with spread removed, half is full
        // / 2 in integer division, e.g. 9 gives 4.
        int full = shoot(archers, near);
        int half = shoot(archers, far);
        assertTrue(full > 1);
        assertEquals(full / 2, half);
    }

    private static int shoot(Actor archers, Actor foe) {
        int before = foe.hitPoints;
        archers.shooting = true;
        archers.target = foe;
        // Resetting projectile and needsSelect lets the second shot start from the same state as
        // the first.
        BattleEngine.projectile = -1;
        BattleEngine.needsSelect = false;
        BattleEngine.update(false);
        return before - foe.hitPoints;
    }

    @Test
    public void autoBattleWonEndsWithGoldAndExperience() {
        board(unit(8, 30, true, 0, 3), unit(0, 2, false, 6, 3));
        BattleEngine.autoPlay = true;
        Emulator.ticks(5);
        // Thirty units of kind 8 against two of kind 0 must finish within five ticks.
        assertEquals(9, GameUtil.uiState);
        assertTrue(GameWorld.gold > 40000);
        assertTrue(GameWorld.experience > 0);
        assertFalse(BattleEngine.autoPlay);
        // The results, then maybe an item found, then the map.
        for (int i = 0; i < 3 && GameUtil.uiState == 9; i++) {
            Emulator.press(-5);
        }
        assertEquals(-4, GameUtil.uiState);
    }

    @Test
    public void retreatHalvesTheSurvivors() {
        // getStat(0) is used as the number of slots in group 0.
        int[] before = new int[GameWorld.getStat(0)];
        for (int i = 0; i < before.length; i++) {
            before[i] = GameWorld.getSlotCount(0, i);
        }
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(-4, GameUtil.uiState);
        assertNull(BattleEngine.units);
        for (int i = 0; i < before.length; i++) {
            // Integer halving, so a stack of 7 must become 3.
            assertEquals(before[i] / 2, GameWorld.getSlotCount(0, i));
        }
    }

    /** Chooses entry row of the Magic list, puts the cursor on x, y and applies it. */
    private static void use(int row, int x, int y) {
        // The low four bits of phase step through 2 after choosing, 3 while applying and 0 when
        // done.
        BattleEngine.phase = 1;
        Emulator.press(-6);
        assertEquals(10, GameUtil.uiState);
        for (int i = 0; i < row; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertEquals(2, BattleEngine.phase & 0xf);
        // The cursor is placed directly and needsRedraw flagged instead of moving it with keys.
        GameUtil.cursorCol = x;
        GameUtil.cursorRow = y;
        GameUtil.needsRedraw = true;
        Emulator.press(-5);
        for (int i = 0; i < 60 && (BattleEngine.phase & 0xf) == 3; i++) {
            Emulator.ticks(1);
        }
        assertEquals(0, BattleEngine.phase);
    }

    @Test
    public void damageSpellHitsTheFoeAndCostsMana() {
        GameWorld.addStats(0, 0, 0, 0, 10, 0);
        Actor orcs = unit(14, 10, false, 4, 3);
        board(unit(0, 10, true, 1, 3), orcs);
        use(0, 4, 3);
        // Expected damage is item damage times total magic over favor, with max guarding a zero
        // favor: 5 × 4 / 2 removes 10.
        assertEquals(10 * BattleEngine.getHitPoints(14) - GameWorld.getItemDamage(0) * GameWorld.getTotalMagic() / Math.max(1, GameWorld.getItemFavor(0)), orcs.hitPoints);
        // Expected mana is the 10 added above minus the item's cost.
        assertEquals(10 - GameWorld.getItemCost(0), GameWorld.getMana());
    }

    @Test
    public void potionHealsAnAllyAndIsUsedUp() {
        GameWorld.addItem(2, 5, 2, 0);
        Actor militia = unit(0, 10, true, 1, 3);
        board(militia, unit(14, 10, false, 5, 3));
        militia.applyDelta(-25);
        use(0, 1, 3);
        assertEquals(80, militia.hitPoints);
        // One use drops the slot count from 2 to 1; the second use empties group 2.
        assertEquals(1, GameWorld.getSlotCount(2, 0));
        use(0, 1, 3);
        assertEquals(0, GameWorld.getStat(2));
    }

    @Test
    public void secondStoneSkinReplacesTheFirst() {
        GameWorld.addItem(2, 15, 2, 0);
        Actor militia = unit(0, 10, true, 1, 3);
        board(militia, unit(14, 10, false, 5, 3));
        int defence = militia.defence;
        use(0, 1, 3);
        assertEquals(defence + 3, militia.defence);
        use(0, 1, 3);
        // Defence stays at +3 rather than +6 after the second cast.
        assertEquals(defence + 3, militia.defence);
    }
}
