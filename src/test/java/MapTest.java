/*
 * Tests of route finding on tiny hand-made maps and of walking the hero off the edges of the start
 * map. smallMap writes GameUtil's level header and tile layer directly and empties the movers, so
 * findRoute sees only the given tiles. walk starts a new game first, so the real maps of groups 5
 * and 6 are loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {

    private static void smallMap(String... rows) {
        // Width and height come from the strings; the other header fields stay zero.
        GameUtil.levelInfo = new int[] {rows[0].length(), rows.length, 0, 0, 0};
        // One byte per tile, row after row.
        GameUtil.mapLayer = new byte[rows.length * rows[0].length()];
        for (int i = 0; i < GameUtil.mapLayer.length; i++) {
            // Each digit becomes its tile type; 5 is a type the route must avoid, as the
            // type-below-4 check shows.
            GameUtil.mapLayer[i] = (byte) (rows[i / rows[0].length()].charAt(i % rows[0].length()) - '0');
        }
        // No movers, so none can stand in a route's way.
        GameWorld.units = new Mover[0];
    }

    @Test
    public void routeGoesAroundAWall() {
        smallMap("00500",
                 "00500",
                 "00500",
                 "00000");
        // The route holds x, y byte pairs, one pair per step, from (0, 0) to (4, 0).
        byte[] route = GameUtil.findRoute(0, 0, 4, 0, 0, 0);
        // Ten steps: down three rows to row 3, right four columns, up three rows around the wall
        // in column 2.
        assertEquals(2 * 10, route.length);
        int x = 0;
        int y = 0;
        for (int i = 0; i < route.length; i += 2) {
            // Each step moves exactly one tile across or down.
            assertEquals(1, Math.abs(route[i] - x) + Math.abs(route[i + 1] - y));
            x = route[i];
            y = route[i + 1];
            assertTrue(GameUtil.getTileType(GameUtil.getTile(GameUtil.mapLayer, x, y)) < 4);
        }
        assertEquals(4, x);
        assertEquals(0, y);
    }

    @Test
    public void noRouteOutOfAWalledInCell() {
        smallMap("050",
                 "505",
                 "050");
        // The centre of a 3x3 map has a wall on all four sides, so the route is empty.
        assertEquals(0, GameUtil.findRoute(1, 1, 2, 2, 0, 0).length);
    }

    /** Puts the hero on x, y and walks him to the cursor at cx, cy, stepping until he stops. */
    private static Mover walk(int x, int y, int cx, int cy) throws Exception {
        // A new game per walk, so each starts from the group 5 map.
        Emulator.newGame();
        Mover hero = GameWorld.units[GameWorld.activeIndex];
        hero.tileX = x;
        hero.tileY = y;
        // Pixel positions are 16 per tile, matching the 16x16 tile frames.
        hero.pixelX = x * 16;
        hero.pixelY = y * 16;
        GameUtil.cursorCol = cx;
        GameUtil.cursorRow = cy;
        // Called twice; after the second call the hero is moving toward the cursor.
        GameWorld.moveActiveUnit();
        GameWorld.moveActiveUnit();
        assertTrue(hero.moving);
        // Up to 40 ticks while he moves or a group change waits.
        for (int i = 0; i < 40 && (hero.moving || GameWorld.pendingGroup != -1); i++) {
            Emulator.ticks(1);
        }
        // Read again from the array, since loading another group replaces the units.
        return GameWorld.units[GameWorld.activeIndex];
    }

    @Test
    public void walkingOffAnOpenEdgeLoadsTheNextGroup() throws Exception {
        // Row 9 of the right edge is open, so walking right from column 21 leaves group 5 and the
        // hero lands at column 1 of group 6.
        Mover hero = walk(21, 9, 23, 9);
        assertEquals(6, GameWorld.group);
        assertEquals(6, GameWorld.getQuestGroup(0));
        assertTrue(hero.active);
        assertEquals(1, hero.tileX);
        assertEquals(9, hero.tileY);
    }

    @Test
    public void walkingOffABlockedEdgeReturnsTheHero() throws Exception {
        // Columns 8 to 10 of the top edge are open but lead nowhere, so the hero stays in group 5.
        Mover hero = walk(9, 2, 9, 0);
        assertEquals(5, GameWorld.group);
        // He ends on the tile held in levelInfo[3] and levelInfo[4].
        assertEquals(GameUtil.levelInfo[3], hero.tileX);
        assertEquals(GameUtil.levelInfo[4], hero.tileY);
    }
}
