/*
 * Tests of the script runner, each on a new game. talkTo points BattleEngine at a quest's mover
 * and a script id, then the test steps ticks and presses fire, checking dialog ids, UI states and
 * what each script changed. The script and text ids match those MakeData.buildScripts writes.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {

    @Before
    public void newGame() throws Exception {
        Emulator.newGame();
    }

    /** Starts script as if the mover of quest had met the hero. */
    static void talkTo(int quest, int script) {
        // If several movers carry the quest, the last one in the array is used.
        for (int i = 0; i < GameWorld.units.length; i++) {
            if (GameWorld.units[i].questId == quest) {
                BattleEngine.scriptMover = GameWorld.units[i];
            }
        }
        // Setting nextScript and stepping four ticks lets the runner start the script and show its
        // first screen.
        BattleEngine.nextScript = script;
        Emulator.ticks(4);
    }

    @Test
    public void listRunsItsEntriesInOrder() {
        // Script 251 is a list: message 701, 500 gold, message 702.
        talkTo(2, 251);
        assertEquals(9, GameUtil.uiState);
        assertEquals(701, GameUtil.dialogId);
        // Gold stays 40000 until the first message is dismissed.
        assertEquals(40000, GameWorld.gold);
        Emulator.press(-5);
        // 40000 + 500 after the gold entry runs.
        assertEquals(40500, GameWorld.gold);
        assertEquals(702, GameUtil.dialogId);
        Emulator.press(-5);
        assertEquals(-4, GameUtil.uiState);
        // No script stays queued once the list ends.
        assertEquals(0, BattleEngine.scriptCount);
    }

    @Test
    public void runOnceScriptSetsItsFlagOnceAndTheMoverTalksOnlyOnce() {
        // Script 82 sets flag 20, then changes the mover's script, then shows 704.
        talkTo(8, 82);
        assertEquals(1, BattleEngine.flags[20]);
        assertEquals(704, GameUtil.dialogId);
        Emulator.press(-5);
        // Setting the flag to 2 shows whether the second talk sets it again; it stays 2.
        BattleEngine.flags[20] = 2;
        // The mover's script is now the one that shows 703.
        talkTo(8, BattleEngine.scriptMover.script);
        assertEquals(2, BattleEngine.flags[20]);
        assertEquals(703, GameUtil.dialogId);
    }

    @Test
    public void questMoveTakesTheHeroToAnotherGroup() {
        // Script 122 moves quests 12 and 13 to group 6 and the hero to (3, 5) there.
        talkTo(9, 122);
        // More ticks let the new group load.
        Emulator.ticks(3);
        assertEquals(6, GameWorld.group);
        Mover hero = GameWorld.units[GameWorld.activeIndex];
        assertTrue(hero.active);
        // Quest 12's place in group 6 is (9, 8), which findEntity below looks for.
        assertEquals(3, hero.tileX);
        assertEquals(5, hero.tileY);
        // The quests it revealed stand on the new map.
        assertTrue(GameWorld.findEntity(GameWorld.units, 9, 8) != -1);
    }

    @Test
    public void messageSequenceStepsThroughItsPagesAndReturnsToTheMap() {
        // Script 46 shows two pages of a message sequence, state 11.
        talkTo(5, 46);
        assertEquals(11, GameUtil.uiState);
        Emulator.press(-5);
        assertEquals(11, GameUtil.uiState);
        Emulator.press(-5);
        assertEquals(-4, GameUtil.uiState);
    }

    @Test
    public void rewardScreenGivesItsRewardOnFire() {
        int before = GameWorld.getStat(1);
        // Script 50 opens the reward screen, state 14.
        talkTo(6, 50);
        assertEquals(14, GameUtil.uiState);
        Emulator.press(-5);
        assertEquals(-4, GameUtil.uiState);
        // Fire adds one piece of equipment.
        assertEquals(before + 1, GameWorld.getStat(1));
    }

    @Test
    public void endingMessageReturnsToTheTitle() {
        // Quest 11 is hidden until quest 10 reveals it; its script does not depend on the mover.
        talkTo(10, 173);
        // Script 173 takes the quest item, shows 707, then runs a fixed action.
        assertEquals(707, GameUtil.dialogId);
        Emulator.press(-5);
        // The fixed action shows ending text 379, and fire returns to the title with the world
        // inactive.
        assertEquals(9, GameUtil.uiState);
        assertEquals(379, GameUtil.dialogId);
        Emulator.press(-5);
        assertEquals(-3, GameUtil.uiState);
        assertFalse(GameWorld.active);
    }
}
