/*
 * Tests of hero levelling, ability picks, saving and continuing, the Army detail screen and
 * equipment, each run on a fresh game that the @Before method starts through Emulator.newGame.
 * Tests either set GameWorld fields directly or press keys and step ticks, then assert on
 * GameUtil.uiState, dialog ids and world values. The shared saveAndContinue path saves from the
 * menu, quits to the title and continues, so anything asserted after it must have come back from
 * the record store.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class HeroTest {

    @Before
    public void newGame() throws Exception {
        Emulator.newGame();
    }

    /**
     * Adds the four stats read at indices 4 to 7, so a level-up that raises any one of them makes
     * the sum grow.
     */
    private static int statSum() {
        return GameWorld.getStat(4) + GameWorld.getStat(5) + GameWorld.getStat(6) + GameWorld.getStat(7);
    }

    @Test
    public void experiencePastARewardLevelLeadsToTheAbilityChoice() {
        assertEquals(1, GameWorld.getHeroLevel());
        // With experience at the mark for level 3, the next ticks raise the hero from level 1, and
        // the dialog state 9 shows while the steps are announced.
        GameWorld.experience = GameWorld.getExpForLevel(3);
        Emulator.ticks(2);
        // Fire dismisses each message; the bound of four keeps the test from running on if state 9
        // never ends.
        for (int i = 0; i < 4 && GameUtil.uiState == 9; i++) {
            Emulator.press(-5);
        }
        // State 8 is the ability choice, reached with the hero at level 3; taking the pick
        // completes the step to level 4.
        assertEquals(8, GameUtil.uiState);
        assertEquals(3, GameWorld.getHeroLevel());
        int stats = statSum();
        // Down moves to the second offered ability and fire confirms it; -4 afterwards is the map
        // state that StartTest also sees after a new game.
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(-4, GameUtil.uiState);
        assertEquals(4, GameWorld.getHeroLevel());
        // Level 4 offers abilities 0 and 6; the second was chosen.
        assertTrue(GameWorld.isFlagSet(6));
        assertFalse(GameWorld.isFlagSet(0));
        // The level gained with the pick also adds to at least one of the four summed stats.
        assertTrue(statSum() > stats);
    }

    @Test
    public void everyAbilityPickAfterTheFirstAbilityAddsTwoMoves() {
        // Picks 0 and 6 come first, so the pick of 7 is one after the first ability.
        GameWorld.applyLevelUp(0);
        GameWorld.applyLevelUp(6);
        int moves = GameWorld.getQuestMoves(0);
        GameWorld.applyLevelUp(7);
        // 0, 6, 7 with two moves from the third pick gives moves + 2.
        assertEquals(moves + 2, GameWorld.getQuestMoves(0));
    }

    @Test
    public void heroKeepsHisKindAndMovesThroughEveryPickFromAbilityZeroAndContinue() {
        int moves = GameWorld.getQuestMoves(0);
        // Experience for level 19 makes the game offer every pick from level 4 up to 19 in turn.
        GameWorld.experience = GameWorld.getExpForLevel(19);
        // Fire takes the first choice at each pick: ability 0 at level 4, then one at 7, 10 ... 19.
        for (int i = 0; i < 200 && (GameWorld.getHeroLevel() < 20 || GameUtil.uiState != -4); i++) {
            // On the map the test only ticks so the pending level-up is noticed; in any other
            // state fire takes the first entry. The 200 bound stops the loop if level 20 is never
            // reached.
            if (GameUtil.uiState == -4) {
                Emulator.ticks(1);
            } else {
                Emulator.press(-5);
            }
        }
        assertEquals(20, GameWorld.getHeroLevel());
        assertTrue(GameWorld.isFlagSet(0));
        saveAndContinue();
        assertEquals(0, GameWorld.getQuestKind(0));
        // Picks come at levels 4, 7, 10, 13, 16 and 19: six picks, five after the first, each
        // adding 2, so moves + 10.
        assertEquals(moves + 10, GameWorld.getQuestMoves(0));
        // Every mover loaded for quest 0 after the reload must carry the same raised maximum.
        for (int i = 0; i < GameWorld.units.length; i++) {
            if (GameWorld.units[i].questId == 0) {
                assertEquals(moves + 10, GameWorld.units[i].maxMoves);
            }
        }
    }

    private static void saveAndContinue() {
        // The soft key opens the menu and fire takes its first entry, which saves, as dialog 617
        // confirms; the next fire closes that dialog.
        Emulator.press(-6);
        Emulator.press(-5);
        assertEquals(617, GameUtil.dialogId);
        Emulator.press(-5);
        // Quit to title, then Continue, the first entry when a save exists.
        Emulator.press(-6);
        // Four down presses in the reopened menu reach the entry that quits to the title,
        // confirmed by state -3.
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertEquals(-3, GameUtil.uiState);
        // Fire on the title's first entry loads the save and returns to the map, state -4.
        Emulator.press(-5);
        assertEquals(-4, GameUtil.uiState);
    }

    @Test
    public void savedGameComesBackThroughContinue() {
        // Each value is set directly, so it can only return after saveAndContinue if it went
        // through the save.
        GameWorld.gold = 12345;
        BattleEngine.flags[20] = 1;
        GameWorld.addItem(0, 2, 5, 0);
        // Enough equipment that the stats array passes 127 entries.
        for (int i = 3; i < 28; i++) {
            // Three codes for each record id 3 to 27 add 75 pieces of equipment.
            GameWorld.addItem(1, 0xFF00 | i, 1, 0);
            GameWorld.addItem(1, i, 1, 0);
            GameWorld.addItem(1, 0x100 | i, 1, 0);
        }
        // Counts of item stacks and equipment before saving, compared after the reload.
        int stacks = GameWorld.getStat(0);
        int equipment = GameWorld.getStat(1);
        saveAndContinue();
        assertEquals(12345, GameWorld.gold);
        assertEquals(1, BattleEngine.flags[20]);
        assertEquals(stacks, GameWorld.getStat(0));
        assertEquals(equipment, GameWorld.getStat(1));
        // Group 5 is where the hero starts, so the saved group comes back unchanged.
        assertEquals(5, GameWorld.group);
    }

    @Test
    public void withoutASaveTheTitleStartsANewGame() {
        // A new empty record store means no save exists, so the title's first entry starts a new
        // game.
        Emulator.clearRecords();
        GameWorld.gold = 777;
        // Gold is set to 777 first so that 40000 after fire proves a new game reset it.
        GameUtil.changeState(-3);
        Emulator.press(-5);
        assertEquals(-4, GameUtil.uiState);
        assertEquals(40000, GameWorld.gold);
    }

    @Test
    public void armyDetailNamesEachStatRowAndScrollsPastTheAbilities() {
        // Knights (kind 8) in the last slot: their ability lines run past the screen.
        GameWorld.removeItem(0, 0);
        GameWorld.addItem(0, 8, 3, 0);
        // Menu, down and fire open the Army screen; -1 moves the selection up to the knights in
        // the last slot, and fire opens their detail, state 12.
        Emulator.press(-6);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals(12, GameUtil.uiState);
        short[] codes = GameUtil.textCodes;
        short[] lines = GameUtil.textLines;
        // Text line k is the name of stat row 3 + k; the ability heading follows the 18 rows.
        short[] rows = BattleEngine.buildUnitStats(8, 3, new int[4], 3);
        for (int k = 0; k < 18; k++) {
            if (rows[3 + k] >= 0) {
                // Each present row's name must draw with some width, so no row is left without a
                // heading.
                assertTrue("row " + (3 + k), GameUtil.textWidth(codes, lines[k], lines[k + 1] - lines[k]) > 0);
            }
        }
        assertEquals('A', codes[lines[18]]);
        assertEquals(0, GameUtil.scrollPos);
        // The knights' ability lines run past the screen, so down scrolls the detail by one.
        Emulator.press(-2);
        assertEquals(1, GameUtil.scrollPos);
    }

    @Test
    public void equippedItemChangesTheNextBattleUnit() {
        // Record 26 in the shipped equipment table is the Quiver of Hawks; the code is cast to
        // short as the slots hold it.
        int quiver = (short) (0xFF00 | 26);
        GameWorld.addItem(1, quiver, 1, 0);
        // Before equipping, an archer (kind 1) built as a battle Actor has only its kind's base
        // reach.
        assertEquals(BattleEngine.getReach(1), new Actor(1, 5, 0, 0, 0, new int[6], true, 0).reach);
        // Menu, two downs and two fires reach the item's detail, state 12; the next fire equips
        // it.
        Emulator.press(-6);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(12, GameUtil.uiState);
        Emulator.press(-5);
        assertEquals(quiver, GameWorld.equipSlots[0]);
        // The equipped quiver adds one to the archer's reach in the next battle unit built.
        assertEquals(BattleEngine.getReach(1) + 1, new Actor(1, 5, 0, 0, 0, new int[6], true, 0).reach);
    }
}
