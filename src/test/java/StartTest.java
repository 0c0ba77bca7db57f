/*
 * Smoke tests: the MIDlet starts on the title, a new game reaches the map in group 5 with the hero
 * active and 40000 gold, and the data files MakeData writes load into the engine tables with the
 * sizes and links it puts in them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startAppShowsTheTitleMenu() throws Exception {
        Emulator.startGame();
        // -3 is the title state.
        assertEquals(-3, Emulator.firstState);
        assertNotNull(GameUtil.canvas);
        // The title menu is drawn without failing.
        GameUtil.changeState(-3);
        GameUtil.render(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void newGameReachesTheMapWithTheHeroActive() throws Exception {
        Emulator.newGame();
        assertEquals(-4, GameUtil.uiState);
        assertEquals(5, GameWorld.group);
        assertTrue(GameWorld.units[GameWorld.activeIndex].active);
        assertEquals(40000, GameWorld.gold);
        assertTrue(GameWorld.active);
    }

    @Test
    public void shippedDataFillsEveryTable() throws Exception {
        Emulator.startGame();
        // Loads the tables again, apart from the game flow.
        GameWorld.loadDefData();
        GameWorld.loadQuests(0);
        GameWorld.loadMinimap();
        // MakeData writes 21 unit kinds, and a terrain group for each.
        assertEquals(21, BattleEngine.getUnitCount());
        assertEquals(BattleEngine.getUnitCount(), BattleEngine.kindTerrain.length);
        // 26 items are written; 28 equipment records, three of them prefixes.
        assertTrue(GameWorld.getItemCount() > 24);
        assertTrue(GameWorld.getEquipCount() + GameWorld.prefixCount > 26);
        assertTrue(GameWorld.questCount() > 1);
        // Kinds 7, 16 and 18 cast on their own; kind 20 is summoned.
        assertTrue(hasAbility(7, 2) && hasAbility(16, 2) && hasAbility(18, 2));
        // Kind 20, Spirit Wolf, has hit points though no quest places it.
        assertTrue(BattleEngine.getHitPoints(20) > 0);
        // Groups 5 and 6 are joined, and the hero starts in 5.
        assertEquals(2, GameWorld.minimapData[5] & 2);
        assertEquals(1, GameWorld.minimapData[6] & 1);
        assertEquals(5, GameWorld.getQuestGroup(0));
        // The level table has a row for the next level, and the texts are read.
        assertFalse(GameWorld.applyLevelUp(-1));
        assertTrue(GameUtil.startText(516).length > 0);
    }

    /**
     * A kind with no ability list (null) has no abilities.
     */
    private static boolean hasAbility(int kind, int ability) {
        byte[] abilities = BattleEngine.getAbilities(kind);
        for (int i = 0; abilities != null && i < abilities.length; i++) {
            if (abilities[i] == ability) {
                return true;
            }
        }
        return false;
    }
}
