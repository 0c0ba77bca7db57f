import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and shared engine state: the loop thread, the screens, the map view, text,
 * frames and the small array and path helpers the other classes call.
 */
public final class GameUtil extends Canvas implements Runnable {

    /**
     * the one canvas, shown by MainMidlet
     */
    public static GameUtil canvas = null;

    /**
     * state asked for; the loop enters it when it differs from uiState
     */
    public static int gameState = 0;

    /**
     * state whose screen is shown
     */
    public static int uiState = 0;

    /**
     * map path of the active mover: column,row pairs from the step after the start to the goal
     */
    public static byte[] path = null;

    /**
     * battle route of the active unit, or the cells a chosen item hits
     */
    public static byte[] route = null;

    public static int cursorCol;
    public static int cursorRow;

    /**
     * top left of the map view in map pixels
     */
    public static int cameraX;
    public static int cameraY;
    private static int targetX;
    private static int targetY;

    /**
     * screen position of the map view
     */
    public static int originX = 0;
    public static int originY = 24;

    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int viewCols = 15;
    public static int viewRows = 17;

    /**
     * screen offset of the battle board
     */
    public static int boardOffsetX = 7;
    public static int boardOffsetY = 10;

    /**
     * clip arrays are {left, top, right, bottom}: the play area, the whole screen, the board
     */
    public static int[] mapClip = {0, 24, 240, 300};
    public static int[] fullClip = {0, 0, 240, 320};
    public static int[] boardClip = {0, 0, 240, 320};

    /**
     * the back buffer: the map view or the battle board
     */
    public static Image backBuffer = null;
    public static Graphics bufferGraphics = null;

    /**
     * -4 while the back buffer holds the map, -1 while it holds the battle board
     */
    public static int mapMode = -4;

    /**
     * battle cursor icon and floating numbers; the message sequence and reward data
     */
    public static short[] effectQueue = null;

    /**
     * text shown by the battle info line, the results and the detail screens
     */
    public static short[] textCodes = null;
    public static short[] nameLines = null;
    public static short[] textLines = null;
    public static int scrollPos = 0;

    /**
     * layout slots, 4 ints each {x, y, width, height}: 0 message box, 1 battle info line, 2 title
     * line, 3 detail text
     */
    public static int[] layoutTable = {10, 70, 220, 200, 4, 26, 232, 16, 10, 30, 220, 16, 10, 50, 220, 240};

    /**
     * HUD slots: 0 mana, 1 gold
     */
    public static int[] hudLayout = {120, 4, 50, 16, 176, 4, 60, 16};

    /**
     * map size and start: {width, height, spawn count, start column, start row}
     */
    public static int[] levelInfo = new int[5];
    public static short[] spawnPoints = null;
    public static int spawnIndex = 0;

    /**
     * the frame counter: "now" for an animation start
     */
    public static int tickCount = 0;

    /**
     * direction key held (game action), its first press not yet used, and the repeat time
     */
    public static int pendingDir = 0;
    public static boolean holdArmed = false;
    public static long messageTime = 0;

    public static boolean needsRedraw = true;
    public static int dialogId = -1;
    public static boolean inputLocked = false;

    private static final Object lock = new Object();
    private static final Random rnd = new Random();
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int[] textColours = {0xFFFFFF, 0xFFE070, 0x80FF80, 0xFF7070};

    private static String[] texts = new String[0];
    private static byte[] frameWidths = new byte[0];
    private static byte[] frameHeights = new byte[0];
    private static byte[] frameStyle = new byte[0];
    private static int[] frameColour = new int[0];
    private static short[][] animFrames = new short[0][];
    private static byte[][] animTicks = new byte[0][];

    static byte[] mapLayer = null;
    private static int mapGroup = -1;
    private static Image screen = null;

    // Game action of the last key pressed, or the soft key's own code.
    private static int pressedKey = 0;
    private static boolean releasePending = false;

    // Message screen: text, title, ending flag and the state entered when it closes.
    private static short[] messageText;
    private static short[] messageLines;
    private static int messageTitle;
    private static boolean messageEnding;
    private static int messageNext;

    // List screens: which list, its entries, their values, the chosen row and the title.
    private static final int TITLE_MENU = 0;
    private static final int GAME_MENU = 1;
    private static final int OPTIONS = 2;
    private static final int ARMY = 3;
    private static final int EQUIPMENT = 4;
    private static final int BATTLE_MENU = 5;
    private static final int MAGIC = 6;
    private static final int ABILITIES = 7;
    private static int menuId;
    private static short[][] menuTexts;
    private static int[] menuValues;
    private static int menuIndex;
    private static int menuBack;
    private static int optionsBack;
    private static int detailSlot;
    private static short[] detailData;
    private static int scrollDelta;

    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private GameUtil() {
        setFullScreenMode(true);
    }

    /**
     * Enters a state: -1 first loads the engine data (later it returns to the running battle),
     * -3 the title menu, -4 the map, -5 a new battle, 8 the ability choice, 9 a message, 10 a list,
     * 11 the message sequence, 12 a detail screen, 13 the minimap, 14 a reward, 15 won, 16 lost.
     */
    public static void changeState(int state) {
        // uiState is set along with gameState so that tick does not enter the same state again on
        // the next step.
        gameState = state;
        uiState = state;
        switch (state) {
            case -1:
                // The engine data is loaded only before the canvas exists. After that, -1 only
                // redraws the running battle.
                if (canvas == null) {
                    loadEngineData();
                    SoundPlayer.preload();
                }
                needsRedraw = true;
                break;
            case -3:
                if (canvas == null) {
                    canvas = new GameUtil();
                    new Thread(canvas).start();
                }
                GameWorld.active = false;
                openMenu(TITLE_MENU, -3);
                break;
            case -4:
                mapMode = -4;
                dialogId = -1;
                BattleEngine.autoPlay = false;
                if (GameWorld.units == null || mapLayer == null) {
                    enterGroup();
                }
                needsRedraw = true;
                break;
            case -5:
                mapMode = -1;
                effectQueue = new short[1];
                textCodes = null;
                route = null;
                BattleEngine.moveLocked = false;
                BattleEngine.needsSelect = false;
                BattleEngine.drawBoard();
                BattleEngine.turnStartTime = System.currentTimeMillis();
                SoundPlayer.resume();
                needsRedraw = true;
                // The battle runs as state -1 from here on. Setting both fields keeps tick from
                // entering -5 again.
                gameState = -1;
                uiState = -1;
                break;
            case 8:
                int[] pair = GameWorld.getLevelUpRewardPair();
                menuTexts = new short[][] {GameWorld.buildAbilityText(pair[0]), GameWorld.buildAbilityText(pair[1])};
                menuValues = pair;
                menuId = ABILITIES;
                menuIndex = 0;
                break;
            case 11:
                // This restarts the sequence at its first step. The sequence data is {step, frame,
                // frame y, step count, then title and text id pairs}.
                effectQueue[0] = 0;
                break;
            case 14:
                // The reward offered: a unit kind, an equipment record or an item of the category.
                int pick = effectQueue[0] == 0 ? randomInt(BattleEngine.getUnitCount() - 2)
                        : effectQueue[0] == 1 ? 0xFF00 | (GameWorld.prefixCount + randomInt(GameWorld.getEquipCount() - 1))
                        : randomInt(GameWorld.getItemCount() - 1);
                effectQueue = new short[] {effectQueue[0], effectQueue[1], (short) pick};
                break;
            case 15:
                BattleEngine.autoPlay = false;
                showMessage(textCodes, 610, false, -4);
                break;
            case 16:
                BattleEngine.autoPlay = false;
                SoundPlayer.play(2);
                // The ending flag sends fire to the title menu and resets the game state.
                showMessage(textCodes, 611, true, -3);
                break;
        }
    }

    /**
     * The text bank has one text per line, decoded as UTF-8. The text id is the line number from
     * 0, and a trailing new line adds an empty last text.
     */
    private static void loadEngineData() {
        try {
            DataInputStream in = openResource("texts");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                bytes.write(c);
            }
            byte[] data = bytes.toByteArray();
            int count = 1;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '\n') {
                    count++;
                }
            }
            texts = new String[count];
            int start = 0;
            int n = 0;
            for (int i = 0; i <= data.length; i++) {
                if (i == data.length || data[i] == '\n') {
                    texts[n++] = new String(data, start, i - start, "UTF-8");
                    start = i + 1;
                }
            }
            in.close();
            in = openResource("frames");
            // Each frame record is 7 bytes: width, height, style and an int colour. Width and
            // height are read back through & 255.
            int frames = in.readShort();
            frameWidths = new byte[frames];
            frameHeights = new byte[frames];
            frameStyle = new byte[frames];
            frameColour = new int[frames];
            for (int i = 0; i < frames; i++) {
                frameWidths[i] = in.readByte();
                frameHeights[i] = in.readByte();
                frameStyle[i] = in.readByte();
                frameColour[i] = in.readInt();
            }
            in.close();
            in = openResource("anims");
            int anims = in.readShort();
            animFrames = new short[anims][];
            animTicks = new byte[anims][];
            for (int i = 0; i < anims; i++) {
                // The length is read as a signed byte, so an animation holds at most 127 steps.
                // Each step is a short frame and a byte tick count.
                int length = in.readByte();
                animFrames[i] = new short[length];
                animTicks[i] = new byte[length];
                for (int k = 0; k < length; k++) {
                    animFrames[i][k] = in.readShort();
                    animTicks[i][k] = in.readByte();
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Starts a new game from the title menu.
     */
    public static void newGame() {
        GameWorld.loadDefData();
        GameWorld.loadQuests(0);
        GameWorld.loadMinimap();
        startGame();
    }

    /**
     * Continues the saved game.
     */
    public static void continueGame() {
        GameWorld.loadGame(false);
        GameWorld.loadMinimap();
        startGame();
    }

    private static void startGame() {
        BattleEngine.nextScript = -1;
        GameWorld.pendingGroup = -1;
        GameWorld.turnEndedId = -1;
        GameWorld.pendingCol = -1;
        GameWorld.pendingRow = -1;
        GameWorld.queuedItem = -1;
        // Clearing the layer makes enterGroup reload the map, which also rebuilds its entities and
        // spawn points for the new or loaded game.
        mapLayer = null;
        enterGroup();
        GameWorld.active = true;
        SoundPlayer.queue(0);
        // Only gameState is set here, so the next tick enters -4 through changeState.
        gameState = -4;
    }

    /**
     * Loads the movers of the hero's group, and its map when the group changed.
     */
    public static void enterGroup() {
        if (GameWorld.pendingGroup == 16) {
            // A blocked exit keeps the mover in this group, on the start point Mover.update gave it.
            GameWorld.updateQuest(GameWorld.units[GameWorld.activeIndex].questId, -1, -1, GameWorld.group, -1);
        }
        GameWorld.pendingGroup = -1;
        path = null;
        GameWorld.loadUnits();
        if (mapLayer == null || mapGroup != GameWorld.group) {
            loadMap(GameWorld.group);
        }
        if (GameWorld.group < 16) {
            // Two wandering movers of random kinds join every map of the world, away from the hero.
            for (int i = 0; i < 2; i++) {
                int x;
                int y;
                do {
                    // randomInt(w - 3) + 1 gives 1..w-2, so a wanderer never starts on the map
                    // border. The loop rejects towns and blocking tiles, occupied cells, and cells
                    // fewer than 4 steps from quest 0's position.
                    x = 1 + randomInt(mapWidth() - 3);
                    y = 1 + randomInt(mapHeight() - 3);
                } while (getTileType(getTile(mapLayer, x, y)) >= 3 || GameWorld.findEntity(GameWorld.units, x, y) != -1
                        || abs(x - GameWorld.getQuestX(0)) + abs(y - GameWorld.getQuestY(0)) < 4);
                Mover[] all = new Mover[GameWorld.units.length + 1];
                System.arraycopy(GameWorld.units, 0, all, 0, all.length - 1);
                // The wanderers get ids -100 and -101, which turnOrder ranks as 100 and 101.
                all[all.length - 1] = new Mover(-100 - i, x, y, 2, randomInt(BattleEngine.getUnitCount() - 2), 0);
                GameWorld.units = all;
            }
            GameWorld.sortEntities(GameWorld.units);
        }
        GameWorld.selectUnit(GameWorld.activeIndex, false);
        centerOn(GameWorld.units[GameWorld.activeIndex].pixelX, GameWorld.units[GameWorld.activeIndex].pixelY);
        // The camera snaps to the new view instead of scrolling in from the old group's position.
        cameraX = targetX;
        cameraY = targetY;
        needsRedraw = true;
    }

    private static void loadMap(int group) {
        try {
            DataInputStream in = openResource("map" + group);
            // The stream order is width, height, start column, start row, then the spawn count.
            // Slot 2 is filled once the count is read.
            levelInfo = new int[] {in.readUnsignedByte(), in.readUnsignedByte(), 0, in.readByte(), in.readByte()};
            levelInfo[2] = in.readByte();
            spawnPoints = readShorts(in, levelInfo[2] * 2);
            // This picks a spawn pair from 0 to count - 1. It gives 0 when there is one point or
            // none.
            spawnIndex = randomInt(levelInfo[2] - 1);
            int n = in.readByte();
            GameWorld.entities = new Sprite[n];
            for (int i = 0; i < n; i++) {
                GameWorld.entities[i] = new Sprite(in.readByte(), in.readByte(), in.readShort());
            }
            GameWorld.sortEntities(GameWorld.entities);
            // The layer is row-major, and getTile reads x + y * width.
            mapLayer = readBytes(in, levelInfo[0] * levelInfo[1]);
            mapGroup = group;
            in.close();
        } catch (Exception e) {
        }
    }

    // ------------------------------------------------------------------ loop, keys and paint

    public void run() {
        while (!MainMidlet.destroyed) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // The loop aims at 50 ms per step. A 20 ms step sleeps 30 ms, and a 60 ms step still
            // sleeps 5 ms so that key and paint events get the lock.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One step of the game: plays a queued track, enters a requested state and runs the screen
     * shown with the key pressed since the last step.
     */
    public static void tick() {
        // keyPressed, keyReleased and paint take the same lock, so a key or a frame never sees a
        // state half changed.
        synchronized (lock) {
            tickCount++;
            if (SoundPlayer.pendingTrack != -1) {
                int track = SoundPlayer.pendingTrack;
                SoundPlayer.pendingTrack = -1;
                SoundPlayer.play(track);
            }
            if (gameState != uiState) {
                changeState(gameState);
            }
            // Reading and clearing pressedKey together hands each press to exactly one step.
            int action = pressedKey;
            pressedKey = 0;
            if (uiState == -4) {
                mapStep(action);
            } else if (uiState == -1) {
                battleStep(action);
            } else {
                // Menus take single presses; a direction pressed here does not reach the map.
                pendingDir = 0;
                holdArmed = false;
                if (action != 0) {
                    screenKey(action);
                }
            }
            // holdArmed is cleared once the press has been used, and only then does a pending
            // release stop the move.
            if (releasePending && !holdArmed) {
                pendingDir = 0;
                releasePending = false;
            }
        }
    }

    private static void mapStep(int action) {
        // A script may leave the map. The return keeps the world from updating a map that is being
        // left.
        if (BattleEngine.nextScript != -1 || BattleEngine.scriptCount != 0) {
            BattleEngine.runScript();
            if (gameState != -4) {
                return;
            }
        }
        if (GameWorld.pendingGroup != -1) {
            enterGroup();
        }
        inputLocked = !GameWorld.units[GameWorld.activeIndex].active;
        GameWorld.updateWorld();
        if (gameState != -4) {
            return;
        }
        if (action == FIRE) {
            GameWorld.moveActiveUnit();
        } else if (action == LEFT_SOFT && !GameWorld.units[GameWorld.activeIndex].moving) {
            openMenu(GAME_MENU, -4);
        } else if (action == RIGHT_SOFT && GameWorld.group < 16) {
            gameState = 13;
        }
        SoundPlayer.queue(0);
    }

    private static void battleStep(int action) {
        BattleEngine.update(true);
        // The update can end the battle by changing state or clearing the units, and then the key
        // is dropped.
        if (gameState != -1 || BattleEngine.units == null) {
            return;
        }
        if (action == FIRE) {
            BattleEngine.checkPendingAction();
        } else if (action == RIGHT_SOFT) {
            openMenu(BATTLE_MENU, -1);
        } else if (action == LEFT_SOFT && (BattleEngine.phase & 0xf) == 1 && BattleEngine.units[BattleEngine.activeUnit].active
                && !BattleEngine.moveLocked) {
            openMenu(MAGIC, -1);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            int action = 0;
            try {
                // getGameAction throws for codes with no game action. Those codes count as no
                // action.
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
            // The soft keys have no game action and stand for themselves.
            pressedKey = (keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT) ? keyCode : action;
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
                // Arming the hold makes a release that comes before the next step still move once.
                // Clearing messageTime restarts the key repeat.
                pendingDir = action;
                holdArmed = true;
                releasePending = false;
                messageTime = 0;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            // A tap shorter than one step still moves once: the release waits for the press to
            // be used.
            if (holdArmed) {
                releasePending = true;
            } else {
                pendingDir = 0;
            }
        }
    }

    public void showNotify() {
        needsRedraw = true;
        repaint();
        SoundPlayer.resume();
    }

    protected void hideNotify() {
        // This remembers the track to resume when the canvas shows again: 1 in battle, 0
        // elsewhere.
        SoundPlayer.setResumeTrack(uiState == -1 ? 1 : 0);
        SoundPlayer.stop();
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            // Every screen is laid out for 240 x 320 and drawn whole into this image under the
            // lock before it is copied to the display.
            if (screen == null) {
                screen = Image.createImage(240, 320);
            }
            render(screen.getGraphics());
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the screen of the state shown.
     */
    public static void render(Graphics g) {
        if (uiState == -4 && GameWorld.units != null) {
            GameWorld.render(g);
        } else if (uiState == -1) {
            BattleEngine.paint(g);
        } else if (uiState == 9) {
            drawBox(g, messageTitle, messageText, messageLines);
            drawHud(g, -1, -1);
        } else if (uiState == 11) {
            // Fire on the last step raises effectQueue[0] to the step count before the map state
            // is entered. The clamp keeps a paint in between on the last step.
            int step = min(effectQueue[0], effectQueue[3] - 1);
            applyClip(g, fullClip);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawFrame(g, effectQueue[1], 120, effectQueue[2], Graphics.TOP | Graphics.HCENTER, fullClip, false);
            short[] body = startText(effectQueue[5 + 2 * step]);
            drawBox(g, effectQueue[4 + 2 * step], body, measureText(body, readWidth(layoutTable, 0) - 8));
        } else if (uiState == 14) {
            short[] body = rewardText();
            drawBox(g, 622, body, measureText(body, readWidth(layoutTable, 0) - 8));
        } else if (uiState == 12) {
            drawDetail(g, scrollDelta);
            scrollDelta = 0;
        } else if (uiState == 13) {
            drawMinimap(g);
        } else if (uiState == -3 || uiState == 10 || uiState == 8) {
            drawList(g);
        }
    }

    // ------------------------------------------------------------------ screens

    /**
     * Shows a message; fire closes it and enters next, or the title menu for an ending.
     */
    public static void showMessage(int textId, int titleId, boolean ending, int next) {
        showMessage(startText(textId), titleId, ending, next);
        // This is set after the call because the other overload resets dialogId to 0.
        dialogId = textId;
    }

    public static void showMessage(short[] text, int titleId, boolean ending, int next) {
        messageText = text == null ? new short[0] : text;
        // Minus 8 matches the 4-pixel inset on each side of the body clip in drawBox.
        messageLines = measureText(messageText, readWidth(layoutTable, 0) - 8);
        messageTitle = titleId;
        messageEnding = ending;
        messageNext = next;
        scrollPos = 0;
        dialogId = 0;
        gameState = 9;
    }

    private static void drawBox(Graphics g, int titleId, short[] body, short[] lines) {
        // rectAt gives {left, top, right, bottom}. Slot 0 is {10, 70, 230, 270}.
        int[] r = rectAt(layoutTable, 0);
        applyClip(g, fullClip);
        g.setColor(0x102040);
        g.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
        g.setColor(0xC0C0C0);
        // The -1 keeps the outline inside the filled area.
        g.drawRect(r[0], r[1], r[2] - r[0] - 1, r[3] - r[1] - 1);
        drawText(g, startText(titleId), 120, r[1] + 4, 1, fullClip, 1);
        int[] clip = {r[0] + 4, r[1] + 8 + lineHeight(), r[2] - 4, r[3] - 4};
        drawTextBlock(g, body, lines, scrollPos, clip, 0, 0, 0);
    }

    private static void openMenu(int id, int back) {
        menuId = id;
        menuBack = back;
        menuIndex = 0;
        short[][] items = new short[8][];
        int[] values = new int[8];
        int n = 0;
        if (id == TITLE_MENU || id == GAME_MENU || id == BATTLE_MENU) {
            int[] words = id == TITLE_MENU ? new int[] {601, 600, 602, 603}
                    : id == GAME_MENU ? new int[] {604, 605, 606, 602, 607} : new int[] {608, 609, 618};
            for (int i = 0; i < words.length; i++) {
                // Continue is offered only when a game was saved.
                if (words[i] != 601 || recordExists("GRS")) {
                    values[n] = words[i];
                    items[n++] = startText(words[i]);
                }
            }
        } else if (id == OPTIONS) {
            boolean[] on = {SoundPlayer.isSoundEnabled(), SoundPlayer.isVibrateEnabled(), BattleEngine.showGrid};
            for (n = 0; n < 3; n++) {
                values[n] = n;
                // Rows 612 to 614 each get the label for on (615) or off (616).
                items[n] = appendCode(startText(612 + n), on[n] ? 615 : 616, (byte) -1);
            }
        } else if (id == ARMY) {
            items = new short[GameWorld.getStat(0)][];
            values = new int[items.length];
            for (n = 0; n < items.length; n++) {
                values[n] = n;
                items[n] = appendCodes(startText(BattleEngine.getNameText(GameWorld.getSlotItem(0, n))),
                        toTextCodes("x" + GameWorld.getSlotCount(0, n)), (byte) -1);
            }
        } else if (id == EQUIPMENT) {
            items = new short[GameWorld.getStat(1)][];
            values = new int[items.length];
            for (n = 0; n < items.length; n++) {
                values[n] = n;
                int item = GameWorld.getSlotItem(1, n);
                items[n] = GameWorld.buildEquipName(item);
                if (equippedSlot((short) item) != -1) {
                    items[n] = appendCode(items[n], 623, (byte) -1);
                }
            }
        } else if (id == MAGIC) {
            items = new short[GameWorld.getItemCount() + GameWorld.getStat(2)][];
            values = new int[items.length];
            // Spells the hero's mana pays for come first, then the consumables of group 2.
            for (int i = 0; i < GameWorld.getItemCount(); i++) {
                int cost = GameWorld.getItemCost(i);
                if (cost > 0 && cost <= GameWorld.getMana()) {
                    // Item or spell index in bits 8 and up, bit 4 set for a consumable; choose ORs
                    // 2 into this to make the battle phase.
                    values[n] = i << 8;
                    items[n++] = appendCodes(startText(GameWorld.getItemName(i)), toTextCodes("(" + cost + ")"), (byte) -1);
                }
            }
            for (int i = 0; i < GameWorld.getStat(2); i++) {
                int item = GameWorld.getSlotItem(2, i);
                values[n] = item << 8 | 1 << 4;
                items[n++] = appendCodes(startText(GameWorld.getItemName(item)), toTextCodes("x" + GameWorld.getSlotCount(2, i)), (byte) -1);
            }
        }
        menuTexts = new short[n][];
        System.arraycopy(items, 0, menuTexts, 0, n);
        menuValues = values;
        gameState = (id == TITLE_MENU) ? -3 : 10;
        // uiState follows so that tick does not run changeState for the list. For the title menu
        // that would open the menu again and clear GameWorld.active.
        uiState = gameState;
    }

    private static void drawList(Graphics g) {
        applyClip(g, fullClip);
        g.setColor(0x101018);
        g.fillRect(0, 0, 240, 320);
        // The titles are indexed by menu id, and -1 shows no title for the title menu.
        int title = new int[] {-1, 23, 602, 605, 606, 23, 621, 619}[menuId];
        drawText(g, startText(title), 120, 30, 1, fullClip, 1);
        int y = 60;
        // Long lists scroll so that the chosen row stays on screen.
        for (int i = max(0, menuIndex - 7); i < menuTexts.length && y < 290; i++) {
            short[] lines = measureText(menuTexts[i], 200);
            // measureText gives one more entry than the number of lines.
            int h = (lines.length - 1) * lineHeight() + 6;
            if (i == menuIndex) {
                applyClip(g, fullClip);
                g.setColor(0x305080);
                g.fillRect(12, y - 3, 216, h);
            }
            drawTextBlock(g, menuTexts[i], lines, 0, new int[] {20, y, 220, y + h}, i == menuIndex ? 1 : 0, 0, 0);
            y += h + 4;
        }
        drawHud(g, -1, uiState == 10 ? 618 : -1);
    }

    private static void drawDetail(Graphics g, int scroll) {
        applyClip(g, fullClip);
        g.setColor(0x101018);
        g.fillRect(0, 0, 240, 320);
        if (menuId == ARMY) {
            short[] name = new short[textCodes.length - nameLines[0]];
            System.arraycopy(textCodes, nameLines[0], name, 0, name.length);
            drawText(g, name, 120, 30, 1, fullClip, 1);
            BattleEngine.drawUnitStats(g, detailData, 3, scroll);
            drawHud(g, -1, 618);
        } else {
            drawText(g, GameWorld.buildEquipName(GameWorld.getSlotItem(1, detailSlot)), 120, 30, 1, fullClip, 1);
            BattleEngine.drawEquipStats(g, detailData, 3, scroll);
            drawHud(g, 624, 618);
        }
    }

    private static void drawMinimap(Graphics g) {
        applyClip(g, fullClip);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawText(g, startText(620), 120, 30, 1, fullClip, 1);
        short[] joined = GameWorld.expandSelection(new short[0], GameWorld.group, 4);
        for (int i = 0; i < 16; i++) {
            int x = 40 + (i % 4) * 40;
            int y = 70 + (i / 4) * 40;
            g.setColor(findIndex(i, joined) != -1 ? 0x307030 : 0x202020);
            g.fillRect(x + 2, y + 2, 36, 36);
            g.setColor(0x80C080);
            // Each open exit (left, right, up, down) is drawn as a mark on the edge it opens.
            int[] marks = {0, 16, 4, 8, 36, 16, 4, 8, 16, 0, 8, 4, 16, 36, 8, 4};
            for (int b = 0; b < 4; b++) {
                if ((GameWorld.minimapData[i] >> b & 1) > 0) {
                    g.fillRect(x + marks[b * 4], y + marks[b * 4 + 1], marks[b * 4 + 2], marks[b * 4 + 3]);
                }
            }
            if (i == GameWorld.group) {
                Mover hero = GameWorld.units[GameWorld.activeIndex];
                // The dot marks the last active mover in the list, or the active index when none
                // is active. Its position is scaled from the map's size to the 36-pixel cell.
                for (int k = 0; k < GameWorld.units.length; k++) {
                    if (GameWorld.units[k].active) {
                        hero = GameWorld.units[k];
                    }
                }
                g.setColor(0xFFFF00);
                g.fillRect(x + 2 + hero.tileX * 36 / mapWidth() - 2, y + 2 + hero.tileY * 36 / mapHeight() - 2, 5, 5);
            }
        }
        drawHud(g, -1, 618);
    }

    private static short[] rewardText() {
        int level = effectQueue[1];
        switch (effectQueue[0]) {
            case 0:
                // These amounts must match screenKey case 14. At level 2 the reward is 7 units or
                // 1500 gold.
                return appendCodes(startText(BattleEngine.getNameText(effectQueue[2])), toTextCodes("x" + (5 + level)), (byte) -1);
            case 1:
                return GameWorld.buildEquipName(effectQueue[2]);
            case 2:
                return startText(GameWorld.getItemName(effectQueue[2]));
            default:
                return toTextCodes("" + 500 * (level + 1));
        }
    }

    private static int equippedSlot(short item) {
        for (int i = 0; i < GameWorld.equipSlots.length; i++) {
            if (GameWorld.equipSlots[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keys on the message, list, detail, minimap, sequence and reward screens.
     */
    private static void screenKey(int action) {
        if (uiState == 9) {
            if (action == FIRE) {
                dialogId = -1;
                gameState = messageEnding ? -3 : messageNext;
                if (messageEnding) {
                    GameWorld.resetState();
                }
            } else if (action == UP || action == DOWN) {
                // The scroll stays within 0..lines.length - 4.
                scrollPos = max(0, min(scrollPos + (action == UP ? -1 : 1), messageLines.length - 4));
            }
        } else if (uiState == 11) {
            // Fire advances the step, and after the last step the map is entered.
            if (action == FIRE && ++effectQueue[0] >= effectQueue[3]) {
                gameState = -4;
            }
        } else if (uiState == 14) {
            if (action == FIRE) {
                int level = effectQueue[1];
                if (effectQueue[0] == 0) {
                    GameWorld.addItem(0, effectQueue[2], 5 + level, 0);
                } else if (effectQueue[0] == 1 || effectQueue[0] == 2) {
                    GameWorld.addItem(effectQueue[0], effectQueue[2], 1, 0);
                } else {
                    GameWorld.gold += 500 * (level + 1);
                }
                gameState = -4;
            }
        } else if (uiState == 13) {
            gameState = -4;
        } else if (uiState == 12) {
            if (action == UP || action == DOWN) {
                scrollDelta = action == UP ? -1 : 1;
            } else if (action == RIGHT_SOFT) {
                openMenu(menuId, GAME_MENU);
            } else if (menuId == EQUIPMENT && (action == FIRE || action == LEFT_SOFT)) {
                short item = (short) GameWorld.getSlotItem(1, detailSlot);
                int slot = equippedSlot(item);
                // The left soft key discards the item. Fire unequips it, or puts it in the first
                // slot holding -1, and does nothing when no slot is free.
                if (action == LEFT_SOFT) {
                    GameWorld.removeItem(1, detailSlot);
                } else if (slot != -1) {
                    GameWorld.equipSlots[slot] = -1;
                } else if ((slot = equippedSlot((short) -1)) != -1) {
                    GameWorld.equipSlots[slot] = item;
                }
                openMenu(EQUIPMENT, -4);
            }
        } else if (action == UP) {
            // max(1, ...) avoids a modulo by 0 on an empty list. Moving up from row 0 wraps to the
            // last row.
            menuIndex = (menuIndex + menuTexts.length - 1) % max(1, menuTexts.length);
        } else if (action == DOWN) {
            menuIndex = (menuIndex + 1) % max(1, menuTexts.length);
        } else if (action == RIGHT_SOFT && uiState == 10) {
            // Options opened from the title menu return to it.
            if (menuId == OPTIONS && optionsBack == -3) {
                openMenu(TITLE_MENU, -3);
            } else if (menuId == ARMY || menuId == EQUIPMENT || menuId == OPTIONS) {
                openMenu(GAME_MENU, -4);
            } else {
                gameState = menuBack;
            }
        } else if (action == FIRE && menuTexts.length > 0) {
            choose(menuValues[menuIndex]);
        }
    }

    private static void choose(int value) {
        switch (menuId) {
            case TITLE_MENU:
            case GAME_MENU:
                if (value == 600) {
                    newGame();
                } else if (value == 601) {
                    continueGame();
                } else if (value == 602) {
                    optionsBack = menuId == TITLE_MENU ? -3 : -4;
                    openMenu(OPTIONS, optionsBack);
                } else if (value == 603) {
                    MainMidlet.instance.destroyApp(true);
                } else if (value == 604) {
                    showMessage(GameWorld.saveGame() ? 617 : 71, 79, false, -4);
                } else if (value == 605) {
                    openMenu(ARMY, GAME_MENU);
                } else if (value == 606) {
                    openMenu(EQUIPMENT, GAME_MENU);
                } else if (value == 607) {
                    GameWorld.resetState();
                    BattleEngine.nextScript = -1;
                    openMenu(TITLE_MENU, -3);
                }
                break;
            case OPTIONS:
                if (value == 0) {
                    SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
                } else if (value == 1) {
                    SoundPlayer.setVibrateEnabled(!SoundPlayer.isVibrateEnabled());
                } else {
                    BattleEngine.showGrid = !BattleEngine.showGrid;
                }
                // The menu is reopened so that the on/off labels change, and the row is kept.
                int row = menuIndex;
                openMenu(OPTIONS, optionsBack);
                menuIndex = row;
                break;
            case ARMY:
                scrollPos = 0;
                detailData = BattleEngine.buildUnitStats(GameWorld.getSlotItem(0, value), GameWorld.getSlotCount(0, value),
                        new int[] {GameWorld.getTotalAttack(), GameWorld.getTotalDefense(), GameWorld.getTotalAttack(), GameWorld.getTotalDefense()}, 3);
                gameState = uiState = 12;
                break;
            case EQUIPMENT:
                scrollPos = 0;
                detailSlot = value;
                int item = GameWorld.getSlotItem(1, value);
                // The low byte and the high byte of the slot item are passed separately.
                detailData = BattleEngine.buildEquipStats(item & 255, item >> 8, 3);
                gameState = uiState = 12;
                break;
            case BATTLE_MENU:
                gameState = -1;
                if (value == 608) {
                    BattleEngine.autoPlay = true;
                } else if (value == 609) {
                    BattleEngine.settleDeaths(true);
                    // Clearing the units makes battleStep skip input until the map state is
                    // entered.
                    BattleEngine.units = null;
                    route = null;
                    SoundPlayer.pause();
                    gameState = -4;
                }
                break;
            case MAGIC:
                BattleEngine.phase = value | 2;
                needsRedraw = true;
                gameState = -1;
                break;
            case ABILITIES:
                GameWorld.applyLevelUp(value);
                gameState = -4;
                break;
        }
    }

    // ------------------------------------------------------------------ map view and back buffer

    public static byte[] currentLayer() {
        return mapLayer;
    }

    public static int mapWidth() {
        return levelInfo[0];
    }

    public static int mapHeight() {
        return levelInfo[1];
    }

    public static int getTile(byte[] layer, int x, int y) {
        return layer[x + y * levelInfo[0]];
    }

    public static int tileAtIndex(byte[] layer, int i) {
        return layer[i];
    }

    /**
     * The low nibble of a tile is its type; types 4 and up block walking, 3 is a town.
     */
    public static int getTileType(int tile) {
        return tile & 15;
    }

    /**
     * Aims the camera so that the map pixel x, y is in the middle of the view.
     */
    public static void centerOn(int x, int y) {
        // The clamp keeps the view inside the map, and it gives 0 when the map is narrower than
        // the view. With a 40-column map, cameraX runs from 0 to (40 - 15) * 16 = 400, and
        // centring on x = 0 gives 8 - 120 = -112, which clamps to 0.
        targetX = max(0, min(x + tileWidth / 2 - viewCols * tileWidth / 2, (mapWidth() - viewCols) * tileWidth));
        targetY = max(0, min(y + tileHeight / 2 - viewRows * tileHeight / 2, (mapHeight() - viewRows) * tileHeight));
    }

    public static void scrollBy(int dx, int dy) {
        cameraX = max(0, min(cameraX + dx, (mapWidth() - viewCols) * tileWidth));
        cameraY = max(0, min(cameraY + dy, (mapHeight() - viewRows) * tileHeight));
        targetX = cameraX;
        targetY = cameraY;
    }

    /**
     * Moves the camera toward where centerOn aimed it, step pixels at most.
     */
    public static void animate(int step) {
        cameraX = approach(cameraX, targetX, step);
        cameraY = approach(cameraY, targetY, step);
    }

    public static int approach(int value, int target, int step) {
        // The camera moves at most step pixels per call and never passes the target.
        return value < target ? min(value + step, target) : max(value - step, target);
    }

    /**
     * Redraws the back buffer: the map view with its still sprites, or the bare battle board.
     */
    public static void refreshMap(boolean map) {
        if (backBuffer == null) {
            backBuffer = Image.createImage(240, 320);
            bufferGraphics = backBuffer.getGraphics();
        }
        Graphics g = bufferGraphics;
        // The translation is reset because a battle refresh leaves the buffer translated by the
        // board offset. Battle drawing into bufferGraphics then uses board coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        g.setColor(map ? 0 : 0x203018);
        g.fillRect(0, 0, 240, 320);
        if (!map) {
            g.translate(boardOffsetX, boardOffsetY);
            return;
        }
        int col = cameraX / tileWidth;
        int row = cameraY / tileHeight;
        // One extra row and column are drawn to cover tiles cut off when the camera is not aligned
        // to a tile.
        for (int r = row; r <= row + viewRows && r < mapHeight(); r++) {
            for (int c = col; c <= col + viewCols && c < mapWidth(); c++) {
                drawFrame(g, 300 + getTileType(getTile(mapLayer, c, r)), c * tileWidth - cameraX + originX, r * tileHeight - cameraY + originY, false, mapClip);
            }
        }
        // Sprites that are not animated stay in the back buffer; render draws the others.
        Sprite[][] lists = {GameWorld.entities, GameWorld.units};
        for (int k = 0; k < lists.length; k++) {
            for (int i = 0; lists[k] != null && i < lists[k].length; i++) {
                Sprite s = lists[k][i];
                if (!s.animated && s.frame != -1) {
                    s.draw(g, s.pixelX - cameraX + originX, s.pixelY - cameraY + originY, mapClip);
                }
            }
        }
    }

    /**
     * Redraws the back buffer after sprites left or entered the tiles of rect {x, y, w, h}.
     */
    public static void invalidate(int[] rect, boolean map) {
        refreshMap(map);
    }

    /**
     * Copies the back buffer to the screen inside clip.
     */
    public static void drawBackground(Graphics g, int[] clip) {
        if (backBuffer == null) {
            refreshMap(mapMode == -4);
        }
        applyClip(g, clip);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The auto battle screen: the board and what it is doing.
     */
    public static void drawAutoBattle(Graphics g) {
        drawBackground(g, fullClip);
        drawText(g, startText(608), 120, 160, 5, fullClip, 1);
    }

    public static void applyClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    }

    public static int[] intersect(int[] a, int[] b) {
        return new int[] {max(a[0], b[0]), max(a[1], b[1]), min(a[2], b[2]), min(a[3], b[3])};
    }

    // ------------------------------------------------------------------ frames and animations

    public static int frameHeight(int frame) {
        // The frame arrays all share one length, so frameStyle.length bounds each of them.
        return frame < 0 || frame >= frameStyle.length ? 0 : frameHeights[frame] & 255;
    }

    private static int frameWidth(int frame) {
        return frame < 0 || frame >= frameStyle.length ? 0 : frameWidths[frame] & 255;
    }

    /**
     * Draws a frame with its top left at x, y, or its top right when flipped.
     */
    public static void drawFrame(Graphics g, int frame, int x, int y, boolean flip, int[] clip) {
        drawFrame(g, frame, flip ? x - frameWidth(frame) : x, y, 0, clip, flip);
    }

    /**
     * Draws a frame at x, y placed by a Graphics anchor. Frames are plain boxes: the art is a
     * placeholder.
     */
    public static void drawFrame(Graphics g, int frame, int x, int y, int anchor, int[] clip, boolean flip) {
        if (frame < 0 || frame >= frameStyle.length || frameStyle[frame] == 2) {
            return;
        }
        int w = frameWidth(frame);
        int h = frameHeight(frame);
        // HCENTER is tested before RIGHT, and VCENTER before BOTTOM.
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        applyClip(g, clip);
        g.setColor(frameColour[frame]);
        // Style 2 is skipped above. Style 0 is filled, and any other style is drawn as an outline.
        if (frameStyle[frame] == 0) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    private static int animLength(int anim) {
        int total = 0;
        for (int i = 0; anim >= 0 && anim < animTicks.length && i < animTicks[anim].length; i++) {
            total += animTicks[anim][i];
        }
        return total;
    }

    /**
     * Draws the frame that animation anim, started at startTick, shows now; it repeats.
     */
    public static void drawAnimated(Graphics g, int anim, int x, int y, int startTick, boolean flip, int[] clip) {
        int total = animLength(anim);
        // An unknown or all-zero animation draws nothing, and this return stops the modulo by 0.
        if (total == 0) {
            return;
        }
        // The double modulo keeps t in 0..total-1 even when startTick is ahead of tickCount. For
        // example, with ticks {3, 2} and 8 ticks elapsed, t = 3 and frame 1 shows.
        int t = ((tickCount - startTick) % total + total) % total;
        int i = 0;
        while (t >= animTicks[anim][i]) {
            t -= animTicks[anim][i++];
        }
        drawFrame(g, animFrames[anim][i], x, y, flip, clip);
    }

    /**
     * True once animation anim started at startTick has played through.
     */
    public static boolean isAnimDone(int anim, int startTick) {
        // An unknown or empty animation has length 0, so it counts as done at once.
        return tickCount - startTick >= animLength(anim);
    }

    /**
     * The still frame of an animation key: its first frame.
     */
    public static int baseFrame(int key) {
        return key < 0 || key >= animFrames.length || animFrames[key].length == 0 ? -1 : animFrames[key][0];
    }

    // ------------------------------------------------------------------ text

    public static int lineHeight() {
        return font.getHeight();
    }

    /**
     * Text codes of a string: characters, -1 a space, -2 a new line (also written \n).
     */
    public static short[] toTextCodes(String s) {
        short[] codes = new short[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                codes[n++] = -2;
                i++;
            } else {
                // Both a real new line and the two characters \n become -2. The result is cut to
                // size because each \n pair gives one code.
                codes[n++] = (short) (c == ' ' ? -1 : c == '\n' ? -2 : c);
            }
        }
        return resize(codes, n);
    }

    /**
     * Text id from the text bank; -1 or an unknown id is empty.
     */
    public static short[] startText(int id) {
        return id < 0 || id >= texts.length ? new short[0] : toTextCodes(texts[id]);
    }

    public static short[] appendCode(short[] codes, int id, byte sep) {
        return appendCodes(codes, startText(id), sep);
    }

    /**
     * Joins two texts with sep between them: -1 a space, -2 a new line, 0 nothing.
     */
    public static short[] appendCodes(short[] codes, short[] more, byte sep) {
        int gap = (sep != 0) ? 1 : 0;
        short[] joined = resize(codes, codes.length + gap + more.length);
        if (gap == 1) {
            joined[codes.length] = sep;
        }
        System.arraycopy(more, 0, joined, codes.length + gap, more.length);
        return joined;
    }

    /**
     * Script and text ids are stored as the ids themselves.
     */
    public static int resolveIndex(int id) {
        return id;
    }

    private static int codeWidth(int code) {
        // Codes below -2 stand for frame -code and take that frame's width.
        return code >= 0 ? font.charWidth((char) code) : code == -1 ? font.charWidth(' ') : code == -2 ? 0 : frameWidth(-code);
    }

    public static int textWidth(short[] codes, int from, int length) {
        int w = 0;
        for (int i = from; i < from + length; i++) {
            w += codeWidth(codes[i]);
        }
        return w;
    }

    /**
     * Lines of codes wrapped at width: the start of each line, then the end.
     */
    public static short[] measureText(short[] codes, int width) {
        return wrapLines(codes, 0, codes.length, width);
    }

    /**
     * Lines of codes[from..to) wrapped at width, breaking after spaces where it can: the start of
     * each line, then the end.
     */
    public static short[] wrapLines(short[] codes, int from, int to, int width) {
        // The result holds n + 1 entries for n lines, and line k covers codes[lines[k], lines[k +
        // 1]).
        short[] lines = new short[] {(short) from};
        int start = from;
        int space = -1;
        int x = 0;
        for (int i = from; i < to; i++) {
            int w = codeWidth(codes[i]);
            if (codes[i] == -2) {
                // A new-line code stays at the end of the line before it and has no width.
                start = i + 1;
                lines = spliceShorts(lines, new short[] {(short) start}, lines.length, 0, 1);
                space = -1;
                x = 0;
                continue;
            }
            // The i > start test keeps at least one code on every line, so a code wider than width
            // still advances. The break falls after the last space on the line, or before code i
            // when the line has no space.
            if (x + w > width && i > start) {
                start = space > start ? space + 1 : i;
                lines = spliceShorts(lines, new short[] {(short) start}, lines.length, 0, 1);
                // The codes carried onto the new line start its width. For example, carrying "ab"
                // gives their width before code i is added.
                x = textWidth(codes, start, i - start);
                space = -1;
            }
            if (codes[i] == -1) {
                space = i;
            }
            x += w;
        }
        return spliceShorts(lines, new short[] {(short) to}, lines.length, 0, 1);
    }

    private static void drawCodes(Graphics g, short[] codes, int from, int to, int x, int y, int colour, int[] clip) {
        for (int i = from; i < to; i++) {
            if (codes[i] >= 0) {
                // The clip, font and colour are set again for each character because drawFrame
                // changes the clip and colour.
                applyClip(g, clip);
                g.setFont(font);
                // & 3 keeps any colour number within the four text colours.
                g.setColor(textColours[colour & 3]);
                g.drawChar((char) codes[i], x, y, Graphics.TOP | Graphics.LEFT);
            } else if (codes[i] < -2) {
                drawFrame(g, -codes[i], x, y, false, clip);
            }
            x += codeWidth(codes[i]);
        }
    }

    /**
     * Draws one line of codes at x, y; anchor bits: 1 centred, 2 right, 4 middle, 8 bottom.
     */
    public static void drawText(Graphics g, short[] codes, int x, int y, int anchor, int[] clip, int colour) {
        int w = textWidth(codes, 0, codes.length);
        x -= (anchor & 1) != 0 ? w / 2 : (anchor & 2) != 0 ? w : 0;
        y -= (anchor & 4) != 0 ? lineHeight() / 2 : (anchor & 8) != 0 ? lineHeight() : 0;
        drawCodes(g, codes, 0, codes.length, x, y, colour, clip);
    }

    /**
     * Draws the lines of codes that fit in clip from line scroll + delta, and returns that
     * scroll position kept within the text.
     */
    public static int drawTextBlock(Graphics g, short[] codes, short[] lines, int scroll, int[] clip, int colour, int delta, int anchor) {
        int rows = (clip[3] - clip[1]) / lineHeight();
        // The scroll is kept where a full clip of lines still shows.
        scroll = max(0, min(scroll + delta, lines.length - 1 - rows));
        for (int i = 0; i < rows && scroll + i < lines.length - 1; i++) {
            int x = clip[0];
            if (anchor == 1) {
                x = (clip[0] + clip[2] - textWidth(codes, lines[scroll + i], lines[scroll + i + 1] - lines[scroll + i])) / 2;
            }
            drawCodes(g, codes, lines[scroll + i], lines[scroll + i + 1], x, clip[1] + i * lineHeight(), colour, clip);
        }
        return scroll;
    }

    /**
     * Draws codes at the top left of slot of a layout table.
     */
    public static void drawMessage(Graphics g, short[] codes, int[] layout, int slot, int[] clip, int colour) {
        drawCodes(g, codes, 0, codes.length, readX(layout, slot), layout[(slot << 2) + 1], colour, intersect(rectAt(layout, slot), clip));
    }

    /**
     * A value for drawGlyph: a stat shown as its base and, when it has one that differs, its
     * total.
     */
    public static int statGlyph(int base, int total) {
        // The base goes in bits 10 and up and the total in the low 10 bits, so the total must be
        // 0..1023. -1 - makes the result negative and keeps it apart from text ids. For example,
        // base 12 and total 15 give -1 - 12303 = -12304.
        return -1 - (base << 10 | (total & 1023));
    }

    /**
     * Draws text id, or a stat made by statGlyph.
     */
    public static void drawGlyph(Graphics g, int id, int x, int y, int anchor, int[] clip, int colour) {
        int v = -1 - id;
        // The total is left out when it is 0 or equal to the base. -12304 shows "12 (15)".
        drawText(g, id >= 0 ? startText(id) : toTextCodes((v >> 10) + ((v & 1023) != 0 && (v >> 10) != (v & 1023) ? " (" + (v & 1023) + ")" : "")), x, y, anchor, clip, colour);
    }

    /**
     * Draws text id at x, y, or in the middle of the top bar for -1, -1.
     */
    public static void drawCaption(Graphics g, int id, int x, int y) {
        // Anchor 5 is centred and middle.
        drawText(g, startText(id), x < 0 ? 60 : x, y < 0 ? 12 : y, 5, fullClip, 1);
    }

    /**
     * The soft-key bar with the two labels (-1 none).
     */
    public static void drawHud(Graphics g, int left, int right) {
        applyClip(g, fullClip);
        g.setColor(0x202030);
        g.fillRect(0, 300, 240, 20);
        // Anchor 8 aligns the label bottom-left, and 10 aligns it bottom-right.
        drawText(g, startText(left), 4, 318, 8, fullClip, 1);
        drawText(g, startText(right), 236, 318, 10, fullClip, 1);
    }

    public static int readX(int[] layout, int slot) {
        return layout[slot << 2];
    }

    /**
     * The width of a layout slot.
     */
    public static int readWidth(int[] layout, int slot) {
        return layout[(slot << 2) + 2];
    }

    public static int[] rectAt(int[] layout, int slot) {
        int i = slot << 2;
        return new int[] {layout[i], layout[i + 1], layout[i] + layout[i + 2], layout[i + 1] + layout[i + 3]};
    }

    // ------------------------------------------------------------------ numbers and arrays

    /**
     * A random number from 0 to n inclusive; 0 for n below 1.
     */
    public static int randomInt(int n) {
        return n <= 0 ? 0 : rnd.nextInt(n + 1);
    }

    public static int randomBits() {
        return rnd.nextInt();
    }

    /**
     * Folds the bytes of v into a number from 0 to 3.
     */
    public static int mixBits(int v) {
        // The four bytes are XORed, and the low two bits are kept.
        return (v ^ v >>> 8 ^ v >>> 16 ^ v >>> 24) & 3;
    }

    /**
     * Movers take their map turns in the order of their ids; wandering movers' negative ids
     * count after the quests.
     */
    public static int turnOrder(int id) {
        return id < 0 ? -id : id;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static boolean inBounds(int x, int y, int width, int height) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /**
     * Copies bytes into an array of length n.
     */
    public static byte[] resize(byte[] src, int n) {
        byte[] dst = new byte[n];
        System.arraycopy(src, 0, dst, 0, min(n, src.length));
        return dst;
    }

    public static short[] resize(short[] src, int n) {
        short[] dst = new short[n];
        System.arraycopy(src, 0, dst, 0, min(n, src.length));
        return dst;
    }

    public static int[] resize(int[] src, int n) {
        int[] dst = new int[n];
        System.arraycopy(src, 0, dst, 0, min(n, src.length));
        return dst;
    }

    public static byte[] removeBytes(byte[] src, int pos, int count) {
        return spliceBytes(src, new byte[0], pos, count, 1);
    }

    /**
     * Removes count * size entries at pos, then inserts insert there.
     */
    public static byte[] spliceBytes(byte[] src, byte[] insert, int pos, int count, int size) {
        // count * size entries are removed at pos. wrapLines appends by inserting at the end with
        // count 0.
        byte[] dst = new byte[src.length - count * size + insert.length];
        copySplice(src, src.length, insert, insert.length, pos, count * size, dst);
        return dst;
    }

    public static short[] spliceShorts(short[] src, short[] insert, int pos, int count, int size) {
        short[] dst = new short[src.length - count * size + insert.length];
        copySplice(src, src.length, insert, insert.length, pos, count * size, dst);
        return dst;
    }

    public static int[] splice(int[] src, int[] insert, int pos, int count, int size) {
        int[] dst = new int[src.length - count * size + insert.length];
        copySplice(src, src.length, insert, insert.length, pos, count * size, dst);
        return dst;
    }

    private static void copySplice(Object src, int length, Object insert, int inserted, int pos, int cut, Object dst) {
        System.arraycopy(src, 0, dst, 0, pos);
        System.arraycopy(insert, 0, dst, pos, inserted);
        System.arraycopy(src, pos + cut, dst, pos + inserted, length - pos - cut);
    }

    public static int findIndex(int value, short[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorts sprites by keys, smallest first, keeping the order of equal keys.
     */
    public static void sortByKeys(Sprite[] sprites, int[] keys) {
        for (int i = 1; i < sprites.length; i++) {
            // This is an insertion sort that swaps keys along with sprites, so keys comes back
            // sorted. Equal keys are never swapped.
            for (int k = i; k > 0 && keys[k - 1] > keys[k]; k--) {
                int key = keys[k];
                keys[k] = keys[k - 1];
                keys[k - 1] = key;
                Sprite s = sprites[k];
                sprites[k] = sprites[k - 1];
                sprites[k - 1] = s;
            }
        }
    }

    // ------------------------------------------------------------------ paths

    /**
     * Offsets {dx, dy, ...} of a cell's neighbours: on the hex board (hex 1) odd rows are shifted
     * half a tile right; on the map the four sides.
     */
    public static byte[] neighborOffsets(int row, int hex) {
        if (hex != 1) {
            return new byte[] {0, -1, -1, 0, 1, 0, 0, 1};
        }
        // On even rows the two upper and two lower neighbours sit at dx -1 and 0. On odd rows they
        // sit at 0 and +1.
        return (row % 2 != 0) ? new byte[] {-1, 0, 1, 0, 0, -1, 1, -1, 0, 1, 1, 1}
                : new byte[] {-1, 0, 1, 0, -1, -1, 0, -1, -1, 1, 0, 1};
    }

    /**
     * Writes distance + 1 into the cells reached from the start, stopping at the goal (-1: none).
     * Cells are 0 blocked, positive free, negative foes, which are reached but not passed; the
     * sign is kept. A flying pace (above 0) passes over every cell.
     */
    public static void fillGrid(byte[] grid, int width, int goalCol, int goalRow, int startCol, int startRow, int pace, int hex) {
        // This is a breadth-first search, so every cell is queued once and a queue as long as the
        // grid is enough. seen is kept apart from grid because unreached cells still hold their
        // kinds.
        int start = startCol + startRow * width;
        int goal = goalCol < 0 ? -1 : goalCol + goalRow * width;
        boolean[] seen = new boolean[grid.length];
        int[] queue = new int[grid.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        seen[start] = true;
        grid[start] = 1;
        while (head < tail) {
            int cell = queue[head++];
            // The search stops when the goal leaves the queue. Cells farther out may keep their
            // kinds.
            if (cell == goal) {
                break;
            }
            // A foe is reached but does not spread the search unless the mover flies.
            if (grid[cell] < 0 && pace == 0) {
                continue;
            }
            int next = abs(grid[cell]) + 1;
            byte[] offsets = neighborOffsets(cell / width, hex);
            for (int i = 0; i < offsets.length; i += 2) {
                int col = cell % width + offsets[i];
                int row = cell / width + offsets[i + 1];
                int n = col + row * width;
                if (!inBounds(col, row, width, grid.length / width) || seen[n] || (grid[n] == 0 && pace == 0)) {
                    continue;
                }
                seen[n] = true;
                // A foe keeps its sign, so -4 means a foe reached at distance 3. abs() lets the
                // search carry on from it when flying.
                grid[n] = (byte) (grid[n] < 0 ? -next : next);
                queue[tail++] = n;
            }
        }
    }

    /**
     * The route from x0, y0 to x1, y1 on the battle board (hex 1) or the map: column,row pairs
     * from the step after the start up to the goal, which may hold a foe or a mover. An
     * unreachable goal gives the route to the reached cell nearest to it; null when the goal is
     * the start. Flying and jumping units (pace above 0) go straight to the goal, or to a free cell
     * beside a foe, with the extra landing steps that BattleEngine.planMove trims off.
     */
    public static byte[] findRoute(int x0, int y0, int x1, int y1, int pace, int hex) {
        // The result never includes the start cell, and it is null when start and goal are the
        // same. On the battle board the grid is 7 columns wide. On the map it is as wide as the
        // map.
        if (x0 == x1 && y0 == y1) {
            return null;
        }
        int width = hex == 1 ? 7 : mapWidth();
        byte[] grid = hex == 1 ? BattleEngine.buildTerrainMap() : GameWorld.buildTileGrid(mapLayer);
        int goal = x1 + y1 * width;
        // An empty walkable goal is marked -100 so that the search can step onto it but not past
        // it. A goal still holding -100 after fillGrid was never reached.
        if (hex != 1 && grid[goal] == 0 && getTileType(mapLayer[goal]) < 4) {
            grid[goal] = -100;
        }
        // This keeps the cell kinds from before the search, because fillGrid overwrites grid with
        // distances.
        byte[] terrain = resize(grid, grid.length);
        fillGrid(grid, width, x1, y1, x0, y0, pace, hex);
        if (pace > 0) {
            // For a free goal the route is the goal written twice. The second entry is the extra
            // landing step.
            if (terrain[goal] > 0) {
                return new byte[] {(byte) x1, (byte) y1, (byte) x1, (byte) y1};
            }
            int best = -1;
            byte[] offsets = neighborOffsets(y1, hex);
            for (int i = 0; i < offsets.length; i += 2) {
                int col = x1 + offsets[i];
                int row = y1 + offsets[i + 1];
                // For a foe goal the route lands on the free neighbour that the search reached
                // soonest. It goes straight to the goal when the start already borders it.
                if (inBounds(col, row, width, 7) && (col == x0 && row == y0
                        || terrain[col + row * width] > 0 && (best == -1 || grid[col + row * width] < grid[best]))) {
                    best = col + row * width;
                    if (col == x0 && row == y0) {
                        return new byte[] {(byte) x1, (byte) y1};
                    }
                }
            }
            return best == -1 ? new byte[] {(byte) x1, (byte) y1}
                    : new byte[] {(byte) (best % width), (byte) (best / width), (byte) x1, (byte) y1};
        }
        int cell = goal;
        // For an unreached goal the route targets the reached cell closest to the goal by squared
        // distance. The start cell is the first candidate, and on a tie the earlier cell is kept.
        if (abs(grid[goal]) < 1 || abs(grid[goal]) > 99) {
            cell = x0 + y0 * width;
            for (int i = 0; i < grid.length; i++) {
                int d = (i % width - x1) * (i % width - x1) + (i / width - y1) * (i / width - y1);
                int b = (cell % width - x1) * (cell % width - x1) + (cell / width - y1) * (cell / width - y1);
                if (grid[i] > 0 && grid[i] < 100 && d < b) {
                    cell = i;
                }
            }
        }
        // A cell holding distance value d lies d - 1 steps from the start. For example, value 4
        // gives 3 steps in 6 bytes. The steps are written from the end back toward the start.
        byte[] steps = new byte[2 * (abs(grid[cell]) - 1)];
        for (int n = steps.length; n > 0; n -= 2) {
            steps[n - 2] = (byte) (cell % width);
            steps[n - 1] = (byte) (cell / width);
            byte[] offsets = neighborOffsets(cell / width, hex);
            for (int i = 0; i < offsets.length; i += 2) {
                int col = cell % width + offsets[i];
                int row = cell / width + offsets[i + 1];
                // Only positive values equal to one less are followed, so the walk back never
                // passes through a foe cell.
                if (inBounds(col, row, width, grid.length / width) && grid[col + row * width] == abs(grid[cell]) - 1) {
                    cell = col + row * width;
                    break;
                }
            }
        }
        return steps;
    }

    // ------------------------------------------------------------------ resources and records

    public static DataInputStream openResource(String name) {
        InputStream in = GameUtil.class.getResourceAsStream("/" + name);
        return new DataInputStream(in);
    }

    public static byte[] readBytes(DataInputStream in, int n) throws java.io.IOException {
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }

    public static short[] readShorts(DataInputStream in, int n) throws java.io.IOException {
        short[] data = new short[n];
        for (int i = 0; i < n; i++) {
            data[i] = in.readShort();
        }
        return data;
    }

    /**
     * Writes the bytes as record 1 of record store name.
     */
    public static boolean saveRecord(ByteArrayOutputStream bytes, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Record ids start at 1, so the first record added is overwritten in place.
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean recordExists(String name) {
        // listRecordStores gives null when there are no stores.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
