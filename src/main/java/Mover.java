/**
 * A map unit tied to a quest id, built either from the quest tables or from explicit values, whose
 * update walks it along the shared GameUtil.path one step per call while it has the turn. Reaching
 * a node sets its tile and advances stepIndex; on arrival it looks at what lies at the end:
 * another unit whose script is queued in BattleEngine, a tile of type 3 that shows a message, or a
 * map edge that picks a neighbouring map group through minimapData. It then writes its position
 * and group back with GameWorld.updateQuest, takes the steps walked off moves, clears the path and
 * reports the end of its turn through GameWorld.turnEndedId. The active mover (quest 0) uses hero
 * walking frames and leaves a pending destination when it stops short.
 */
public final class Mover extends Sprite {

    /**
     * the quest this mover stands for; wandering movers have negative ids
     */
    public int questId;

    /**
     * unit kind of the army met in battle
     */
    public int unitKind;

    /**
     * moves a turn
     */
    public int maxMoves;

    /**
     * script started when this mover is reached
     */
    public int script;

    /**
     * Load movers from their quest
     *
     * @param quest the quest of the mover
     */
    public Mover(int quest) {
        questId = quest;

        // The quest table fields are reused for position, moves, unit kind and frame of this mover.
        tileX = GameWorld.getQuestX(questId);
        tileY = GameWorld.getQuestY(questId);
        // Pixel position is the tile times 16, so tile 3 is pixel 48.
        pixelX = tileX << 4;
        pixelY = tileY << 4;
        maxMoves = GameWorld.getQuestMoves(questId);
        unitKind = GameWorld.getQuestKind(questId);
        moves = maxMoves;
        // Low 13 bits hold the frame and the value above them is 2 for an animated frame.
        int packedFrame = GameWorld.getQuestFrame(questId);
        // Only quest 0 is the active mover; its frame comes from the hero frame rather than the
        // quest table.
        active = (questId == 0);

        // maxMoves must be set before this call, since setFrame reads it.
        this.setFrame(active ? GameWorld.getHeroFrame(0, false) : (packedFrame & 8191), active ? false : (packedFrame >> 13) == 2);

        stepIndex = 0;
        script = GameWorld.getQuestScript(questId);

        enabled = true;
    }

    /**
     * creates a mover from explicit values
     */
    public Mover(int id, int x, int y, int moves_a_turn, int kind, int script_id) {
        questId = id;
        tileX = x;
        tileY = y;

        pixelX = tileX << 4;
        pixelY = tileY << 4;

        maxMoves = moves_a_turn;
        unitKind = kind;
        moves = maxMoves;

        active = false;

        // Explicit movers take their frame from the kind's idle state in the battle tables.
        this.setFrame(BattleEngine.getStateFrame(kind, 0), (BattleEngine.getStateFrameMode(kind, 0) == 2));
        stepIndex = 0;
        script = script_id;

        enabled = true;
    }

    /**
     * Sets the frame; a mover without moves gets none.
     *
     * @param fr Frame
     * @param anim Animated
     */
    private void setFrame(int fr, boolean anim) {
        // A mover with zero moves always gets frame -1, whatever frame is passed.
        if (maxMoves == 0) {
            frame = -1;
            animated = false;
        } else {
            frame = fr;

            // 8191, all 13 frame bits set, also means no frame.
            if (frame == 8191) {
                frame = -1;
            }
            animated = anim;
        }
    }

    /**
     * Update mover motions
     */
    public final void update() {
        if (!hasTurn) {
            return;
        }

        if (moving) {
            arrival: {
                // path holds col,row byte pairs, so its last node is index length/2 - 1; arrival
                // is when stepIndex reaches that node or the moves left.
                if ((stepIndex >= moves) ||
                    (stepIndex >= GameUtil.path.length / 2 - 1)) {
                    // The end tile is checked only when the mover stands at the last node with
                    // moves left; otherwise the map-edge checks run.
                    if ((stepIndex < moves) &&
                        (stepIndex == GameUtil.path.length / 2 - 1)) {
                        byte col = GameUtil.path[stepIndex << 1];
                        byte row = GameUtil.path[(stepIndex << 1) + 1];
                        int index = GameWorld.findEntity(GameWorld.units, col, row);

                        if (index == -1) {
                            // any other tile type keeps the mover walking to its last step
                            if (GameUtil.getTileType(
                                GameUtil.getTile(GameUtil.currentLayer(),
                                           GameUtil.cursorCol, GameUtil.cursorRow)) != 3) {
                                break arrival;
                            }
                            // After the message the mover stops without stepping onto that tile.
                            GameUtil.showMessage(518, 79, false, -4);
                        } else {
                            // When the unit reached is the active one, the mover taking the turn
                            // at activeIndex supplies the script, so a wanderer that walks into
                            // the hero runs its own script.
                            BattleEngine.scriptMover = GameWorld.units[index].active
                                ? GameWorld.units[GameWorld.activeIndex]
                                : GameWorld.units[index];

                            BattleEngine.nextScript = BattleEngine.scriptMover.script;

                            // A wandering mover without a script, whose kind's terrain value is
                            // below 3, in a group below 16, queues script 4: always when flag 24
                            // is 0, otherwise only when randomInt(1) returns 0.
                            if (BattleEngine.scriptMover.questId < 0 &&
                                BattleEngine.scriptMover.script == 0 &&
                                BattleEngine.kindTerrain[BattleEngine.scriptMover.unitKind] < 3 &&
                                GameWorld.group < 16) {
                                if ( ( (BattleEngine.flags[24] == 0) || (GameUtil.randomInt(1) == 0) ) ) {
                                    BattleEngine.nextScript = 4;
                                }
                            }
                        }
                    } else {
                        // -1 keeps the mover in its group; minimapData bits 1, 2, 4 and 8 allow
                        // exits left, right, up and down, and group ids differ by 1 sideways and
                        // by 4 vertically.
                        GameWorld.pendingGroup = -1;

                        if (pixelX <= 0) {
                            if ( (GameWorld.minimapData[GameWorld.group] & 1) > 0) {
                                GameWorld.pendingGroup = GameWorld.group - 1;
                                // The mover is placed one tile in from the opposite edge of the
                                // new group.
                                pixelX = (GameUtil.mapWidth() - 2) * GameUtil.tileWidth;
                            } else {
                                GameWorld.pendingGroup = 16;
                            }
                        } else if (pixelX >= (GameUtil.mapWidth() - 1) * GameUtil.tileWidth) {
                            if ( (GameWorld.minimapData[GameWorld.group] & 2) > 0) {
                                GameWorld.pendingGroup = GameWorld.group + 1;
                                pixelX = GameUtil.tileWidth;
                            } else {
                                GameWorld.pendingGroup = 16;
                            }
                        } else if (pixelY <= 0) {
                            if ( (GameWorld.minimapData[GameWorld.group] & 4) > 0) {
                                GameWorld.pendingGroup = GameWorld.group - 4;
                                pixelY = (GameUtil.mapHeight() - 2) * GameUtil.tileHeight;
                            } else {
                                GameWorld.pendingGroup = 16;
                            }
                        } else if (pixelY >= (GameUtil.mapHeight() - 1) * GameUtil.tileHeight) {
                            if ( (GameWorld.minimapData[GameWorld.group] & 8) > 0) {
                                GameWorld.pendingGroup = GameWorld.group + 4;
                                pixelY = GameUtil.tileHeight;
                            } else {
                                GameWorld.pendingGroup = 16;
                            }
                        }
                    }
                    moving = false;

                    if ( (active) && (animated)) {
                        // The active mover's walking frame is swapped for the still base frame
                        // when it stops.
                        this.setFrame(GameUtil.baseFrame(frame - 1), false);
                    }

                    // pendingGroup 16 means the exit is blocked, so the mover returns to the
                    // level start, or to a spawn point when that start is 0,0.
                    if (GameWorld.pendingGroup == 16) {
                        tileX = GameUtil.levelInfo[3];
                        tileY = GameUtil.levelInfo[4];

                        if ( (tileX == 0) && (tileY == 0)) {
                            tileX = GameUtil.spawnPoints[GameUtil.spawnIndex << 1] / 8;
                            tileY = GameUtil.spawnPoints[ (GameUtil.spawnIndex << 1) + 1] / 8;

                            // The spawn points are used once and then dropped.
                            GameUtil.spawnPoints = null;
                        }
                    } else {
                        // Tile comes from the pixel position, which may just have been moved to
                        // the opposite edge.
                        tileX = pixelX / GameUtil.tileWidth;
                        tileY = pixelY / GameUtil.tileHeight;
                    }

                    GameWorld.updateQuest(questId, tileX, tileY, GameWorld.pendingGroup, -1);

                    // The steps walked are taken off the budget; at zero or below this mover's
                    // turn ends.
                    moves -= stepIndex;

                    if (moves <= 0) {
                        GameWorld.turnEndedId = questId;
                    }

                    if ( (BattleEngine.nextScript == -1) && (GameWorld.pendingGroup == -1)) {
                        // With no script or group change, the active mover keeps the path's last
                        // node as a pending destination; otherwise that destination is cleared.
                        if ( (active) && (GameUtil.path.length / 2 > stepIndex)) {
                            GameWorld.pendingCol = GameUtil.path[GameUtil.path.length - 2];
                            GameWorld.pendingRow = GameUtil.path[GameUtil.path.length - 1];
                        }
                    } else {
                        GameWorld.pendingCol = -1;
                        GameWorld.pendingRow = -1;
                    }

                    // The path is shared, so it is cleared for the next mover.
                    GameUtil.path = null;
                    stepIndex = 0;

                    GameWorld.setHighlight(tileX, tileY);
                    return;
                }
            }
            // Pixels moved per update: stepSize 0 gives 4, stepSize 1 gives 8.
            int speed = 2 << (GameWorld.stepSize + 1);
            int nodeX = GameUtil.path[stepIndex << 1] * GameUtil.tileWidth;
            int nodeY = GameUtil.path[ (stepIndex << 1) + 1] * GameUtil.tileHeight;

            int oldPixelY = pixelY;
            pixelX = GameUtil.approach(pixelX, nodeX, speed);
            pixelY = GameUtil.approach(pixelY, nodeY, speed);

            // Direction codes: 1 right, 2 left, 3 up, 0 down; -1 once the node is reached.
            int direction = -1;
            boolean flip = this.reversed;
            if (pixelX < nodeX) {
                direction = 1;
                flip = false;
            } else if (pixelX > nodeX) {
                direction = 2;
                flip = true;
            } else if (pixelY > nodeY) {
                direction = 3;
            } else if (pixelY < nodeY) {
                direction = 0;
            }

            // The active mover changes its walking frame, while others only flip to face their
            // heading.
            if (active) {
                if (direction != -1) {
                    this.setFrame(GameWorld.getHeroFrame(direction, true), true);
                }
            } else {
                this.reversed = flip;
            }

            if ( (pixelX == nodeX) && (pixelY == nodeY)) {
                // The unit list is re-sorted only when pixelY changed during this update.
                if (oldPixelY != pixelY) {
                    GameWorld.sortEntities(GameWorld.units);
                }
                tileX = GameUtil.path[stepIndex << 1];
                tileY = GameUtil.path[ (stepIndex << 1) + 1];

                stepIndex++;
            }
        } else if ( (hasTurn) && (!active)) {
            // A pending script holds the mover still; with no path its turn ends instead.
            if (BattleEngine.nextScript != -1) {
                return;
            }
            // A path is set before the mover's turn; it starts walking on the next update.
            if (GameUtil.path != null) {
                moving = true;
                GameWorld.setHighlight(tileX, tileY);
            } else {
                GameWorld.turnEndedId = questId;
            }
        }
    }
}
