/*
 * Keeps the static state of a tile-map game: packed tables for quests (six shorts each),
 * variable-length equipment records reached through equipOffsets, items (six shorts) and unit
 * stats (three shorts), plus heroStats, which holds the hero's stats followed by inventory groups.
 * loadDefData fills the tables, and loadQuests starts a new game; loadGame instead restores from
 * the "GRS" record that saveGame writes in the same field order. loadUnits reads questData, so one
 * of those loaders must run first. Each frame, updateWorld picks the next unit, moves the cursor
 * and camera, and hands out queued items and level-ups, while render draws sprites in pixelY
 * order, the path preview and the cursor. Every field is static and shared with GameUtil and
 * BattleEngine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Not meant to be instantiated: every member is static, and callers reach the state directly
 * through the class.
 */
public final class GameWorld {
    /**
     * Per quest: x, y, group, a short packing kind above bit 4 with moves in the low nibble,
     * frame, and script. A negative group is written only through the -125 case of updateQuest.
     */
    private static short[] questData;
    /**
     * Start offset of each equipment record in equipBytes. Records differ in length because of
     * their optional delta bytes, so a fixed stride cannot index them.
     */
    private static int[] equipOffsets;
    /**
     * Record bytes: 0-1 name, 2-3 icon/tier word, 4 slot (high nibble) and rank (low nibble), 5
     * price, 6 ability, 7 delta mask, then one byte per set mask bit, then two prefix-mask bytes.
     */
    private static byte[] equipBytes;
    public static byte prefixCount;
    private static short[] itemData;
    private static short[] statData;
    /**
     * Group of quest 0, set by loadUnits. render passes -1 instead of 21 to drawHud when it is 16
     * or more.
     */
    public static byte group = -1;
    /**
     * Index into units of the unit that has the turn. Removals, sorting and turn changes keep it
     * in step with the array.
     */
    public static int activeIndex = -1;
    public static Mover[] units = null;
    public static Sprite[] entities = null;
    /**
     * Tile rectangle waiting to be invalidated, with an empty array meaning none. setHighlight
     * fills it, and the next render consumes it and clears it.
     */
    private static int[] highlightRect = new int[0];
    /**
     * Target tile used once by selectUnit for an active unit, which routes there and moves the
     * cursor to it. Both values then go back to -1.
     */
    public static int pendingCol = -1;
    public static int pendingRow = -1;
    /**
     * Quest id of the unit whose turn just ended, with -1 meaning no turn change is waiting.
     * pickNextUnit searches from it and then clears it.
     */
    public static int turnEndedId = -1;
    public static boolean active = false;
    public static int difficulty = 1;
    public static int stepSize = 1;
    public static int pendingGroup = -1;
    /**
     * Entries are spliced in and out, so its length changes and any offset into the inventory part
     * must be recomputed with getGroupOffset after each change.
     */
    private static short[] heroStats = null;
    /**
     * Each slot packs a base equipment id in the low byte and a prefix id in the high byte. A
     * value of -1 means the slot is empty.
     */
    public static short[] equipSlots = null;
    public static int gold = 0;
    public static int experience = 0;
    private static int unlockedFlags = 0;
    /**
     * Per-cell link bits used by expandSelection. Values 1, 2, 4 and 8 link a cell to the
     * neighbour at -1, +1, -gridWidth and +gridWidth.
     */
    public static byte[] minimapData;
    public static short[] inventory;
    /**
     * Reward granted by updateWorld once no script or dialog is active, with -1 meaning none. When
     * bits 14-15 equal 1, the low byte is an item id; any other value is a packed equipment id.
     */
    public static short queuedItem = -1;

    public static int questCount() {
        return questData.length / 6;
    }

    /**
     * Updates only the fields that are given. x and y are kept when not positive, and group and
     * script are kept when -1. An index outside the table does nothing.
     */
    public static void updateQuest(int questIndex, int x, int y, int group, int script) {
        if (questIndex < 0 || questIndex >= questData.length / 6) {
            return;
        }
        if (x > 0) {
            questData[questIndex * 6] = (short) x;
        }
        if (y > 0) {
            questData[questIndex * 6 + 1] = (short) y;
        }
        if (group != -1) {
            // -125 negates the stored group instead of storing -125 itself. Example: group 4
            // becomes -4, and a group of 0 becomes -100.
            if (group == -125) {
                short current;
                if (questData[questIndex * 6 + 2] != 0) {
                    current = questData[questIndex * 6 + 2];
                } else {
                    current = 100;
                }
                questData[questIndex * 6 + 2] = (short) (-current);
            } else {
                questData[questIndex * 6 + 2] = (short) group;
            }
        }
        if (script != -1) {
            questData[questIndex * 6 + 5] = (short) script;
        }
    }

    public static final int getQuestX(int questIndex) {
        return questData[questIndex * 6];
    }

    public static final int getQuestY(int questIndex) {
        return questData[questIndex * 6 + 1];
    }

    public static final int getQuestGroup(int questIndex) {
        return questData[questIndex * 6 + 2];
    }

    public static final int getQuestScript(int questIndex) {
        return questData[questIndex * 6 + 5];
    }

    /**
     * Example: a fourth short of 0x23 gives 3 moves here and kind 2 from getQuestKind.
     */
    public static final int getQuestMoves(int questIndex) {
        return questData[questIndex * 6 + 3] & 0xF;
    }

    public static final int getQuestKind(int questIndex) {
        return questData[questIndex * 6 + 3] >> 4;
    }

    public static final int getQuestFrame(int questIndex) {
        return questData[questIndex * 6 + 4];
    }

    /**
     * Each equipment record is 8 fixed bytes. Byte 7 is a bitmask, and each set bit i is followed by
     * one signed delta for stat i, in bit order. Example: mask 0b101 puts the next two bytes into
     * deltas[0] and deltas[2].
     */
    private static short[] decodeDeltas(int value) {
        // Masking maps any id into 0..255, so -1 becomes 255, which matches how the other
        // equipment accessors index records.
        value &= 255;
        // An all-zero array is returned for an id past the table, so callers can add it to others
        // without checking.
        short[] deltas = new short[8];
        if (value < 0 || value >= equipOffsets.length) {
            return deltas;
        }
        byte mask = equipBytes[equipOffsets[value] + 7];
        // count is incremented before each read, so the first delta comes from byte 8, right after
        // the mask, and later ones follow in mask-bit order.
        int count = 0;
        for (int i = 0; i < 8; i++) {
            if ((mask >> i & 1) == 1) {
                count++;
                deltas[i] = equipBytes[equipOffsets[value] + 7 + count];
            }
        }
        return deltas;
    }

    public static final int getEquipWord(int equipIndex) {
        equipIndex &= 255;
        // Bytes 2-3 form a signed big-endian word. The low 13 bits give the icon and the top 3
        // bits give the tier.
        return equipBytes[equipOffsets[equipIndex] + 2] << 8 | equipBytes[equipOffsets[equipIndex] + 3] & 255;
    }

    public static final int getEquipIcon(int equipIndex) {
        return getEquipWord(equipIndex & 255) & 8191;
    }

    /**
     * Byte 2 is sign-extended, so the tier comes out in -4..3. Example: byte 2 of 0x20 gives tier
     * 1.
     */
    public static final int getEquipTier(int equipIndex) {
        return getEquipWord(equipIndex & 255) >> 13;
    }

    public static final int getEquipName(int equipIndex) {
        if (equipIndex == -1) {
            return -1;
        }
        equipIndex &= 255;
        // An id of -1 is the "none" sentinel. Other ids are masked to 0..255 before indexing.
        return equipBytes[equipOffsets[equipIndex]] << 8 | equipBytes[equipOffsets[equipIndex] + 1] & 255;
    }

    /**
     * Example: encoded 0x0305 joins the names of record 3 and record 5. Encoded 5 looks up record
     * 0 for the prefix, because 5 >> 8 is 0.
     */
    public static final short[] buildEquipName(int encoded) {
        // The high byte (prefix) and low byte of encoded each name an equipment record, and their
        // names are joined. The same packing is used in equipSlots.
        return GameUtil.appendCode(GameUtil.startText(getEquipName(encoded >> 8)), getEquipName(encoded & 255), (byte) -1);
    }

    /**
     * Returns a new array holding the per-stat sums of two records. sumEquipStat passes a slot's
     * base id and its prefix id.
     */
    public static final short[] addEquipDeltas(int leftIndex, int rightIndex) {
        short[] left = decodeDeltas(leftIndex & 255);
        short[] right = decodeDeltas(rightIndex & 255);
        for (int i = 0; i < left.length; i++) {
            left[i] = (short) (left[i] + right[i]);
        }
        return left;
    }

    /**
     * Slot kind is the high nibble of byte 4. Example: 0x37 gives slot 3 and, through
     * getEquipRank, rank 7.
     */
    public static final int getEquipSlot(int equipIndex) {
        if (equipIndex == -1) {
            return -1;
        }
        return (equipBytes[equipOffsets[equipIndex & 255] + 4] & 240) >> 4;
    }

    /**
     * Reads the 16-bit mask stored in the last two bytes of the record. For all but the last
     * record, those bytes sit just before the next record's offset; for the last, they end
     * equipBytes. Bits are tried from 0 upward, and each set bit is taken with a one-in-three
     * chance. The result is bit index + 1, or 0 when no roll hits.
     */
    public static final int rollPrefix(int equipIndex) {
        if (equipIndex == -1) {
            return 0;
        }
        int word;
        if ((equipIndex &= 255) + 1 < equipOffsets.length) {
            word = equipBytes[equipOffsets[equipIndex + 1] - 2] << 8 | equipBytes[equipOffsets[equipIndex + 1] - 1];
        } else {
            word = equipBytes[equipBytes.length - 2] << 8 | equipBytes[equipBytes.length - 1];
        }
        for (int i = 0; i < 16; i++) {
            if (GameUtil.randomInt(3) == 0 && (word >> i & 1) == 1) {
                return i + 1;
            }
        }
        return 0;
    }

    public static final int getEquipRank(int equipIndex) {
        if (equipIndex == -1) {
            return 0;
        }
        return equipBytes[equipOffsets[equipIndex & 255] + 4] & 15;
    }

    /**
     * The price byte is read unsigned, so prices run from 0 to 255.
     */
    public static final int getEquipPrice(int equipIndex) {
        if (equipIndex == -1) {
            return 0;
        }
        return equipBytes[equipOffsets[equipIndex & 255] + 5] & 255;
    }

    /**
     * The first prefixCount records are prefixes and are not counted.
     */
    public static final int getEquipCount() {
        return equipOffsets.length - prefixCount;
    }

    public static final int getEquipAbility(int equipIndex) {
        if (equipIndex == -1) {
            return -1;
        }
        return equipBytes[equipOffsets[equipIndex & 255] + 6];
    }

    public static final int getItemCount() {
        return itemData.length / 6;
    }

    /**
     * Item record: short 0 name; short 1 icon in its low 13 bits; short 2 cost (high byte), rarity
     * and duration nibbles; short 3 target, favor, attack and defence nibbles; short 4 speed (high
     * byte) and damage (low byte); short 5 poison.
     */
    public static final short getItemName(int itemIndex) {
        return itemData[itemIndex * 6];
    }

    public static final short getItemIcon(int itemIndex) {
        return (short) (itemData[itemIndex * 6 + 1] & 8191);
    }

    public static final int getItemCost(int itemIndex) {
        // Example: short 2 of 0x0A21 gives cost 10, rarity 2 and duration 1.
        return itemData[itemIndex * 6 + 2] >> 8;
    }

    public static final int getItemRarity(int itemIndex) {
        return itemData[itemIndex * 6 + 2] >> 4 & 15;
    }

    public static final int getItemDuration(int itemIndex) {
        int duration = itemData[itemIndex * 6 + 2] & 15;
        // Only durations 0-3 are valid, and anything larger maps to -1. getItemFavor treats its
        // nibble the same way.
        if (duration > 3) {
            duration = -1;
        }
        return duration;
    }

    public static final int getItemTarget(int itemIndex) {
        return itemData[itemIndex * 6 + 3] >> 12 & 15;
    }

    public static final int getItemFavor(int itemIndex) {
        int favor = itemData[itemIndex * 6 + 3] >> 8 & 15;
        if (favor > 3) {
            favor = -1;
        }
        return favor;
    }

    public static final int getItemAttack(int itemIndex) {
        return itemData[itemIndex * 6 + 3] >> 4 & 15;
    }

    public static final int getItemDefence(int itemIndex) {
        return itemData[itemIndex * 6 + 3] & 15;
    }

    public static final int getItemSpeed(int itemIndex) {
        return itemData[itemIndex * 6 + 4] >> 8;
    }

    public static final int getItemDamage(int itemIndex) {
        // The stored byte is scaled by 10. Example: 25 gives a damage of 250.
        return (itemData[itemIndex * 6 + 4] & 255) * 10;
    }

    public static final int getItemPoison(int itemIndex) {
        return itemData[itemIndex * 6 + 5];
    }

    /**
     * Levels 0-8 give tier 0, then each group of three levels adds one tier: 9-11 give 1, 12-14
     * give 2, and 15-17 give 3.
     */
    public static final int getLevelTier(int level) {
        return level < 9 ? 0 : ((level - 9) / 3) + 1;
    }

    /**
     * Three shorts per entry: id, value and max.
     */
    public static final short getStatId(int unitIndex) {
        return statData[unitIndex * 3];
    }

    public static final int getStatValue(int unitIndex) {
        return statData[unitIndex * 3 + 1];
    }

    public static final int getStatMax(int unitIndex) {
        return statData[unitIndex * 3 + 2];
    }

    /**
     * The first press plans a route to the cursor. The path holds x, y byte pairs, so when the
     * cursor already sits on its last pair, the next press starts the move and marks the tiles
     * around the unit for redraw. Inactive or already moving units are ignored.
     */
    public static final void moveActiveUnit() {
        if (!units[activeIndex].active || units[activeIndex].moving) {
            return;
        }
        if (GameUtil.path != null && GameUtil.cursorCol == GameUtil.path[GameUtil.path.length - 2] && GameUtil.cursorRow == GameUtil.path[GameUtil.path.length - 1]) {
            units[activeIndex].moving = true;
            setHighlight(units[activeIndex].tileX, units[activeIndex].tileY);
        } else {
            GameUtil.path = GameUtil.findRoute(units[activeIndex].tileX, units[activeIndex].tileY, GameUtil.cursorCol, GameUtil.cursorRow, 0, 0);
        }
    }

    public static final void updateWorld() {
        // Turn changes are resolved before units update, so the unit chosen this frame is the one
        // that moves and is drawn as active.
        pickNextUnit();
        for (int i = 0; i < units.length; i++) {
            // Only units within one tile beyond the visible view are updated each frame.
            if (units[i].pixelX - GameUtil.cameraX > -GameUtil.tileWidth && units[i].pixelX - GameUtil.cameraX < (GameUtil.viewCols + 1) * GameUtil.tileWidth && units[i].pixelY - GameUtil.cameraY > -GameUtil.tileHeight && units[i].pixelY - GameUtil.cameraY < (GameUtil.viewRows + 1) * GameUtil.tileHeight) {
                units[i].update();
            }
        }
        if (units[activeIndex].moving) {
            GameUtil.centerOn(units[activeIndex].pixelX, units[activeIndex].pixelY);
        } else if (!units[activeIndex].moving && !GameUtil.inputLocked && (GameUtil.pendingDir != 0 && System.currentTimeMillis() - GameUtil.messageTime >= 250L)) {
            if (GameUtil.holdArmed) {
                GameUtil.messageTime = System.currentTimeMillis();
                GameUtil.holdArmed = false;
            }
            if (GameUtil.pendingDir == Canvas.UP && GameUtil.cursorRow > 0) {
                GameUtil.cursorRow--;
            } else if (GameUtil.pendingDir == Canvas.DOWN && GameUtil.cursorRow < GameUtil.mapHeight() - 1) {
                GameUtil.cursorRow++;
            } else if (GameUtil.pendingDir == Canvas.LEFT && GameUtil.cursorCol > 0) {
                GameUtil.cursorCol--;
            } else if (GameUtil.pendingDir == Canvas.RIGHT && GameUtil.cursorCol < GameUtil.mapWidth() - 1) {
                GameUtil.cursorCol++;
            }
            // The camera scrolls by one tile, in a single direction per frame, when the cursor is
            // left of or above the view or has passed its second-to-last column or row. Example:
            // with viewCols 8, scrolling starts when the cursor reaches view column 7.
            if (GameUtil.cursorCol - (GameUtil.cameraX / GameUtil.tileWidth) < 0) {
                GameUtil.scrollBy(-GameUtil.tileWidth, 0);
            } else if (GameUtil.cursorRow - (GameUtil.cameraY / GameUtil.tileHeight) < 0) {
                GameUtil.scrollBy(0, -GameUtil.tileHeight);
            } else if (GameUtil.cursorCol - (GameUtil.cameraX / GameUtil.tileWidth) > GameUtil.viewCols - 2) {
                GameUtil.scrollBy(GameUtil.tileWidth, 0);
            } else if (GameUtil.cursorRow - (GameUtil.cameraY / GameUtil.tileHeight) > GameUtil.viewRows - 2) {
                GameUtil.scrollBy(0, GameUtil.tileHeight);
            }
        }
        // Shift binds after addition, so this is 2 << (stepSize + 1); stepSize 1 gives 8.
        GameUtil.animate(2 << stepSize + 1);
        GameUtil.refreshMap(true);
        // Rewards and level-ups are handled only when no script runs, no dialog is shown and no
        // next script is queued.
        if (BattleEngine.scriptCount == 0 && GameUtil.dialogId == -1 && BattleEngine.nextScript == -1) {
            if (queuedItem != -1) {
                int item = 0;
                // Bits 14-15 set to 1 mark the queued entry as an item rather than equipment.
                if ((queuedItem >> 14 & 3) == 1) {
                    item = 1;
                    // Items go to group 2 by the low byte only, while equipment goes to group 1
                    // with its full packed value, prefix included.
                    addItem(2, queuedItem & 255, 1, 0);
                } else {
                    addItem(1, queuedItem, 1, 0);
                }
                short[] name = item != 0 ? GameUtil.startText(getItemName(queuedItem & 255)) : buildEquipName(queuedItem);
                // The icon code is negated, cast to a byte and set between two -2 codes. For items
                // it is 63 + rarity - 1 (rarity 1 gives 63) unless getLevelTier returns 6, which
                // uses the item icon; equipment uses its own icon.
                short[] message = GameUtil.appendCodes(name, new short[]{-2, (byte) -(item != 0 ? getLevelTier(queuedItem & 255) != 6 ? 63 + getItemRarity(queuedItem & 255) - 1 : (int) getItemIcon(queuedItem & 255) : getEquipIcon(queuedItem & 255)), -2}, (byte) -1);
                GameUtil.showMessage(message, 79, false, -4);
                queuedItem = -1;
            }
            // A level-up triggers once experience reaches the threshold for the current level, up
            // to level 20. When no reward pair is offered, the level is applied at once and the
            // message continues with state -4 instead of 8.
            if (experience >= getExpForLevel(heroStats[10]) && heroStats[10] < 20) {
                int nextState = 8;
                short[] message = buildAbilityText(-1);
                if (heroStats[10] == 19) {
                    message = GameUtil.appendCode(message, 520, (byte) -2);
                }
                if (getLevelUpRewardPair() == null) {
                    applyLevelUp(-1);
                    nextState = -4;
                }
                GameUtil.showMessage(message, 516, false, nextState);
            }
        }
    }

    /**
     * Total experience needed to leave a level. Example values: level 1 needs 500, level 2 needs
     * 1000, level 3 needs 2000, and level 4 needs 500 + 3000 + 750 = 4250.
     */
    public static int getExpForLevel(int level) {
        return 500 + (250 * (level - 1) * level) + (125 * (level - 3) * (level - 2) * (level - 1));
    }

    /**
     * This picks the unit whose turn order comes next after turnEndedId. If none exists, the last
     * active unit is used. 250 serves as "none found".
     */
    public static void pickNextUnit() {
        if (turnEndedId == -1) {
            return;
        }
        int best = 250;
        int bestOrder = 250;
        int fallback = 250;
        // Units whose turn order comes after the ended unit are candidates, and the lowest order
        // among them wins.
        int endedOrder = GameUtil.turnOrder(turnEndedId);
        for (int i = 0; i < units.length; i++) {
            int order = GameUtil.turnOrder(units[i].questId);
            if (order > endedOrder && order < bestOrder) {
                bestOrder = order;
                best = i;
            }
            // The unit whose turn ended loses its turn flag, so a later sort or removal does not
            // pick it as active.
            if (units[i].questId == turnEndedId) {
                units[i].hasTurn = false;
            }
            if (units[i].active) {
                fallback = i;
            }
        }
        if (best == 250) {
            best = fallback;
        }
        activeIndex = best;
        // Storing the chosen unit's id lets a recursive call continue the search from this unit
        // instead of repeating it.
        turnEndedId = units[best].questId;
        if (!units[activeIndex].active) {
            // Inactive units with no moves are skipped by recursion. So is an inactive unit whose
            // path toward quest 0's position is longer than its moves.
            if (units[activeIndex].maxMoves <= 0) {
                pickNextUnit();
                return;
            }
            GameUtil.path = GameUtil.findRoute(units[activeIndex].tileX, units[activeIndex].tileY, getQuestX(0), getQuestY(0), 0, 0);
            if ((GameUtil.path.length / 2) > units[activeIndex].maxMoves) {
                GameUtil.path = null;
                pickNextUnit();
                return;
            }
        }
        // The chosen unit gets the turn and a full refill of moves, and the camera is centred on
        // the cursor that selectUnit placed.
        selectUnit(activeIndex, true);
        GameUtil.centerOn(GameUtil.cursorCol * GameUtil.tileWidth, GameUtil.cursorRow * GameUtil.tileHeight);
        turnEndedId = -1;
    }

    /**
     * The cursor moves to the unit. For an active unit with a pending target, it instead plans a
     * route to that target and places the cursor there, using the target up. The unit always gets
     * the turn flag.
     */
    public static void selectUnit(int unitIndex, boolean resetHealth) {
        if (units[unitIndex].active && pendingCol != -1 && pendingRow != -1) {
            GameUtil.path = GameUtil.findRoute(units[unitIndex].tileX, units[unitIndex].tileY, pendingCol, pendingRow, 0, 0);
            GameUtil.cursorCol = pendingCol;
            GameUtil.cursorRow = pendingRow;
            pendingCol = -1;
            pendingRow = -1;
        } else {
            GameUtil.cursorCol = units[unitIndex].tileX;
            GameUtil.cursorRow = units[unitIndex].tileY;
        }
        units[unitIndex].hasTurn = true;
        if (resetHealth) {
            // moves holds the moves left this turn, and it is refilled from maxMoves.
            units[unitIndex].moves = units[unitIndex].maxMoves;
        }
    }

    public static final void render(Graphics graphics) {
        // Tiles marked by setHighlight are invalidated once here and the mark is then cleared.
        if (highlightRect.length > 0) {
            GameUtil.invalidate(highlightRect, true);
            highlightRect = new int[0];
        }
        GameUtil.drawBackground(graphics, GameUtil.mapClip);
        int unitX = units[activeIndex].pixelX;
        int unitY = units[activeIndex].pixelY;
        int unitTileX = unitX / GameUtil.tileWidth;
        int unitTileY = unitY / GameUtil.tileHeight;
        int unitIndex = 0;
        int entityIndex = 0;
        // Merges units and entities by pixelY, so sprites lower on the map are drawn later. On a
        // tie the entity is drawn first, because only a strictly greater entity pixelY picks the
        // unit.
        while (entityIndex < entities.length || unitIndex < units.length) {
            int next;
            if (entityIndex < entities.length && unitIndex < units.length) {
                if (entities[entityIndex].pixelY > units[unitIndex].pixelY) {
                    next = 1;
                } else {
                    next = 2;
                }
            } else if (entityIndex >= entities.length) {
                next = 1;
            } else {
                next = 2;
            }
            Sprite sprite = next != 1 ? entities[entityIndex] : units[unitIndex];
            // Still sprites are drawn only near a moving active unit, clipped to a 64x80
            // box around it.
            if (sprite.frame != -1 && (units[activeIndex].moving && sprite.tileX >= unitTileX - 2 && sprite.tileX <= unitTileX + 2 && sprite.tileY >= unitTileY - 1 && sprite.tileY <= unitTileY + 4 || sprite.animated)) {
                int screenX = sprite.pixelX - GameUtil.cameraX + GameUtil.originX;
                int screenY = sprite.pixelY - GameUtil.cameraY + GameUtil.originY;
                // Sprites more than two tiles outside the 240x320 screen are skipped.
                if (screenX > -2 * GameUtil.tileWidth && screenX < 240 + 2 * GameUtil.tileWidth && screenY > -2 * GameUtil.tileHeight && screenY < 320 + 2 * GameUtil.tileHeight) {
                    if (sprite.animated) {
                        sprite.draw(graphics, screenX, screenY, GameUtil.mapClip);
                    } else {
                        int drawX = unitX - GameUtil.cameraX + GameUtil.originX;
                        int drawY = unitY - GameUtil.cameraY + GameUtil.originY;
                        int[] clipBounds = new int[]{drawX - 32, drawY - 64, drawX + 32, drawY + 16};
                        sprite.draw(graphics, screenX, screenY, GameUtil.intersect(clipBounds, GameUtil.mapClip));
                    }
                }
            }
            if (next == 2) {
                entityIndex++;
            } else {
                unitIndex++;
            }
        }
        // The route preview and cursor are drawn only while the active unit stands still.
        if (!units[activeIndex].moving) {
            if (GameUtil.path != null) {
                byte[] pathPoints = GameUtil.path;
                int[] clipBounds = GameUtil.mapClip;
                if (pathPoints != null && pathPoints.length != 0) {
                    for (int pathIndex = 0; pathIndex < pathPoints.length / 2; pathIndex++) {
                        int movesLeft = units[activeIndex].moves;
                        int movesPerTurn = units[activeIndex].maxMoves;
                        // Each path point is converted to the screen position of its tile's
                        // centre.
                        int screenX = pathPoints[pathIndex << 1] * GameUtil.tileWidth + (GameUtil.tileWidth / 2) - GameUtil.cameraX + GameUtil.originX;
                        int screenY = pathPoints[(pathIndex << 1) + 1] * GameUtil.tileHeight + (GameUtil.tileHeight / 2) - GameUtil.cameraY + GameUtil.originY;
                        if (screenX >= 0 && screenY >= 0 && screenX <= 240 && screenY <= 320) {
                            // Points beyond the moves left this turn use the second marker set, at
                            // offset 5.
                            int markerIndex = pathIndex >= movesLeft ? 5 : 0;
                            // The last point draws end marker 4 or 9 plus the turns label.
                            // Example: 7 steps, 3 moves left and 4 per turn give (7 - 3 + 4 - 1) /
                            // 4 + 1 = 2.
                            if ((pathPoints.length / 2) - 1 == pathIndex) {
                                GameUtil.drawFrame(graphics, markerIndex + 4, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, clipBounds, false);
                                // The label shows the turns needed: ceil((steps - movesLeft) / movesPerTurn)
                                // + 1.
                                GameUtil.drawText(graphics, GameUtil.toTextCodes(String.valueOf(((((pathPoints.length / 2) - movesLeft + movesPerTurn) - 1) / movesPerTurn) + 1)), screenX + 10, screenY + 10, 0, clipBounds, 0);
                            } else {
                                int currentX = pathPoints[pathIndex << 1];
                                int currentY = pathPoints[(pathIndex << 1) + 1];
                                int nextX = pathPoints[(pathIndex << 1) + 2];
                                int nextY = pathPoints[(pathIndex << 1) + 3];
                                // The marker is chosen by the direction to the next point: up adds
                                // 2, down adds 3, left adds 1, and any other step keeps the base
                                // frame.
                                if (nextX == currentX && nextY < currentY) {
                                    markerIndex += 2;
                                } else if (nextX == currentX && nextY > currentY) {
                                    markerIndex += 3;
                                } else if (nextX < currentX && nextY == currentY) {
                                    markerIndex += 1;
                                }
                                GameUtil.drawFrame(graphics, markerIndex, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, clipBounds, false);
                            }
                        }
                    }
                }
            }
            int cursorX = (-GameUtil.cameraX + GameUtil.originX + (GameUtil.cursorCol * GameUtil.tileWidth));
            int cursorY = (-GameUtil.cameraY + GameUtil.originY + (GameUtil.cursorRow * GameUtil.tileHeight));
            int terrainId = GameUtil.getTileType(GameUtil.getTile(GameUtil.currentLayer(), GameUtil.cursorCol, GameUtil.cursorRow));
            // Tile types 0-2 give cursor frame 10, which is anchored top-left at the tile centre.
            // Type 3 gives frame 13 and types 4 and up give frame 11, both centred.
            terrainId = terrainId < 4 ? (terrainId == 3 ? 13 : 10) : 11;
            GameUtil.drawFrame(graphics, terrainId, cursorX + (GameUtil.tileWidth / 2), cursorY + (GameUtil.tileHeight / 2), terrainId == 10 ? Graphics.TOP | Graphics.LEFT : Graphics.HCENTER | Graphics.VCENTER, GameUtil.mapClip, false);
        }
        // Frame 17 is shown while an inactive unit has the turn or a turn change is still waiting.
        if (!units[activeIndex].active || turnEndedId != -1) {
            GameUtil.drawFrame(graphics, 17, 210, 40, Graphics.HCENTER | Graphics.VCENTER, GameUtil.fullClip, false);
        }
        // A requested full redraw draws frame 325 over the whole screen and repaints the stats.
        // Otherwise the frame is clipped to the map area.
        if (GameUtil.needsRedraw) {
            GameUtil.needsRedraw = false;
            GameUtil.drawFrame(graphics, 325, 0, 0, false, GameUtil.fullClip);
            drawStats(graphics);
        } else {
            GameUtil.drawFrame(graphics, 325, 0, 0, false, GameUtil.mapClip);
        }
        GameUtil.drawHud(graphics, 23, group >= 16 ? -1 : 21);
    }

    /**
     * Writes mana (heroStats[8]) into HUD layout slot 0 and gold into slot 1.
     */
    public static final void drawStats(Graphics graphics) {
        GameUtil.drawMessage(graphics, GameUtil.toTextCodes(String.valueOf(heroStats[8])), GameUtil.hudLayout, 0, GameUtil.fullClip, 0);
        GameUtil.drawMessage(graphics, GameUtil.toTextCodes(String.valueOf(gold)), GameUtil.hudLayout, 1, GameUtil.fullClip, 0);
    }

    /**
     * Example: unit 12 deletes the record named "12.tmp".
     */
    public static final void deleteTempRecord(int unitId) {
        GameUtil.deleteRecord(String.valueOf(unitId) + ".tmp");
    }

    /**
     * Example: tile (5, 5) on a wide map gives {4, 4, 3, 2}.
     */
    public static void setHighlight(int tileX, int tileY) {
        // The rectangle is given as x, y, width, height in tiles and is passed to
        // GameUtil.invalidate on the next render.
        highlightRect = new int[]{GameUtil.max(0, tileX - 1), GameUtil.max(0, tileY - 1), GameUtil.min(tileX + 2, GameUtil.mapWidth() - 1) - GameUtil.max(0, tileX - 1), tileY - GameUtil.max(0, tileY - 2)};
    }

    public static final void loadUnits() {
        // Units are built from every quest that shares quest 0's group.
        group = (byte) getQuestGroup(0);
        int questCount = 0;
        // Holds at most 100 matching quest indices.
        int[] groupIndices = new int[100];
        for (int i = 0; i < questData.length / 6; i++) {
            if (getQuestGroup(i) == group) {
                groupIndices[questCount] = i;
                questCount++;
            }
        }
        units = new Mover[questCount];
        for (int i = 0; i < questCount; i++) {
            units[i] = new Mover(groupIndices[i]);
            // Active units start with the turn. activeIndex briefly points at the last of them
            // until sortEntities resets it.
            if (units[i].active) {
                units[i].hasTurn = true;
                activeIndex = i;
            }
        }
        // Sorting also resets activeIndex to the first unit whose turn it is.
        sortEntities(units);
    }

    /**
     * Flood fill over minimapData starting at currentTile. The tile is appended, then each linked
     * neighbour not already listed is visited recursively, and every step grows the array by one.
     * Example: gridWidth 4 and tile 5 with bits 2 and 8 also add tiles 6 and 9, and then their own
     * links. Linked neighbours must lie inside minimapData.
     */
    public static final short[] expandSelection(short[] indices, int currentTile, int gridWidth) {
        short[] expanded = GameUtil.resize(indices, indices.length + 1);
        expanded[expanded.length - 1] = (short) currentTile;
        if ((minimapData[currentTile] & 1) > 0 && GameUtil.findIndex(currentTile - 1, expanded) == -1) {
            expanded = expandSelection(expanded, currentTile - 1, gridWidth);
        }
        if ((minimapData[currentTile] & 2) > 0 && GameUtil.findIndex(currentTile + 1, expanded) == -1) {
            expanded = expandSelection(expanded, currentTile + 1, gridWidth);
        }
        if ((minimapData[currentTile] & 4) > 0 && GameUtil.findIndex(currentTile - gridWidth, expanded) == -1) {
            expanded = expandSelection(expanded, currentTile - gridWidth, gridWidth);
        }
        if ((minimapData[currentTile] & 8) > 0 && GameUtil.findIndex(currentTile + gridWidth, expanded) == -1) {
            expanded = expandSelection(expanded, currentTile + gridWidth, gridWidth);
        }
        return expanded;
    }

    public static final int getStat(int statIndex) {
        return heroStats[statIndex];
    }

    /**
     * Equipment delta 0 adds to attack, 1 to defense and 5 to speed. Magic uses delta 4 only with
     * prestige, and mana uses delta 6 in applyStatBonus.
     */
    public static final int getTotalAttack() {
        return heroStats[4] + sumEquipStat(0);
    }

    public static final int getTotalDefense() {
        return heroStats[5] + sumEquipStat(1);
    }

    public static final int getTotalSpeed() {
        return heroStats[6] + sumEquipStat(5);
    }

    public static final int getHeroMoves() {
        return getQuestMoves(0);
    }

    /**
     * Example: total speed 3 gives a cap of 600 hit points per group-0 stack.
     */
    public static final int getStackCap() {
        return 200 * getTotalSpeed();
    }

    public static final int getTotalMagic() {
        return heroStats[7] + (getPrestige() != 0 ? sumEquipStat(4) : 0);
    }

    public static final int getMana() {
        return heroStats[8];
    }

    /**
     * Example: prestige 1, level 3 and an equipment bonus of 2 give (1 + 3 - 1) * 5 + 2 = 17, and
     * the delta makes mana exactly 17. With prestige 0, mana is set to 0.
     */
    public static void applyStatBonus() {
        int bonus;
        if (getPrestige() == 0) {
            bonus = 0;
        } else {
            // The mana stat is set, through a delta, to (level - 1 + 1 if prestige is 1) * 5 plus
            // the equipment bonus.
            bonus = ((getPrestige() != 1 ? 0 : 1) + heroStats[10] - 1) * 5 + sumEquipStat(6);
        }
        addStats(0, 0, 0, 0, bonus - heroStats[8], 0);
    }

    /**
     * Empty slots are skipped. Each filled slot adds the deltas of its base id (low byte) and its
     * prefix (high byte).
     */
    public static final int sumEquipStat(int statIndex) {
        int total = 0;
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] != -1) {
                total += addEquipDeltas(equipSlots[i] & 255, equipSlots[i] >> 8)[statIndex];
            }
        }
        return total;
    }

    /**
     * After resetState, heroStats is null; the exception is caught and prestige reads as 0.
     */
    public static final int getPrestige() {
        try {
            return heroStats[9];
        } catch (Exception e) {
            return 0;
        }
    }

    public static final int getHeroLevel() {
        return heroStats[10];
    }

    /**
     * Levels 0-6 give 1, levels 7-13 give 2, and levels 14-20 give 3.
     */
    public static int getLevelUpReward() {
        return 1 + heroStats[10] / 7;
    }

    /**
     * Adds deltas to attack, defense, speed, magic, mana and level. Prestige at index 9 is left
     * unchanged.
     */
    public static final void addStats(int attack, int defense, int speed, int magic, int mana, int levels) {
        heroStats[4] += attack;
        heroStats[5] += defense;
        heroStats[6] += speed;
        heroStats[7] += magic;
        heroStats[8] += mana;
        heroStats[10] += levels;
    }

    // Inventory groups follow the 11 header stats; each entry is an (id, count) pair.
    private static final int getGroupOffset(int group) {
        int offset = 11;
        // Example: with counts {6, 0, 0, 0}, group 0 starts at 11 and groups 1-3 all start at 23.
        for (int i = 0; i < group; i++) {
            offset += (heroStats[i] << 1);
        }
        return offset;
    }

    /**
     * slot counts from 0 within the group, and each entry is two shorts: the item id, then its
     * count.
     */
    public static final int getSlotItem(int group, int slot) {
        int offset = getGroupOffset(group) + (slot << 1);
        return heroStats[offset];
    }

    public static final int getSlotCount(int group, int slot) {
        int offset = getGroupOffset(group) + (slot << 1) + 1;
        return heroStats[offset];
    }

    public static final void setSlotCount(int group, int slot, int amount) {
        int offset = getGroupOffset(group) + (slot << 1) + 1;
        heroStats[offset] = (short) amount;
    }

    /**
     * A non-zero budget caps count at what gold can pay for, gold / budget. Example: 100 gold at
     * 30 each allows 3. gold itself is not changed here.
     */
    public static final int addItem(int group, int item, int count, int budget) {
        if (budget != 0) {
            count = GameUtil.min(count, gold / budget);
        }
        int added = 0;
        short current = heroStats[group];
        int groupOffset = getGroupOffset(group);
        // Existing stacks of the same item are topped up first. Groups other than 0 take the whole
        // count on the first match; group 0 is limited by getStackCap hit points per stack.
        for (int i = 0; i < current; i++) {
            if (heroStats[groupOffset + (i << 1)] == item) {
                if (group != 0) {
                    heroStats[groupOffset + (i << 1) + 1] += count;
                    added += count;
                    count = 0;
                } else {
                    short currentCount = heroStats[groupOffset + (i << 1) + 1];
                    int maxStack = getStackCap();
                    int perUnit = BattleEngine.getHitPoints(item);
                    if (getStackCap() >= (currentCount + count) * perUnit) {
                        heroStats[groupOffset + (i << 1) + 1] += count;
                        added += count;
                        count = 0;
                    } else {
                        // Example: a cap of 600 and 20 hit points allow 30 per stack. A stack of
                        // 25 receiving 10 needs 700, so 5 are added and 5 carry over to
                        // addItemOverflow.
                        int remaining = maxStack / perUnit - currentCount;
                        heroStats[groupOffset + (i << 1) + 1] += remaining;
                        count -= remaining;
                        added += remaining;
                    }
                }
            }
            if (count <= 0) {
                break;
            }
        }
        return added + addItemOverflow(group, item, count, budget);
    }

    public static final int addItemOverflow(int group, int item, int count, int budget) {
        if (budget != 0) {
            count = GameUtil.min(count, gold / budget);
        }
        int added = 0;
        // Group 0 holds at most 6 entries, and any count left once it is full is not added or
        // counted. Other groups put the whole count into one new entry.
        while (count > 0 && (group != 0 || heroStats[group] < 6)) {
            int amount = count;
            if (group == 0) {
                // A group-0 stack holds at most 200 * total speed / a unit's hit points. Example:
                // speed 3 and 20 hit points give 600 / 20 = 30 per stack.
                amount = GameUtil.min(getStackCap() / BattleEngine.getHitPoints(item), count);
            }
            // The new entry goes right after the group's last entry, shifting later groups right
            // by two shorts. The group count is raised only afterwards, because the insert
            // position uses the old count.
            heroStats = GameUtil.spliceShorts(heroStats, new short[]{(short) item, (short) amount}, (getGroupOffset(group) + (heroStats[group] << 1)), 0, 1);
            heroStats[group]++;
            count -= amount;
            added += amount;
        }
        return added;
    }

    /**
     * Splices the entry out and lowers the group count. For group 1, the first equipment slot
     * holding the same id is also emptied.
     */
    public static final void removeItem(int group, int slot) {
        short itemId = heroStats[getGroupOffset(group) + (slot << 1)];
        heroStats = GameUtil.spliceShorts(heroStats, new short[0], (getGroupOffset(group) + (slot << 1)), 1, 2);
        heroStats[group]--;
        if (group != 1) {
            return;
        }
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] == itemId) {
                addEquipDeltas(itemId & 255, itemId >> 8);
                equipSlots[i] = -1;
                return;
            }
        }
    }

    /**
     * Example: prestige 1, direction 2 and animated give 8 + 4 + 1 = 13.
     */
    public static final int getHeroFrame(int direction, boolean animated) {
        // The animation key packs animated in bit 0, direction from bit 1 and prestige from bit 3.
        // A still frame is the animation's first frame.
        int packed = (getPrestige() << 3) + (direction << 1) + (animated ? 1 : 0);
        if (animated) {
            return packed;
        }
        return GameUtil.baseFrame(packed);
    }

    /**
     * Builds one byte per map cell, indexed x + y * width. Tile types below 4 get 100 and the rest
     * get 0. In map mode -4, every unit's cell is also forced to 0.
     */
    public static byte[] buildTileGrid(byte[] baseGrid) {
        int width = GameUtil.mapWidth();
        byte[] layer = new byte[width * GameUtil.mapHeight()];
        for (int i = 0; i < layer.length; i++) {
            int tileType = GameUtil.getTileType(GameUtil.tileAtIndex(baseGrid, i));
            if (tileType >= 4) {
                layer[i] = 0;
            } else {
                layer[i] = 100;
            }
        }
        if (GameUtil.mapMode == -4) {
            for (int i = 0; i < units.length; i++) {
                layer[units[i].tileX + units[i].tileY * width] = 0;
            }
        }
        return layer;
    }

    /**
     * Sorts by pixelY, then points the matching active index at the first sprite with the turn
     * flag, or at 0 if none has it. Comparing by identity decides whether units or BattleEngine's
     * index is updated.
     */
    public static final void sortEntities(Sprite[] sprites) {
        int[] keys = new int[sprites.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = sprites[i].pixelY;
        }
        GameUtil.sortByKeys(sprites, keys);
        int firstActive = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].hasTurn) {
                firstActive = i;
                break;
            }
        }
        if (sprites == units) {
            activeIndex = firstActive;
        } else {
            BattleEngine.activeUnit = firstActive;
        }
    }

    /**
     * Returns the first enabled sprite standing on the tile, or -1 if there is none.
     */
    public static final int findEntity(Sprite[] sprites, int tileX, int tileY) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].enabled && sprites[i].tileX == tileX && sprites[i].tileY == tileY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sections are read in a fixed order from one stream: BattleEngine units, the prefix count and
     * equipment records, items, kindTerrain and stats. The code blocks must therefore keep the
     * file's order.
     */
    public static void loadDefData() {
        try {
            DataInputStream input = GameUtil.openResource("defData.sav");
            BattleEngine.loadUnits(input);
            try {
                prefixCount = input.readByte();
                byte equipCount = input.readByte();
                equipBytes = new byte[0];
                equipOffsets = new int[equipCount];
                int offset = 0;
                for (int i = 0; i < equipCount; i++) {
                    equipOffsets[i] = offset;
                    // The array grows by 8 bytes, then one byte per set mask bit, then 2 mask
                    // bytes. offset therefore always equals its length at the next record.
                    // Example: a mask with two set bits makes a 12-byte record.
                    equipBytes = GameUtil.resize(equipBytes, equipBytes.length + 8);
                    for (int j = 0; j < 8; j++) {
                        equipBytes[equipOffsets[i] + j] = input.readByte();
                    }
                    offset += 8;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((equipBytes[equipOffsets[i] + 7] >> bit & 1) == 1) {
                            offset++;
                            equipBytes = GameUtil.spliceBytes(equipBytes, new byte[]{input.readByte()}, equipBytes.length, 0, 1);
                        }
                    }
                    // Every record ends with 2 trailing bytes, the prefix mask read by
                    // rollPrefix.
                    equipBytes = GameUtil.spliceBytes(equipBytes, new byte[]{input.readByte(), input.readByte()}, equipBytes.length, 0, 1);
                    offset += 2;
                }
            } catch (Exception e) {
            }
            try {
                byte itemCount = input.readByte();
                itemData = new short[itemCount * 6];
                for (int i = 0; i < itemData.length; i++) {
                    itemData[i] = input.readShort();
                }
            } catch (Exception e) {
            }
            BattleEngine.kindTerrain = GameUtil.readBytes(input, input.readByte());
            try {
                byte statCount = input.readByte();
                statData = new short[statCount * 3];
                for (int i = 0; i < statData.length; i++) {
                    statData[i] = input.readShort();
                }
            } catch (Exception e) {
            }
            input.close();
        } catch (Exception e) {
            return;
        }
    }

    public static final void loadQuests(int unused) {
        try {
            DataInputStream input = GameUtil.openResource("quest");
            questData = new short[input.readByte() * 6];
            for (int i = 0; i < questData.length; i++) {
                // The first three fields of each quest are stored as bytes and the last three as
                // shorts.
                questData[i] = i % 6 >= 3 ? input.readShort() : (short) input.readByte();
            }
            input.close();
        } catch (Exception e) {
        }
        // Layout: [0..3] per-group entry counts, [4..8] attack, defense, speed, magic and mana,
        // [9] prestige, [10] level, then (id, count) pairs per group. Group 0 starts with 6
        // entries, so 12 shorts follow index 10.
        heroStats = new short[]{6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 3, 8, 1, 18, 0, 18, 3, 8, 0, 18};
        equipSlots = new short[]{-1, -1, -1, -1, -1, -1};
        BattleEngine.loadScripts();
        BattleEngine.flags = new byte[27];
        inventory = new short[20];
        // Applies the level-table entry for level 0, raising the new hero to level 1.
        applyLevelUp(-1);
        gold = 40000;
        experience = 0;
        unlockedFlags = 0;
        // Gives each listed quest its script. The entries with -125 also have their group negated.
        updateQuest(18, -1, -1, -1, 13);
        updateQuest(25, -1, -1, -1, 14);
        updateQuest(19, -1, -1, -1, 23);
        updateQuest(24, -1, -1, -1, 27);
        updateQuest(5, -1, -1, -1, 46);
        updateQuest(6, -1, -1, -1, 50);
        updateQuest(4, -1, -1, -1, 56);
        updateQuest(7, -1, -1, -1, 68);
        updateQuest(21, -1, -1, -1, 75);
        updateQuest(8, -1, -1, -1, 82);
        updateQuest(26, -1, -1, -1, 114);
        updateQuest(9, -1, -1, -1, 122);
        updateQuest(23, -1, -1, -1, 266);
        updateQuest(20, -1, -1, -1, 179);
        updateQuest(27, -1, -1, -1, 187);
        updateQuest(10, -1, -1, -1, 193);
        updateQuest(22, -1, -1, -1, 196);
        updateQuest(1, -1, -1, -1, 199);
        updateQuest(2, -1, -1, -1, 251);
        updateQuest(3, -1, -1, -1, 1);
        updateQuest(29, -1, -1, -1, 163);
        updateQuest(30, -1, -1, -1, 164);
        updateQuest(31, -1, -1, -1, 165);
        updateQuest(32, -1, -1, -1, 166);
        updateQuest(33, -1, -1, -1, 167);
        updateQuest(34, -1, -1, -1, 168);
        updateQuest(17, -1, -1, -1, 169);
        updateQuest(36, -1, -1, -125, 170);
        updateQuest(15, -1, -1, -125, 171);
        updateQuest(35, -1, -1, -125, 172);
        updateQuest(11, -1, -1, -125, 173);
        updateQuest(16, -1, -1, -125, 174);
        updateQuest(12, -1, -1, -125, 175);
        updateQuest(28, -1, -1, -125, 176);
        updateQuest(14, -1, -1, -125, 177);
        updateQuest(13, -1, -1, -125, 160);
        // The back buffer and units are dropped so they are rebuilt for the new game.
        GameUtil.backBuffer = null;
        units = null;
        BattleEngine.flags[0] = 1;
        queuedItem = -1;
    }

    /**
     * Clears the hero, inventory, map sprites and script counters. A new game or a load must
     * follow before any world method runs.
     */
    public static final void resetState() {
        active = false;
        heroStats = null;
        equipSlots = null;
        inventory = null;
        gold = 0;
        experience = 0;
        unlockedFlags = 0;
        units = null;
        entities = null;
        GameUtil.backBuffer = null;
        GameUtil.path = null;
        BattleEngine.flags = null;
        BattleEngine.scriptCount = 0;
        BattleEngine.scriptBase = 0;
        BattleEngine.scriptStep = 0;
    }

    /**
     * The quest's group is negated first, unless the id is -1. Then the first unit with that id is
     * removed.
     */
    public static final void removeUnitById(int unitId) {
        if (unitId != -1) {
            updateQuest(unitId, -1, -1, -125, -1);
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].questId == unitId) {
                removeUnit(units[i]);
                return;
            }
        }
    }

    public static final void removeUnit(Mover mover) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == mover) {
                if (mover.hasTurn) {
                    // Removing the unit whose turn it is queues the current unit's turn id, so the next
                    // update picks who moves next.
                    turnEndedId = units[activeIndex].questId;
                }
                // The array is rebuilt one shorter, keeping the order of the units before and
                // after the removed one.
                Mover[] temp = new Mover[units.length - 1];
                System.arraycopy(units, 0, temp, 0, i);
                System.arraycopy(units, i + 1, temp, i, units.length - i - 1);
                units = temp;
                break;
            }
        }
        // activeIndex moves to the first unit that still has the turn flag; if none has it, the
        // index is left as it was.
        for (int i = 0; i < units.length; i++) {
            if (units[i].hasTurn) {
                activeIndex = i;
                return;
            }
        }
    }

    public static final void loadMinimap() {
        try {
            DataInputStream input = GameUtil.openResource("minimap");
            minimapData = new byte[19];
            for (int i = 0; i < 16; i++) {
                minimapData[i] = input.readByte();
            }
            input.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Field order: difficulty, gold, unlockedFlags, experience, then length-prefixed heroStats,
     * equipSlots, questData, inventory and BattleEngine.flags. loadGame must read them back in
     * exactly this order. Any exception returns false.
     */
    public static final boolean saveGame() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeByte(difficulty);
            out.writeInt(gold);
            out.writeInt(unlockedFlags);
            out.writeInt(experience);
            // loadGame reads this length back unsigned, so heroStats may hold up to 255 shorts.
            // The other byte lengths are read back signed.
            out.writeByte(heroStats.length);
            for (int i = 0; i < heroStats.length; i++) {
                out.writeShort(heroStats[i]);
            }
            out.writeByte(equipSlots.length);
            for (int i = 0; i < equipSlots.length; i++) {
                out.writeShort(equipSlots[i]);
            }
            out.writeShort(questData.length);
            for (int i = 0; i < questData.length; i++) {
                out.writeShort(questData[i]);
            }
            out.writeByte(inventory.length);
            for (int i = 0; i < inventory.length; i++) {
                out.writeShort(inventory[i]);
            }
            out.writeByte(BattleEngine.flags.length);
            out.write(BattleEngine.flags);
            return GameUtil.saveRecord(bout, "GRS");
        } catch (Exception e) {
            return false;
        }
    }

    public static final void loadGame(boolean ignoreRecord) {
        // The definition tables and scripts are reloaded only when the "GRS" record exists.
        if (GameUtil.recordExists("GRS")) {
            loadDefData();
            BattleEngine.loadScripts();
        }
        try {
            RecordStore record = RecordStore.openRecordStore("GRS", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
            difficulty = input.readByte();
            gold = input.readInt();
            unlockedFlags = input.readInt();
            experience = input.readInt();
            heroStats = GameUtil.readShorts(input, input.readUnsignedByte());
            equipSlots = GameUtil.readShorts(input, input.readByte());
            questData = GameUtil.readShorts(input, input.readShort());
            inventory = GameUtil.readShorts(input, input.readByte());
            BattleEngine.flags = GameUtil.readBytes(input, input.readByte());
            input.close();
            record.closeRecordStore();
            // Script counters restart at 0, as in resetState.
            BattleEngine.scriptBase = 0;
            BattleEngine.scriptCount = 0;
            BattleEngine.scriptStep = 0;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The table's first byte is a level count, and the entry for level n follows at offset n + 1.
     * Each entry packs four 2-bit gains for attack, defence, speed and magic. Example: 0x96 gives
     * 2, 1, 1 and 2. A non-negative ability adds that ability's packed gains too.
     */
    public static final boolean applyLevelUp(int ability) {
        short previous = 0;
        try {
            previous = heroStats[10];
            DataInputStream levels = GameUtil.openResource("LvlTable.sav");
            if (levels.readByte() <= previous) {
                levels.close();
                return false;
            }
            levels.skip(previous);
            byte packed = levels.readByte();
            int attackPoints = packed >> 6 & 3;
            int defencePoints = packed >> 4 & 3;
            int speedPoints = packed >> 2 & 3;
            int magicPoints = packed & 3;
            levels.close();
            if (ability >= 0) {
                DataInputStream abilities = GameUtil.openResource("heroAbils.sav");
                // The byte for ability n is at offset n + 1, the same layout as the level table.
                abilities.skip(ability + 1);
                byte abilityPacked = abilities.readByte();
                attackPoints += abilityPacked >> 6 & 3;
                defencePoints += abilityPacked >> 4 & 3;
                speedPoints += abilityPacked >> 2 & 3;
                magicPoints += abilityPacked & 3;
                abilities.close();
                if (isFlagSet(0)) {
                    // Once the first ability flag is set, picking any further ability adds 2 to
                    // quest 0's moves and gives active units 2 extra moves.
                    questData[3] = (short) (questData[3] + 2);
                    if (units != null) {
                        for (int i = 0; i < units.length; i++) {
                            if (units[i].active) {
                                units[i].moves += 2;
                            }
                        }
                    }
                }
                // Records the chosen ability. Example: ability 3 sets value 8.
                unlockedFlags |= 1 << ability;
            }
            // Raises the level by one and mana by 5 with prestige; applyStatBonus then recomputes
            // mana from the new level.
            addStats(attackPoints, defencePoints, speedPoints, magicPoints, getPrestige() != 0 ? 5 : 0, 1);
            applyStatBonus();
        } catch (Exception e) {
        }
        // Returns false both when the table has no entry above the current level and after a level
        // is gained. It returns true only when an exception stops it before the level changes.
        if (previous == heroStats[10]) {
            return true;
        }
        return false;
    }

    public static boolean isFlagSet(int bit) {
        return (unlockedFlags & 1 << bit) > 0;
    }

    /**
     * Example: level 6 gives next level 7, first choice 1 and second 1 + 6 * (prestige + 1), which
     * is 7 at prestige 0.
     */
    public static final int[] getLevelUpRewardPair() {
        int nextLevel = heroStats[10] + 1;
        // Reward choices fall on next levels 4, 7, 10 and so on, and the first ability counts
        // from 0 in steps of 3 levels.
        if (((nextLevel - 1) % 3) == 0) {
            int first = (nextLevel - 4) / 3;
            int second = first + 6 * (getPrestige() + 1);
            return new int[]{first, second};
        }
        return null;
    }

    public static final short[] buildAbilityText(int ability) {
        short[] text;
        DataInputStream stream;
        int textId;
        text = new short[0];
        // Abilities below 8, 12 and 19 use fixed texts. Other abilities, and the level table (-1),
        // describe the stat gains from the packed table byte.
        if ((textId = ability != 19 ? (ability != 12 ? (ability < 8 ? ability : -1) : 8) : 9) != -1) {
            // Example: ability 5 gives text 562, 12 gives 565, and 19 gives 566.
            textId += 557;
            text = GameUtil.startText(textId);
        } else {
            try {
                if (ability != -1) {
                    stream = GameUtil.openResource("heroAbils.sav");
                    stream.skip(ability + 1);
                } else {
                    stream = GameUtil.openResource("LvlTable.sav");
                    // Uses the entry for the current level, so the text describes the level-up
                    // that applyLevelUp will grant.
                    stream.skip(heroStats[10] + 1);
                }
                byte packed = stream.readByte();
                int[] gains = new int[4];
                gains[0] = packed >> 6 & 3;
                gains[1] = packed >> 4 & 3;
                gains[2] = packed >> 2 & 3;
                gains[3] = packed & 3;
                for (int i = 0; i < 4; i++) {
                    if (gains[i] != 0) {
                        text = GameUtil.appendCodes(text, GameUtil.startText(496), (byte) 0);
                        text = GameUtil.appendCodes(text, GameUtil.toTextCodes(String.valueOf(gains[i])), (byte) -1);
                        // Stat name texts are 504 for attack, 505 for defence, 507 for speed and
                        // 506 for magic. Each gain line is text 496, the number, the stat name,
                        // then a -1 code.
                        text = GameUtil.appendCode(text, 504 + (i != 2 ? i != 3 ? i : 2 : 3), (byte) -1);
                        text = GameUtil.appendCode(text, -1, (byte) -1);
                    }
                }
                stream.close();
            } catch (Exception e) {
            }
        }
        return text;
    }
}
