import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one canvas. It loads the tables, runs the game loop, owns every screen (title, map,
 * menus, shops, battles) and the boxes drawn over them, and holds the state the other classes
 * share through its static members.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Screens held in currentScreen. Any other id is a story page read from /story/<id>.
    private static final int TITLE = 1;
    private static final int MAP = 3;
    private static final int PAGE = 5;
    private static final int MENU = 12;
    private static final int EQUIP = 13;
    private static final int SHOP = 14;
    private static final int BAG = 17;
    private static final int LEVEL_UP = 27;
    private static final int SLOTS = 30;
    private static final int SMS = 32;
    private static final int BATTLE = 36;
    private static final int RESULT = 37;
    private static final int DEFEAT = 38;

    // Key bits: digit d is bit d + 1, the joystick bits 11 to 15, the soft keys bits 18 and 19.
    private static final int UP = 2048 | 8;
    private static final int DOWN = 4096 | 512;
    private static final int LEFT = 8192 | 32;
    private static final int RIGHT = 16384 | 128;
    private static final int OK = 32768 | 64 | 262144;
    private static final int BACK = 524288;
    private static final int KEY0 = 2;

    private static final int FRAME_MS = 50;
    private static final int WHITE = 0xffffff;
    private static final int YELLOW = 0xffff00;
    /** Colours of the capital-letter codes in displayed text, in the order of "RYGCW". */
    private static final int[] CODE_COLORS = { 0xff4040, YELLOW, 0x40ff40, 0x40ffff, WHITE };

    private static final String[] TITLE_ROWS = { "新游戏", "继续游戏", "退出游戏" };
    private static final String[] MENU_ROWS = { "状态", "物品", "装备", "法术", "任务", "系统", "商城" };
    private static final String[] SYSTEM_ROWS = { "音量", "存档", "回到标题" };
    /** Equip slot names; the slot is the item subtype, and slot 4 is the second 法宝. */
    private static final String[] SLOT_NAMES = { "头盔", "法宝", "衣甲", "鞋子", "法宝二", "披风", "武器" };
    /** Item.describe attributes: the bag, and equipment and shops (with the price). */
    private static final int[] BAG_ATTRS = { 0, 2, 5, 12, 13, 11 };
    private static final int[] GEAR_ATTRS = { 1, 3, 6, 7, 8, 12, 13, 11, 10 };

    /**
     * SMS offers, three ints each: the showOffer number, the BuyThread reward (subState2) and the
     * 1-based SMS slot. Offers 19 and 24 take their question from confirmText.
     */
    private static final int[] OFFERS = { 1, 1, 2, 3, 3, 2, 4, 6, 2, 5, 5, 1, 7, 7, 1, 8, 8, 1, 9, 9, 1, 11, 11, 2,
            12, 12, 3, 13, 13, 3, 18, 18, 2, 19, 26, 1, 20, 20, 1, 21, 21, 3, 22, 22, 2, 23, 23, 2, 24, 26, 1, 27, 27, 1 };
    private static final String[] OFFER_TEXTS = { "学会乾坤大挪移即可开启黄金宝箱，是否学习？", "学会乾坤大挪移即可开启黄金宝箱，是否学习？",
            "学会乾坤大挪移即可找到黄金宝箱，是否学习？", "银两不足，是否购买50000银两？", "购买50000银两？", "购买10个彩矿？", "开启即时存盘？",
            "开启双倍经验？", "开启终极法宝金钟罩？", "购买10个黄金宝箱？", "开启第二法宝位置？", "", "声望增加100并得到黄金宝箱一个？",
            "购买高级套装？", "学习乾坤大挪移？", "开启第三位成员参战？", "", "全员倒下，是否补满全员的数值？" };
    /** The offers the SMS shop lists. */
    private static final int[] SMS_ROWS = { 7, 8, 11, 12, 13, 20, 21, 22 };

    // ---- State shared with the other classes through static access.
    public static GameCanvas instance;
    public static int currentScreen = TITLE;
    public static Hero player;
    public static TileMap camera;
    public static ScriptRunner scene;
    public static PathWorker pathWorker;
    public static Vector sprites = new Vector();
    public static Font font;
    public static int fontHeight;
    /** Paid SMS features: 1 double experience, 2 golden bell, 3 third member, 4 instant save, 5 second 法宝, 6 chest power. */
    public static boolean[] flags = new boolean[7];
    /** The golden bell is switched on; key 0 switches it. */
    public static boolean goldenBellOn;
    /** While set, the camera follows an NPC's scripted walk instead of the hero. */
    public static boolean cameraFollowsNpc;
    /** The phase of a won battle's result screen. */
    public static int resultPhase;
    public static boolean cheatEnabled;
    /** The number of NPCs and monsters on the map. */
    public static int actorCount;
    public static boolean dialogOpen;
    public static boolean paused;
    /** A display mode set by hero states that Hero does not handle; 6 and 16 hide the hero. */
    public static int heroDisplayMode;

    // ---- State reached through instance, game or canvas.
    public HanMid midlet;
    /** The map is live: the script steps and monsters act only while it is set. */
    public boolean mapActive;
    public boolean active;
    /** The party slot the menus show; also the counter of script effects and hero state 101. */
    public int timer;
    /** A running script effect: 1 a curtain rising from timer, 2 a mark above the hero at timer. */
    public int scriptEffect;
    /** The sound volume, 0 (silent) to 5. */
    public int volume = 3;
    /** The canvas is on screen, so music may play. */
    public boolean onScreen;
    public StringBuffer textBuffer = new StringBuffer();
    public int loadProgress;
    public int[][] markerData;
    public short[] savedMapState;
    public Image highlightImage;
    public Image shadowImage;
    public BinAnimation markerAnimation;
    public BinAnimation buttonAnim;
    public BinAnimation saveTipAnimation;
    public Vector effects = new Vector();
    public Vector decorations = new Vector();
    public boolean inShop;
    public boolean textBoxOpen;
    public String confirmText;
    public String[] messageLines;
    public Vector entries = new Vector();
    public int scrollPos;
    public int menuState;
    /** The screen to return to after an SMS purchase. */
    public int cursorMode = MAP;
    public int phase;
    public Image avatar;
    public BattleScene currentPanel;
    public boolean inSubScreen;
    public Image frameImage;
    public Image cursorImage;
    public int skillListHeight;
    public int skillInfoHeight;
    public int skillPanelY;
    public int fightType;
    public SmsShop shop = new SmsShop();
    /** Sends made per SMS slot for the purchase in progress. */
    public int[] buffer = new int[3];
    public int subState2;
    public int cost;
    public int counterA;
    public int animOffset;
    public int counterC;
    public String[] itemData;
    public boolean busy2;
    public String detailText;

    // ---- The canvas's own state.
    private final Thread loop;
    private int newKeys;
    private int frameKeys;
    private int heldKeys;
    private MidiPlayer music;
    private MapMarker[] markers = new MapMarker[0];
    /** A map change waiting for the frame's end: map, scroll x and y in pixels, tile x and y, facing. */
    private int[] pendingMap;
    private boolean pendingByScript;
    private boolean stepping;
    private Monster pendingEncounter;
    private ScriptRunner pendingScriptFight;
    private int pendingFacing = -1;
    private String[] textLines;
    private String speaker;
    private Image portrait;
    private boolean textWaiting;
    private boolean textByScript;
    private String[] dialogLines;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private boolean dialogAsks;
    private boolean dialogReleases;
    private int promptState;
    private String[] pageLines;
    private int pageReturn;
    private String bannerText;
    private int bannerTimer;
    private int offerState;
    private int failedOffer;
    private boolean purchasing;
    private int purchaseSlot;
    private int[] packets = new int[3];
    private int sendCount;
    private boolean slotLoad;
    private boolean saveFree;
    private int slotReturn;
    private boolean menuByScript;
    private int shopKind;
    private int equipSlot;
    private TreasureBox bagChest;

    public GameCanvas(HanMid midlet) {
        setFullScreenMode(true);
        instance = this;
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        Item.load();
        MagicData.loadMagicData();
        Monster.loadAll();
        Npc.loadNpcData();
        TaskManager.loadTasks();
        TreasureBox.initStates();
        camera = new TileMap();
        scene = new ScriptRunner(this);
        pathWorker = new PathWorker();
        pathWorker.start();
        shadowImage = GameUtils.loadImage("/other/shadow");
        highlightImage = GameUtils.loadImage("/other/highlight");
        frameImage = GameUtils.loadImage("/other/frame");
        markerAnimation = new BinAnimation("/other/marker");
        buttonAnim = new BinAnimation("/other/button");
        saveTipAnimation = new BinAnimation("/other/savetip");
        for (int i = 0; i < packets.length; i++) {
            packets[i] = shop.baseCost(i);
        }
        loadSmsState();
        loop = new Thread(this);
        loop.start();
        byte[] saved = GameUtils.loadRecord("flags", 1);
        if (saved != null && saved.length == flags.length + 1) {
            for (int i = 0; i < flags.length; i++) {
                flags[i] = saved[i] != 0;
            }
            goldenBellOn = saved[flags.length] != 0;
        }
    }

    protected void showNotify() {
        onScreen = true;
        if (music != null) {
            music.play();
        }
    }

    protected void hideNotify() {
        onScreen = false;
        if (music != null) {
            music.stop();
        }
    }

    /**
     * The loop runs once HanMid holds the canvas, and ends when HanMid drops it.
     */
    public void run() {
        while (midlet.canvas != this) {
            Thread.yield();
        }
        while (midlet.canvas == this) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                frameKeys = newKeys;
                newKeys = 0;
            }
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        stopMusic();
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        newKeys |= bit;
        heldKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0 + 1);
        }
        if (keyCode == -6) {
            return 1 << 18;
        }
        if (keyCode == -7) {
            return 1 << 19;
        }
        try {
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 1 << 11;
            case Canvas.DOWN:
                return 1 << 12;
            case Canvas.LEFT:
                return 1 << 13;
            case Canvas.RIGHT:
                return 1 << 14;
            case Canvas.FIRE:
                return 1 << 15;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    /** A key of the mask was pressed since the last frame. */
    public static boolean isKeyPressed(int mask) {
        return (instance.frameKeys & mask) != 0;
    }

    /** A key of the mask is held, or was tapped since the last frame. */
    public static boolean isKeyDown(int mask) {
        return ((instance.heldKeys | instance.frameKeys) & mask) != 0;
    }

    private void tick() {
        if (textWaiting) {
            if (isKeyPressed(OK)) {
                textWaiting = false;
                if (textByScript) {
                    scene.halted = false;
                } else {
                    unloadText();
                }
            }
        } else if (dialogOpen) {
            if (isKeyPressed(OK)) {
                closeDialog(true);
            } else if (isKeyPressed(BACK)) {
                closeDialog(false);
            }
        } else if (promptState != 0) {
            if (promptState == 3 && isKeyPressed(OK)) {
                clearLines();
            }
        } else if (currentPanel == null) {
            update();
        } else if (currentScreen == RESULT) {
            updateResult();
        } else if (currentScreen == DEFEAT) {
            if (isKeyPressed(OK)) {
                currentPanel.release();
                currentPanel = null;
                currentScreen = TITLE;
                scrollPos = 0;
            }
        } else {
            currentPanel.update();
        }
    }

    /**
     * The frame's update of the current screen. A battle hands it over while inSubScreen is set.
     */
    public void update() {
        switch (currentScreen) {
        case TITLE:
            scrollPos = moveCursor(scrollPos, TITLE_ROWS.length);
            if (isKeyPressed(OK)) {
                if (scrollPos == 0) {
                    newGame();
                } else if (scrollPos == 1) {
                    startGame(true);
                } else {
                    midlet.destroyApp(true);
                }
            }
            break;
        case MAP:
            updateMap();
            break;
        case PAGE:
            if (isKeyPressed(OK)) {
                avatar = null;
                currentScreen = pageReturn;
                scene.halted = false;
            }
            break;
        case MENU:
            updateMenu();
            break;
        case EQUIP:
            updateEquip();
            break;
        case SHOP:
            updateShop();
            break;
        case BAG:
            scrollPos = moveCursor(scrollPos, entries.size());
            if (isKeyPressed(BACK) || isKeyPressed(OK) && entries.size() > 0) {
                inSubScreen = false;
                currentScreen = BATTLE;
                currentPanel.setScene(isKeyPressed(BACK) ? 0 : 11);
            }
            break;
        case SLOTS:
            updateSlots();
            break;
        case SMS:
            scrollPos = moveCursor(scrollPos, SMS_ROWS.length);
            if (isKeyPressed(OK)) {
                showOffer(SMS_ROWS[scrollPos]);
            } else if (isKeyPressed(BACK)) {
                inSubScreen = false;
                currentScreen = currentPanel != null ? BATTLE : cursorMode == SMS ? MAP : cursorMode;
            }
            break;
        case LEVEL_UP:
            if (isKeyPressed(OK)) {
                currentScreen = cursorMode;
            }
            break;
        default:
            if (isKeyPressed(OK)) {
                pageLines = null;
                currentScreen = MAP;
            }
        }
    }

    private static int moveCursor(int pos, int count) {
        return moveCursor(pos, count, UP, DOWN);
    }

    /** The cursor steps back with one key and on with the other, wrapping round the count. */
    private static int moveCursor(int pos, int count, int back, int on) {
        if (count == 0) {
            return 0;
        }
        if (isKeyPressed(back)) {
            return (pos + count - 1) % count;
        }
        if (isKeyPressed(on)) {
            return (pos + 1) % count;
        }
        return pos;
    }

    // ------------------------------------------------------------------ the map world

    private void newGame() {
        player = new StoryEventScript();
        Npc.initStateFlags();
        TaskManager.resetTasks();
        TreasureBox.initStates();
        Monster.killCounts = new byte[Monster.names.length];
        StoryEventScript.eventParams = null;
        SavePoint.firstVisit = true;
        ScriptRunner.sachetResult = 0;
        scene = new ScriptRunner(this);
        scene.registers[10] = 1;
        phase = 0;
        player.initData();
        pendingMap = new int[] { 1, 0, 0, 8, 7, 1 };
        enterMap();
    }

    private void loadGame(int slot) {
        byte[] map = GameUtils.loadRecord("map", slot);
        if (map == null || map.length == 0) {
            showDialog("O该存档为空", 166);
            return;
        }
        try {
            player = new StoryEventScript();
            TaskManager.resetTasks();
            player.load(slot);
            TileMap.restoreMapState(slot);
            TaskManager.restoreTaskState(slot);
            TreasureBox.loadStates(slot);
            scene = new ScriptRunner(this);
            byte[] data = GameUtils.loadRecord("game", slot);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            phase = in.readInt();
            for (int i = 0; i < scene.registers.length; i++) {
                scene.registers[i] = in.readInt();
            }
            for (int i = 0; i < scene.variables.length; i++) {
                scene.variables[i] = in.readInt();
            }
            pendingMap = new int[] { savedMapState[0], savedMapState[1], savedMapState[2], savedMapState[3], savedMapState[4], savedMapState[5] };
            enterMap();
        } catch (Exception e) {
            e.printStackTrace();
            showDialog("O读取存档失败", 166);
        }
    }

    /**
     * The first step of SaveThread: the canvas's own part of a saved game.
     */
    public static void saveCanvasState(GameCanvas canvas, int slot) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(canvas.phase);
        for (int i = 0; i < scene.registers.length; i++) {
            out.writeInt(scene.registers[i]);
        }
        for (int i = 0; i < scene.variables.length; i++) {
            out.writeInt(scene.variables[i]);
        }
        GameUtils.saveRecord(bytes.toByteArray(), "game", slot);
    }

    /**
     * Queues a map change for the end of the frame: the map, the view's top-left tile, the hero's
     * tile and facing.
     */
    public void queueEvent(int map, int viewTileX, int viewTileY, int heroTileX, int heroTileY, int facing) {
        pendingMap = new int[] { map, viewTileX * camera.tileSize, viewTileY * camera.tileSize, heroTileX, heroTileY, facing };
        pendingByScript = stepping;
    }

    private void enterMap() {
        int[] event = pendingMap;
        pendingMap = null;
        // Maps 15 and 16 are entered from many maps and lead back to the one they were entered
        // from.
        if ((event[0] == 15 || event[0] == 16) && camera.mapId != 15 && camera.mapId != 16 && camera.tileIds != null) {
            StoryEventScript.eventParams = new short[] { (short) camera.mapId, (short) (camera.scrollX / camera.tileSize),
                    (short) (camera.scrollY / camera.tileSize), (short) player.getTileX(), (short) player.getTileY() };
        }
        leaveWorld(true);
        camera.loadMap(event[0]);
        markers = new MapMarker[markerData == null ? 0 : markerData.length];
        for (int i = 0; i < markers.length; i++) {
            markers[i] = new MapMarker(markerData[i][1] / camera.tileSize, markerData[i][2] / camera.tileSize);
        }
        player.setPosition(event[3], event[4], event[5]);
        camera.scrollX = event[1];
        camera.scrollY = event[2];
        // A map's own script, where it has one, places its NPCs; a script that moved the hero here
        // goes on instead.
        String mapScript = "/script/map" + event[0] + ".scr";
        if (!pendingByScript && getClass().getResourceAsStream(mapScript) != null) {
            scene.loadScript(mapScript);
        }
        playMusic("map" + camera.zoneType);
        currentScreen = MAP;
        mapActive = true;
        if (pendingByScript) {
            scene.halted = false;
            pendingByScript = false;
        }
    }

    /** The map objects drop their resources; on a map change they are dropped themselves. */
    private void leaveWorld(boolean drop) {
        GameSprite[] world = worldObjects();
        for (int i = 0; i < world.length; i++) {
            world[i].unload();
        }
        if (drop) {
            sprites.removeAllElements();
            decorations.removeAllElements();
            effects.removeAllElements();
            actorCount = 0;
            markers = new MapMarker[0];
        }
        stopMusic();
    }

    /** The map's objects as they are now: the sprites, the decorations, then the effects. */
    private GameSprite[] worldObjects() {
        GameSprite[] world = new GameSprite[sprites.size() + decorations.size() + effects.size()];
        Vector[] lists = { sprites, decorations, effects };
        int filled = 0;
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                world[filled++] = (GameSprite) lists[l].elementAt(i);
            }
        }
        return world;
    }

    private void updateMap() {
        if (pendingMap != null) {
            enterMap();
            return;
        }
        if (flags[2] && isKeyPressed(KEY0)) {
            goldenBellOn = !goldenBellOn;
        }
        stepping = true;
        scene.step();
        stepping = false;
        player.update();
        player.tickFrame();
        GameSprite[] world = worldObjects();
        for (int i = 0; i < world.length; i++) {
            world[i].update();
            world[i].tickFrame();
        }
        if (pendingFacing >= 0 && player.state == 0) {
            player.facing = pendingFacing;
            pendingFacing = -1;
        }
        if (bannerTimer > 0) {
            bannerTimer--;
        }
        if (scriptEffect == 1 && (timer -= 16) <= 0 || scriptEffect == 2 && --timer < player.screenY - 60) {
            scriptEffect = 0;
            scene.halted = false;
        }
        if (pendingEncounter != null) {
            Monster monster = pendingEncounter;
            pendingEncounter = null;
            monster.enterBattle();
        } else if (pendingScriptFight != null) {
            ScriptRunner runner = pendingScriptFight;
            pendingScriptFight = null;
            runner.startScriptFight();
        }
    }

    /**
     * Places the hero on a tile of the current map, facing 0 up, 1 down, 2 left or 3 right, with
     * the view centred on it.
     */
    public static void forwardEvent(int tileX, int tileY, int facing) {
        player.setPosition(tileX, tileY, facing);
        camera.scrollX = player.worldX - 120;
        camera.scrollY = player.worldY - 160;
    }

    /** Walks the hero to a tile and turns it to the facing once there. */
    public void setMoveTarget(int tileX, int tileY, int facing) {
        player.setTarget(tileX, tileY);
        pendingFacing = facing;
    }

    /**
     * Kind 0 places the NPC at a tile and kind 1 at a pixel position; text longer than one
     * character makes it walk by the text's direction digits.
     */
    public void addNpc(int kind, String name, int x, int y, int facing, String text) {
        Npc npc = kind == 0 ? Npc.createNpcByName(name, x, y, facing, text) : Npc.createNpc(Npc.indexOfNpc(name), x, y);
        if (npc != null) {
            sprites.addElement(npc);
            actorCount++;
            if (npc.state == 0) {
                occupyTiles(true, npc);
            }
        }
    }

    /**
     * A roaming monster: its fight draws monsters from the 1-based id range first..last, or fights
     * the 0-based id first alone when last is -1.
     */
    public void addEffect(int first, int last, int x, int y) {
        Monster monster = Monster.spawn(first, last, x, y);
        if (monster != null) {
            sprites.addElement(monster);
            actorCount++;
        }
    }

    /**
     * Marks the cells of the NPC's tile as walls, keeping what they held, or gives them back.
     */
    public static void occupyTiles(boolean occupy, Npc npc) {
        int size = camera.cellSize;
        for (int i = 0; i < size * size && i < npc.walkMap.length; i++) {
            int row = npc.getTileY() * size + i / size;
            int col = npc.getTileX() * size + i % size;
            if (row < 0 || col < 0 || row >= camera.cellRows || col >= camera.cellCols) {
                continue;
            }
            if (occupy) {
                npc.walkMap[i] = camera.tileIds[row][col];
                camera.tileIds[row][col] = 1;
            } else {
                camera.tileIds[row][col] = npc.walkMap[i];
            }
        }
    }

    private static Npc findNpc(String name) {
        for (int i = 0; i < sprites.size(); i++) {
            Object sprite = sprites.elementAt(i);
            if (sprite instanceof Npc && name.equals(Npc.npcNames[((Npc) sprite).cellId])) {
                return (Npc) sprite;
            }
        }
        return null;
    }

    /**
     * Walks the named NPC to the tile (x 0 means a vertical move to row y). With follow set the
     * camera follows it. Arrival ends the walk through Npc.endDialog.
     */
    public void walkNpc(String name, int x, int y, boolean follow) {
        Npc npc = findNpc(name);
        if (npc != null) {
            occupyTiles(false, npc);
            npc.moveTo(x, y);
            cameraFollowsNpc = follow;
        }
    }

    /**
     * Puts the named NPC on a tile. A code below 10 is its facing; 10, 11 and 12 give it state 5
     * (its story walk), 6 (a fixed pose) or 0 (idle).
     */
    public void placeNpc(String name, int x, int y, int code) {
        Npc npc = findNpc(name);
        if (npc != null) {
            occupyTiles(false, npc);
            npc.worldX = x * camera.tileSize + camera.tileSize / 2;
            npc.worldY = y * camera.tileSize + camera.tileSize - 8;
            if (code < 10) {
                npc.facing = code;
                npc.state = 0;
            } else {
                npc.state = code == 10 ? 5 : code == 11 ? 6 : 0;
            }
            if (npc.state == 0) {
                occupyTiles(true, npc);
            }
        }
    }

    public void removeMonster(String name) {
        removeEntities(name);
    }

    public static void stopEffect(String name) {
        removeEntities(name);
    }

    /** Clears the map's effect layer. */
    public static void clearEffects() {
        instance.effects.removeAllElements();
    }

    private static void removeEntities(String name) {
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Object sprite = sprites.elementAt(i);
            if (sprite instanceof Npc && name.equals(Npc.npcNames[((Npc) sprite).cellId])) {
                occupyTiles(false, (Npc) sprite);
                ((Npc) sprite).removeFromWorld();
            } else if (sprite instanceof Monster && name.equals(Monster.names[((Monster) sprite).cellId])) {
                ((Monster) sprite).removeFromWorld();
            }
        }
    }

    /** Sets the named monster's kill count. */
    public void setKillCount(String name, int count) {
        int index = Monster.indexOf(name);
        if (index >= 0) {
            Monster.killCounts[index] = (byte) count;
        }
    }

    /** Reloads the current map, keeping the view and the hero where they are. */
    public void reloadMap() {
        pendingMap = new int[] { camera.mapId, camera.scrollX, camera.scrollY, player.getTileX(), player.getTileY(), player.facing };
    }

    /** Hero states that Hero does not handle itself become display modes. */
    public void setHeroDisplayMode(int state) {
        heroDisplayMode = state;
    }

    public static boolean hasItem(int itemIndex) {
        return itemIndex >= 0 && player.itemStock[itemIndex] > 0;
    }

    /** Adds count of the named item to the inventory. */
    public static void addStat(String itemName, int count) {
        int index = Item.findIndexByName(itemName);
        if (index >= 0) {
            player.itemStock[index] += count;
        }
    }

    /** Teaches the chest power: the 宝箱 flag becomes 1 and a waiting script goes on. */
    public static void unlockItem(int npcIndex) {
        Npc.stateFlags[npcIndex] = 1;
        scene.halted = false;
    }

    /** Drops the script that was running when the chest power was bought. */
    public static void clearTransitionFor(GameCanvas canvas, int npcIndex) {
        scene.reset();
        scene.halted = false;
    }

    /** The current task tier: the type of the task accepted last. */
    public static int getTier() {
        return instance.phase;
    }

    // ------------------------------------------------------------------ screens and boxes

    public void setScreen(int screen) {
        currentScreen = screen;
        if (screen != MAP && screen != TITLE && screen != MENU && screen != EQUIP && screen != SHOP && screen != BAG
                && screen != LEVEL_UP && screen != SLOTS && screen != SMS && screen != PAGE) {
            String text = GameUtils.readUtfResource("/story/" + screen);
            pageLines = GameUtils.wrapText(font, text == null ? "……" : text, 220);
        }
    }

    /** The text box of a speaker line "name：Ytext"; a script's box stays until its next command. */
    public void showText(String text, boolean fromMap) {
        int colon = text.indexOf('：');
        speaker = colon > 0 ? text.substring(0, colon) : null;
        portrait = speaker == null ? null : Npc.getNpcImage(speaker);
        textLines = GameUtils.wrapText(font, text.substring(colon + 1), portrait == null ? 220 : 170);
        textBoxOpen = true;
        textWaiting = true;
        textByScript = !fromMap;
    }

    /** A caption page, with the script's image when showImage is set. */
    public void showText(String caption, int returnScreen, boolean showImage) {
        if (!showImage) {
            avatar = null;
        }
        openPage(caption, returnScreen);
    }

    /** A caption shown at the top of the map for a while. */
    public void showText(String caption, int returnScreen) {
        bannerText = caption;
        bannerTimer = 40;
    }

    /** A page with the named image and a caption. */
    public void showPage(String name, int returnScreen, String extra) {
        avatar = GameUtils.loadImage(name);
        openPage(extra, returnScreen);
    }

    private void openPage(String text, int returnScreen) {
        pageLines = GameUtils.wrapText(font, text, 220);
        pageReturn = returnScreen;
        currentScreen = PAGE;
    }

    public void unloadText() {
        textBoxOpen = false;
        textWaiting = false;
        textLines = null;
        portrait = null;
    }

    /** A box that a leading U makes a yes/no question and a leading O a notice. */
    public void showDialog(String text, int width) {
        boolean asks = text.startsWith("U");
        if (asks || text.startsWith("O")) {
            text = text.substring(1);
        }
        openDialog(GameUtils.wrapText(font, text, width - 16), -1, -1, width, asks, false);
    }

    public void showPopup(String title, String body) {
        String[] lines = GameUtils.wrapText(font, body, 194);
        String[] all = new String[lines.length + 1];
        all[0] = "Y" + title;
        System.arraycopy(lines, 0, all, 1, lines.length);
        openDialog(all, -1, -1, 210, false, true);
    }

    public void showPopup(int x, int y, int width, String text) {
        openDialog(GameUtils.wrapText(font, text, width - 16), x, y, width, false, true);
    }

    private void openDialog(String[] lines, int x, int y, int width, boolean asks, boolean releases) {
        dialogLines = lines;
        dialogX = x;
        dialogY = y;
        dialogWidth = width;
        dialogAsks = asks;
        dialogReleases = releases;
        dialogOpen = true;
    }

    private void closeDialog(boolean yes) {
        dialogOpen = false;
        dialogLines = null;
        if (dialogReleases) {
            scene.halted = false;
        }
        if (dialogAsks) {
            int offer = offerState;
            offerState = 0;
            if (offer != 0 && yes) {
                purchaseSlot = OFFERS[offerIndex(offer) + 2];
                failedOffer = offer;
                new BuyThread(this, purchaseSlot, currentScreen).start();
            } else if (offer != 0) {
                declineOffer(offer);
            } else if (yes && SavePoint.saveState == 3) {
                startGame(false);
            }
        } else if (failedOffer != 0 && !purchasing) {
            int offer = failedOffer;
            failedOffer = 0;
            declineOffer(offer);
        }
    }

    /** Shows messageLines in a box; state 3 waits for the confirm key, 1 for nothing. */
    public static void setPromptState(GameCanvas canvas, int state) {
        canvas.promptState = state;
    }

    public void clearLines() {
        messageLines = null;
        promptState = 0;
        purchasing = false;
    }

    /** Opens the game menu over the map. */
    public void openMenu() {
        currentScreen = MENU;
        menuState = 0;
        scrollPos = 0;
        timer = 0;
        menuByScript = false;
    }

    /** Opens the battle's item list. */
    public void openMenu(int id) {
        currentScreen = id;
        inSubScreen = true;
        listItems(true);
    }

    /** Shows lines, such as an accepted task's text, in a box. */
    public void openMenu(int id, String[] lines) {
        if (lines != null) {
            messageLines = lines;
            setPromptState(this, 3);
        }
    }

    /** A script opens the menu at one of its pages, 1 to 7, and waits until it is closed. */
    public void setMenuState(int page) {
        openMenu();
        menuByScript = true;
        openPage(page);
    }

    public void resetMenu() {
        menuState = 0;
        scrollPos = 0;
        if (bagChest != null) {
            sprites.removeElement(bagChest);
            bagChest = null;
        }
    }

    private void openPage(int page) {
        menuState = page;
        scrollPos = 0;
        if (page == 2) {
            listItems(false);
        } else if (page == 3) {
            currentScreen = EQUIP;
            menuState = 0;
        } else if (page == 7) {
            resetShop();
        }
    }

    private void closeMenu() {
        currentScreen = MAP;
        if (menuByScript) {
            menuByScript = false;
            scene.halted = false;
        }
    }

    private void updateMenu() {
        int members = player.findEmptySlot();
        switch (menuState) {
        case 0:
            scrollPos = moveCursor(scrollPos, MENU_ROWS.length);
            if (isKeyPressed(OK)) {
                openPage(scrollPos + 1);
            } else if (isKeyPressed(BACK)) {
                closeMenu();
            }
            return;
        case 2:
            scrollPos = moveCursor(scrollPos, entries.size());
            if (isKeyPressed(OK) && entries.size() > 0) {
                useBagItem(((LoadedText) entries.elementAt(scrollPos)).kind);
            }
            break;
        case 5:
            timer = moveCursor(timer, 10, LEFT, RIGHT);
            break;
        case 6:
            scrollPos = moveCursor(scrollPos, SYSTEM_ROWS.length);
            if (scrollPos == 0 && (isKeyPressed(LEFT) && volume > 0 || isKeyPressed(RIGHT) && volume < 5)) {
                volume += isKeyPressed(LEFT) ? -1 : 1;
                if (music != null) {
                    if (volume == 0) {
                        music.stop();
                    } else {
                        music.play();
                    }
                    music.setVolume(volume);
                }
            } else if (isKeyPressed(OK) && scrollPos == 1) {
                startGame(false);
                saveFree = false;
            } else if (isKeyPressed(OK) && scrollPos == 2) {
                closeSession();
            }
            break;
        case 8:
            // The member the chosen bag item is used on.
            if (isKeyPressed(LEFT | RIGHT)) {
                timer = moveCursor(timer, members, LEFT, RIGHT);
            } else if (isKeyPressed(OK)) {
                int item = ((LoadedText) entries.elementAt(scrollPos)).kind;
                if (player.units[player.partySlots[timer]].applyItem(item, true)) {
                    player.itemStock[item]--;
                }
                menuState = 2;
                int row = scrollPos;
                listItems(false);
                scrollPos = row < entries.size() ? row : 0;
            } else if (isKeyPressed(BACK)) {
                menuState = 2;
            }
            return;
        default:
            timer = moveCursor(timer, members, LEFT, RIGHT);
        }
        if (isKeyPressed(BACK)) {
            menuState = 0;
            scrollPos = 0;
        }
    }

    private void useBagItem(int item) {
        Item it = Item.items[item];
        if (it.type == 1) {
            menuState = 8;
            timer = 0;
        } else if (it.name.equals("黄金宝箱")) {
            // A golden chest from the bag opens off the map, then returns to the menu.
            player.itemStock[item]--;
            bagChest = new TreasureBox(-100, -100, 1, -1, 0);
            sprites.addElement(bagChest);
            TreasureBox.resetPending = true;
            currentScreen = MAP;
            scene.registers[10] = 0;
            if (Npc.stateFlags[Npc.indexOfNpc("宝箱")] == 1) {
                bagChest.state = 1;
            } else {
                TreasureBox.current = bagChest;
                showOffer(1);
            }
        }
    }

    /** The owned items; in battle only the ones that can be used. */
    private void listItems(boolean usable) {
        entries.removeAllElements();
        scrollPos = 0;
        for (int i = 0; i < Item.items.length; i++) {
            if (player.itemStock[i] > 0 && (!usable || Item.items[i].type == 1)) {
                entries.addElement(new LoadedText(i, Item.items[i].name, player.itemStock[i], Item.describe(0, i, BAG_ATTRS)));
            }
        }
    }

    /** The inventory changed outside the menus; an open item list shows it. */
    public static void refreshOres(GameCanvas canvas) {
        if (currentScreen == MENU && canvas.menuState == 2) {
            canvas.listItems(false);
        }
    }

    private void updateEquip() {
        int members = player.findEmptySlot();
        int hero = player.partySlots[timer];
        if (menuState == 0) {
            scrollPos = moveCursor(scrollPos, SLOT_NAMES.length);
            if (isKeyPressed(LEFT | RIGHT)) {
                timer = moveCursor(timer, members, LEFT, RIGHT);
            } else if (isKeyPressed(OK)) {
                if (scrollPos == 4 && !flags[5]) {
                    showOffer(18);
                } else {
                    openEquipPanel(this);
                }
            } else if (isKeyPressed(BACK)) {
                currentScreen = MENU;
                menuState = 0;
                scrollPos = 2;
            }
            return;
        }
        scrollPos = moveCursor(scrollPos, entries.size());
        if (isKeyPressed(OK)) {
            int item = ((LoadedText) entries.elementAt(scrollPos)).kind;
            if (item < 0) {
                player.unequipSlot(hero, equipSlot);
            } else {
                player.equipItem(hero, item);
                player.itemStock[item]--;
            }
        }
        if (isKeyPressed(OK) || isKeyPressed(BACK)) {
            menuState = 0;
            scrollPos = equipSlot;
        }
    }

    /** Lists what the equipment screen's member can put into the slot under the cursor. */
    public static void openEquipPanel(GameCanvas canvas) {
        int hero = player.partySlots[canvas.timer];
        int slot = canvas.equipSlot = canvas.scrollPos;
        int subtype = slot == 4 ? 1 : slot;
        canvas.entries.removeAllElements();
        if (player.units[hero].equipSlots[slot] != -1) {
            canvas.entries.addElement(new LoadedText(-1, "卸下", 0, ""));
        }
        for (int i = 0; i < Item.items.length; i++) {
            Item item = Item.items[i];
            if (player.itemStock[i] > 0 && item.type == 2 && item.subtype == subtype
                    && (subtype != 6 || item.ownerHero == hero + 1)) {
                canvas.entries.addElement(new LoadedText(i, item.name, player.itemStock[i], Item.describe(0, i, GEAR_ATTRS)));
            }
        }
        canvas.menuState = 1;
        canvas.scrollPos = 0;
        if (canvas.entries.size() == 0) {
            canvas.entries.addElement(new LoadedText(-2, "没有可用的装备", 0, ""));
        }
    }

    /** The equipment screen shows the member in this party slot. */
    public static void refreshEquipSlot(GameCanvas canvas, int partySlot) {
        canvas.timer = partySlot;
        canvas.menuState = 0;
    }

    /** Hands over cost of the item and lists it in the battle's item list. */
    public static void forwardTo(GameCanvas canvas, Item item) {
        player.itemStock[item.index] += canvas.cost;
        canvas.listItems(true);
    }

    /** Raises the hero by levels levels and returns the new level. */
    public static int addPoints(int levels, PlayerHero hero) {
        int target = hero.stats[0] + levels;
        while (hero.stats[0] < target && hero.addExperience(PlayerHero.expForLevel(hero.stats[0] + 1) - hero.stats[1])) {
        }
        return hero.stats[0];
    }

    /** Unlocks and lists the hero's spells up to the level. */
    public static String[] listLearnedSkills(PlayerHero hero, int level, int partySlot) {
        Vector lines = new Vector();
        for (int i = 0; i < MagicData.names.length; i++) {
            if (MagicData.kinds[i] == hero.heroId && MagicData.groups[i] <= level && player.magicUnlocked[i] != 1) {
                player.magicUnlocked[i] = 1;
                lines.addElement(Hero.heroNames[hero.heroId - 1] + "学会 " + MagicData.names[i]);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Opens the list of saved games: load from the title, or save.
     */
    public void startGame(boolean load) {
        slotLoad = load;
        saveFree = true;
        slotReturn = currentScreen;
        scrollPos = 0;
        currentScreen = SLOTS;
    }

    /** Opens the list of saved games for saving, with the cursor on a slot. */
    public void startGame(int cursor) {
        slotLoad = false;
        scrollPos = cursor;
        currentScreen = SLOTS;
    }

    private void updateSlots() {
        scrollPos = moveCursor(scrollPos, 3);
        if (isKeyPressed(BACK)) {
            currentScreen = slotReturn;
        } else if (isKeyPressed(OK)) {
            if (slotLoad) {
                loadGame(scrollPos + 1);
            } else if (saveFree || flags[4]) {
                new SaveThread(this, scrollPos + 1).start();
                currentScreen = slotReturn;
            } else {
                showOffer(9);
            }
        }
    }

    // ------------------------------------------------------------------ shops

    /**
     * Type 1 sells the player's items; otherwise mode 1 is the SMS shop, mode 2 the equipment
     * shop and any other mode the goods shop.
     */
    public void setShopMode(int mode, int type) {
        if (type == 0 && mode == 1) {
            cursorMode = currentPanel != null ? BATTLE : currentScreen;
            inSubScreen = currentPanel != null;
            currentScreen = SMS;
            menuState = 0;
            scrollPos = 0;
            return;
        }
        shopKind = type == 1 ? 0 : mode == 2 ? 2 : 1;
        inShop = true;
        currentScreen = SHOP;
        listShop();
    }

    private void listShop() {
        entries.removeAllElements();
        for (int i = 0; i < Item.items.length; i++) {
            Item item = Item.items[i];
            boolean listed = shopKind == 0 ? player.itemStock[i] > 0 && item.stats[19] > 0
                    : item.type == shopKind && item.variant == 0 && item.stats[19] > 0;
            if (listed) {
                entries.addElement(new LoadedText(i, item.name, player.itemStock[i], Item.describe(0, i, GEAR_ATTRS)));
            }
        }
        if (scrollPos >= entries.size()) {
            scrollPos = 0;
        }
    }

    private void updateShop() {
        scrollPos = moveCursor(scrollPos, entries.size());
        if (isKeyPressed(BACK)) {
            inShop = false;
            currentScreen = MAP;
            scene.halted = false;
        } else if (isKeyPressed(OK) && entries.size() > 0) {
            int item = ((LoadedText) entries.elementAt(scrollPos)).kind;
            int price = Item.items[item].stats[19];
            if (shopKind == 0) {
                player.itemStock[item]--;
                player.counters[0] += price / 2;
            } else if (player.counters[0] < price) {
                showDialog("O银两不足，买不起" + Item.items[item].name, 210);
                return;
            } else {
                player.counters[0] -= price;
                player.itemStock[item]++;
            }
            listShop();
        }
    }

    /** Opens the SMS shop from the map. */
    public void resetShop() {
        setShopMode(1, 0);
        cursorMode = MAP;
    }

    // ------------------------------------------------------------------ SMS offers

    private static int offerIndex(int state) {
        for (int i = 0; i < OFFERS.length; i += 3) {
            if (OFFERS[i] == state) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the SMS offer; yes buys it through BuyThread. */
    public void showOffer(int offer) {
        int i = offerIndex(offer);
        if (i < 0 || dialogOpen || purchasing) {
            return;
        }
        offerState = offer;
        subState2 = OFFERS[i + 1];
        String text = offer == 19 ? confirmText : offer == 24 ? confirmText + "已倒下，是否购买续命丸？" : OFFER_TEXTS[i / 3];
        showDialog("U" + text + "|信息费" + shop.baseCost(OFFERS[i + 2] - 1) + "元", 176);
    }

    /**
     * An offer ended without its reward: the revive offer leads to defeat, a halted script goes
     * on, or is dropped when it waited for money, and a chest that waited for the offer stays shut.
     */
    private void declineOffer(int offer) {
        if (offer == 27 && currentPanel != null) {
            currentPanel.showDefeat();
        } else if (offer == 5) {
            scene.reset();
            scene.scriptActive = false;
        }
        scene.halted = false;
        if (TreasureBox.current != null && TreasureBox.current.state == 0) {
            TreasureBox.current = null;
            scene.registers[10] = 1;
            if (TreasureBox.resetPending) {
                TreasureBox.resetPending = false;
                currentScreen = MENU;
                resetMenu();
            }
        }
    }

    public static void beginPurchase(GameCanvas canvas) {
        canvas.purchasing = true;
        refreshPurchase(canvas);
    }

    /** The sends still needed to pay the slot's packet. */
    public static int getRetryCount(GameCanvas canvas) {
        int price = canvas.shop.priceOf(canvas.sendCount);
        return (canvas.packets[canvas.purchaseSlot - 1] + price - 1) / price;
    }

    public static int[] getPacket(GameCanvas canvas) {
        return canvas.packets;
    }

    public static int getSendCount(GameCanvas canvas) {
        return canvas.sendCount;
    }

    public static void setSendCount(GameCanvas canvas, int count) {
        canvas.sendCount = count;
    }

    public static int getShopId(GameCanvas canvas) {
        return canvas.purchaseSlot;
    }

    public static void refreshPurchase(GameCanvas canvas) {
        canvas.messageLines = new String[] { "正在发送短信……", "已发送" + canvas.buffer[canvas.purchaseSlot - 1] + "条" };
        setPromptState(canvas, 1);
    }

    /** The purchase failed: nothing is granted, and the offer ends once the player has read so. */
    public static void endPurchase(GameCanvas canvas) {
        canvas.clearLines();
        canvas.showDialog("O购买失败，未获得任何物品。", 166);
    }

    public void loadSmsState() {
        byte[] data = GameUtils.loadRecord("sms", 1);
        if (data == null || data.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            sendCount = in.readInt();
            for (int i = 0; i < packets.length; i++) {
                packets[i] = in.readInt();
                buffer[i] = in.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveSmsState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(sendCount);
            for (int i = 0; i < packets.length; i++) {
                out.writeInt(packets[i]);
                out.writeInt(buffer[i]);
            }
            GameUtils.saveRecord(bytes.toByteArray(), "sms", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores the paid features and the golden bell switch. */
    public static void saveFlags(GameCanvas canvas) {
        byte[] data = new byte[flags.length + 1];
        for (int i = 0; i < flags.length; i++) {
            data[i] = (byte) (flags[i] ? 1 : 0);
        }
        data[flags.length] = (byte) (goldenBellOn ? 1 : 0);
        GameUtils.saveRecord(data, "flags", 1);
    }

    // ------------------------------------------------------------------ battles

    /**
     * Kind 0 is the scripted duel, 1 a group drawn from the monster's id range, 2 the given ids.
     * The map's zone picks the background.
     */
    public void startFight(int kind, int[] monsterIds, Monster encounter) {
        camera.spawnX = camera.scrollX;
        camera.spawnY = camera.scrollY;
        mapActive = false;
        leaveWorld(false);
        int background = camera.zoneType;
        currentPanel = kind == 0 ? new BattleScene(background)
                : kind == 1 ? new BattleScene(encounter, background) : new BattleScene(monsterIds, encounter, background);
        currentScreen = BATTLE;
        playMusic("fight");
    }

    /** Contact with a map monster starts its fight at the end of the frame. */
    public void queueEncounter(Monster monster) {
        pendingEncounter = monster;
    }

    /** A script's fight starts at the end of the frame. */
    public void queueScriptFight(ScriptRunner runner) {
        pendingScriptFight = runner;
    }

    /** Runs the result screen's phases: gauges, results, then the player's confirm. */
    private void updateResult() {
        switch (resultPhase) {
        case 0:
            counterA = 0;
            resultPhase = 1;
            return;
        case 1:
            currentPanel.updateResult();
            if (++counterA >= 5) {
                resultPhase = 2;
            }
            return;
        case 2:
            currentPanel.updateResult();
            if (resultPhase == 2) {
                resultPhase = 3;
            }
            return;
        case 3:
            currentPanel.updateResult();
            resultPhase = 4;
            return;
        case 9:
            currentPanel.updateResult();
            return;
        default:
            if (isKeyPressed(OK)) {
                resultPhase = 9;
            }
        }
    }

    /** A won battle returns to the map where it began; a lost one shows its defeat first. */
    public void exitScene(boolean won) {
        if (!won) {
            currentScreen = DEFEAT;
            return;
        }
        currentPanel.release();
        currentPanel = null;
        inSubScreen = false;
        GameSprite[] world = worldObjects();
        for (int i = 0; i < world.length; i++) {
            world[i].load();
        }
        camera.initView();
        currentScreen = MAP;
        mapActive = true;
        scene.halted = false;
        playMusic("map" + camera.zoneType);
    }

    /** Ends the game session: the world is dropped and the title follows. */
    public void closeSession() {
        leaveWorld(true);
        scene.reset();
        currentScreen = currentPanel != null ? DEFEAT : TITLE;
        scrollPos = 0;
        mapActive = false;
    }

    // ------------------------------------------------------------------ music

    private void playMusic(String name) {
        stopMusic();
        music = new MidiPlayer(name, -1);
        music.play();
    }

    private void stopMusic() {
        if (music != null) {
            music.stop();
            music.close();
            music = null;
        }
    }

    // ------------------------------------------------------------------ drawing

    protected void paint(Graphics g) {
        try {
            g.setFont(font);
            g.setClip(0, 0, 240, 320);
            if (currentPanel != null) {
                currentPanel.paint(g);
            } else {
                paintScreen(g);
            }
            g.setClip(0, 0, 240, 320);
            g.setFont(font);
            if (textLines != null) {
                paintTextBox(g);
            }
            if (messageLines != null && promptState != 0) {
                paintBox(g, messageLines, -1, -1, 210, false);
            }
            if (dialogLines != null) {
                paintBox(g, dialogLines, dialogX, dialogY, dialogWidth, dialogAsks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Draws the current screen; a battle hands it over while inSubScreen is set. */
    public void paintScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (currentScreen == MAP) {
            paintMap(g);
            return;
        }
        if (currentPanel == null) {
            g.setColor(0x101830);
            g.fillRect(0, 0, 240, 320);
        }
        switch (currentScreen) {
        case TITLE:
            drawList(g, "", TITLE_ROWS, scrollPos, 150);
            break;
        case PAGE:
            if (avatar != null) {
                g.drawImage(avatar, 120, 20, Graphics.HCENTER | Graphics.TOP);
            }
            drawLines(g, pageLines, 10, avatar == null ? 40 : 40 + avatar.getHeight());
            break;
        case MENU:
            paintMenu(g);
            break;
        case EQUIP:
            paintEquip(g);
            break;
        case SHOP:
            drawEntries(g, (shopKind == 0 ? "卖出" : "买入") + "  银两:" + player.counters[0]);
            break;
        case BAG:
            drawEntries(g, "道具");
            break;
        case SLOTS:
            String[] rows = new String[3];
            for (int i = 0; i < 3; i++) {
                byte[] map = GameUtils.loadRecord("map", i + 1);
                rows[i] = "存档" + (i + 1) + (map == null || map.length < 4 ? "  空" : "  地图" + (map[3] & 0xff));
            }
            drawList(g, slotLoad ? "读取进度" : "储存进度", rows, scrollPos, 40);
            break;
        case SMS:
            String[] offers = new String[SMS_ROWS.length];
            for (int i = 0; i < offers.length; i++) {
                offers[i] = OFFER_TEXTS[offerIndex(SMS_ROWS[i]) / 3];
            }
            drawList(g, "短信商城", offers, scrollPos, 40);
            break;
        case LEVEL_UP:
            String[] lines = new String[itemData.length - 8];
            System.arraycopy(itemData, 8, lines, 0, lines.length);
            paintBox(g, lines, -1, -1, 210, false);
            break;
        default:
            drawLines(g, pageLines, 10, 40);
        }
    }

    private void paintMap(Graphics g) {
        camera.paintMap(g);
        g.setClip(0, 0, 240, 320);
        // Decorations and actors are drawn in world order, lower ones over higher ones.
        Vector world = new Vector();
        Vector[] lists = { decorations, sprites };
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                world.addElement(lists[l].elementAt(i));
            }
        }
        world.addElement(player);
        GameSprite[] order = new GameSprite[world.size()];
        world.copyInto(order);
        for (int i = 1; i < order.length; i++) {
            for (int j = i; j > 0 && order[j - 1].worldY > order[j].worldY; j--) {
                GameSprite sprite = order[j];
                order[j] = order[j - 1];
                order[j - 1] = sprite;
            }
        }
        for (int i = 0; i < order.length; i++) {
            order[i].draw(g);
            g.setClip(0, 0, 240, 320);
        }
        for (int i = 0; i < effects.size(); i++) {
            ((GameSprite) effects.elementAt(i)).draw(g);
        }
        for (int i = 0; i < markers.length; i++) {
            markers[i].draw(g);
        }
        camera.drawMap(g);
        g.setClip(0, 0, 240, 320);
        if (scriptEffect == 1) {
            g.setColor(0);
            g.fillRect(0, timer, 240, 320 - timer);
        } else if (scriptEffect == 2) {
            drawText(g, "！", player.screenX - 4, timer, YELLOW);
        }
        if (bannerTimer > 0) {
            drawFrame(g, 20, 4, 200, fontHeight + 8, 0);
            drawText(g, bannerText, 28, 8, YELLOW);
        }
        if (TreasureBox.busy && TreasureBox.messages != null) {
            if (avatar != null) {
                g.drawImage(avatar, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            paintBox(g, TreasureBox.messages, -1, -1, 180, false);
        }
    }

    private void paintMenu(Graphics g) {
        int hero = player.partySlots[timer < player.findEmptySlot() ? timer : 0];
        PlayerHero unit = player.units[hero];
        String title = Hero.heroNames[hero];
        switch (menuState) {
        case 0:
            drawList(g, "银两:" + player.counters[0], MENU_ROWS, scrollPos, 20);
            return;
        case 1:
            Vector status = new Vector();
            status.addElement("等级:" + unit.stats[0] + "  经验:" + unit.stats[1] + "/" + PlayerHero.expForLevel(unit.stats[0] + 1));
            status.addElement("命:" + unit.stats[PlayerHero.indexOfStat("命")] + "/" + unit.stats[PlayerHero.indexOfStat("生命上限")]);
            status.addElement("灵:" + unit.stats[PlayerHero.indexOfStat("灵")] + "/" + unit.stats[PlayerHero.indexOfStat("灵力上限")]);
            status.addElement("怒:" + unit.stats[PlayerHero.indexOfStat("怒")] + "/" + unit.stats[PlayerHero.indexOfStat("怒气上限")]);
            for (int i = 6; i < PlayerHero.STAT_NAMES.length; i++) {
                if (i < 8 || i > 9) {
                    status.addElement(PlayerHero.STAT_NAMES[i] + ":" + unit.stats[i]);
                }
            }
            drawList(g, "<" + title + ">", toArray(status), -1, 20);
            return;
        case 2:
            drawEntries(g, "物品");
            return;
        case 4:
            Vector spells = new Vector();
            for (int i = 0; i < MagicData.names.length; i++) {
                if (player.magicUnlocked[i] == 1 && MagicData.kinds[i] == hero + 1) {
                    spells.addElement(MagicData.names[i] + " " + MagicData.firstCostTypes[i] + MagicData.firstCosts[i] + " "
                            + MagicData.secondCostTypes[i] + MagicData.secondCosts[i]);
                }
            }
            drawList(g, "<" + title + "> 法术", toArray(spells), -1, 20);
            return;
        case 5:
            Vector tasks = new Vector();
            String[] active = TaskManager.getActiveTaskTexts();
            for (int i = 0; i < active.length; i++) {
                tasks.addElement(active[i]);
            }
            tasks.addElement("Y<第" + timer + "章>");
            String[] stage = TaskManager.getTaskListForStage(timer);
            for (int i = 0; i < stage.length; i++) {
                tasks.addElement(stage[i]);
            }
            drawList(g, "任务", toArray(tasks), -1, 20);
            return;
        case 6:
            String[] rows = { SYSTEM_ROWS[0] + " <" + volume + ">", SYSTEM_ROWS[1], SYSTEM_ROWS[2] };
            drawList(g, "系统", rows, scrollPos, 20);
            return;
        case 8:
            drawEntries(g, "物品");
            paintBox(g, new String[] { "用于 <" + title + ">", "命:" + unit.stats[2] + "/" + unit.stats[3],
                    "灵:" + unit.stats[4] + "/" + unit.stats[5] }, -1, -1, 160, false);
            return;
        default:
            drawList(g, MENU_ROWS[menuState - 1], new String[0], -1, 20);
        }
    }

    private void paintEquip(Graphics g) {
        int hero = player.partySlots[timer];
        if (menuState != 0) {
            drawEntries(g, SLOT_NAMES[equipSlot]);
            return;
        }
        String[] rows = new String[SLOT_NAMES.length];
        for (int i = 0; i < rows.length; i++) {
            short item = player.units[hero].equipSlots[i];
            rows[i] = SLOT_NAMES[i] + ": " + (i == 4 && !flags[5] ? "未开启" : item < 0 ? "无" : Item.items[item].name);
        }
        drawList(g, "<" + Hero.heroNames[hero] + "> 攻:" + player.units[hero].stats[6] + " 防:" + player.units[hero].stats[7],
                rows, scrollPos, 20);
        if (player.units[hero].equipSlots[scrollPos] >= 0) {
            drawLines(g, GameUtils.wrapText(font, Item.describe(0, player.units[hero].equipSlots[scrollPos], GEAR_ATTRS), 220),
                    10, 40 + 8 * fontHeight);
        }
    }

    private static String[] toArray(Vector vector) {
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /** The entries list with counts, and the wrapped description of the one under the cursor. */
    private void drawEntries(Graphics g, String title) {
        String[] rows = new String[entries.size()];
        for (int i = 0; i < rows.length; i++) {
            LoadedText entry = (LoadedText) entries.elementAt(i);
            rows[i] = entry.label + (entry.count > 0 ? " x" + entry.count : "")
                    + (currentScreen == SHOP ? "  " + Item.items[entry.kind].stats[19] / (shopKind == 0 ? 2 : 1) : "");
        }
        drawList(g, title, rows, scrollPos, 20);
        if (scrollPos < entries.size()) {
            LoadedText entry = (LoadedText) entries.elementAt(scrollPos);
            entry.loadLines();
            drawFrame(g, 96, 200, 144, 120, 0);
            drawLines(g, entry.lines, 100, 204);
        }
    }

    /** A framed list whose cursor row is yellow; it scrolls to keep the cursor in view. */
    private void drawList(Graphics g, String title, String[] rows, int cursor, int y) {
        int visible = (300 - y) / fontHeight - 1;
        int first = cursor >= visible ? cursor - visible + 1 : 0;
        drawFrame(g, 4, y, 232, (Math.min(visible, rows.length) + 1) * fontHeight + 8, 0);
        drawText(g, title, 10, y + 4, YELLOW);
        for (int i = first; i < rows.length && i < first + visible; i++) {
            drawText(g, (i == cursor ? "> " : "  ") + rows[i], 10, y + 4 + (i - first + 1) * fontHeight, i == cursor ? YELLOW : WHITE);
        }
    }

    private void drawLines(Graphics g, String[] lines, int x, int y) {
        for (int i = 0; lines != null && i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * fontHeight, WHITE);
        }
    }

    private void paintTextBox(Graphics g) {
        int height = Math.max(textLines.length + 1, 3) * fontHeight + 12;
        drawFrame(g, 0, 320 - height, 240, height, 0);
        int x = 8;
        if (portrait != null) {
            g.drawImage(portrait, 6, 320 - height + 6, 0);
            x = 62;
        }
        if (speaker != null) {
            drawText(g, speaker, x, 320 - height + 6, YELLOW);
        }
        drawLines(g, textLines, x, 320 - height + 6 + fontHeight);
    }

    private void paintBox(Graphics g, String[] lines, int x, int y, int width, boolean asks) {
        int height = (lines.length + (asks ? 1 : 0)) * fontHeight + 16;
        x = x < 0 ? (240 - width) / 2 : x;
        y = y < 0 ? (320 - height) / 2 : y;
        drawFrame(g, x, y, width, height, 0);
        drawLines(g, lines, x + 8, y + 8);
        if (asks) {
            drawText(g, "是(5)        否(右软键)", x + 8, y + 8 + lines.length * fontHeight, YELLOW);
        }
    }

    /** Draws text whose capital letters are colour codes, not characters. */
    private static void drawText(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                int code = "RYGCW".indexOf(c);
                if (code >= 0) {
                    g.setColor(CODE_COLORS[code]);
                }
            } else {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(c);
            }
        }
    }

    /** A window: style 0 for boxes, 2 for the battle's bars. */
    public void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
        g.setClip(0, 0, 240, 320);
        g.setColor(style == 2 ? 0x603818 : 0x182848);
        g.fillRect(x, y, width, height);
        g.setColor(0xe0c080);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** Draws current/max in the small font. */
    public void drawNumber(Graphics g, int max, int current, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(WHITE);
        g.drawString(current + "/" + max, x + 4, y - 6, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
    }

    /** The battle's spell list: three rows, then the costs of the one selected. */
    public void drawSkillList(Graphics g) {
        BattleScene battle = currentPanel;
        int y = skillPanelY;
        drawFrame(g, 30, y, 180, skillListHeight, 0);
        for (int row = 0; row < 3 && battle.scrollStart + row < battle.menuIndexes.length; row++) {
            int i = battle.scrollStart + row;
            if (i == battle.selectedIndex && cursorImage != null) {
                g.drawImage(cursorImage, 34, y + 3 + row * fontHeight, 0);
            }
            drawText(g, MagicData.names[battle.menuIndexes[i]], 50, y + 3 + row * fontHeight, i == battle.selectedIndex ? YELLOW : WHITE);
        }
        if (battle.selectedIndex >= 0) {
            int magic = battle.menuIndexes[battle.selectedIndex];
            drawFrame(g, 30, y + skillListHeight, 180, skillInfoHeight, 0);
            drawText(g, MagicData.firstCostTypes[magic] + ":" + MagicData.firstCosts[magic], 38, y + skillListHeight + 3, WHITE);
            drawText(g, MagicData.secondCostTypes[magic] + ":" + MagicData.secondCosts[magic], 38, y + skillListHeight + 3 + fontHeight, WHITE);
        }
    }
}
