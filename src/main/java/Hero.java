/*
 * Drives the player character on the map and keeps the party's saved data: hero units, item and
 * magic tables, party slots and counters. update reads the direction keys, picks a state through
 * setState, advances the animations and then lets the camera follow. draw paints the frames that
 * match the same state and mode values. setState owns bodyAnim and swaps in the walk, swim or
 * fight file as the state changes. initData must run before the party methods or save; load calls
 * it first, then overwrites the fields in the order save wrote them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero extends Actor {
    /**
     * Order matters: heroIndex returns positions in this array, and those positions index units
     * and fill partySlots.
     */
    public static final String[] heroNames = {"刘邦", "韩灵", "樊哙", "张良", "娥姐", "韩信"};
    public PlayerHero[] units;
    public byte[] itemStock;
    public byte[] magicUnlocked;
    /**
     * Holds indexes into units, kept in ascending order, with 99 marking an empty slot so empty
     * slots sort last.
     */
    public byte[] partySlots;
    /**
     * Counts the turns made at the right end of the swim in state 3; the screen change needs at
     * least two.
     */
    private int advanceCount;
    /**
     * Has one entry per categoryNames entry; index 1 is compared against fixed values in update
     * and returnItems.
     */
    public int[] counters;
    public static final String[] categoryNames = {"银两", "事件", "声望"};
    public BinAnimation bodyAnim;
    public BinAnimation shadowAnim;
    public BinAnimation effectAnim;
    /**
     * Selects the overlay drawing and frame stepping for shadowAnim and effectAnim: 1 follows the
     * facing above the hero, 2 draws at fixed tiles, and 3 adds frames below the hero in some
     * states.
     */
    public byte mode;
    /**
     * Filled by returnItems with one line per returned item, and cleared at the start of each of
     * its calls.
     */
    public Vector messages = new Vector();
    public int scriptValue;

    /**
     * Linear search with equals, so a null name throws; returns -1 when no entry matches.
     */
    public final static int categoryIndex(String name) {
        int idx = 0;
        while ((idx < categoryNames.length) && !name.equals(categoryNames[idx]))
            idx++;
        if (idx < categoryNames.length)
            return idx;
        else
            return -1;
    }

    /**
     * Same search over heroNames: the first name gives 0 and an unknown name gives -1.
     */
    public final static int heroIndex(String name) {
        int idx = 0;
        while ((idx < heroNames.length) && !name.equals(heroNames[idx]))
            idx++;
        if (idx < heroNames.length)
            return idx;
        else
            return -1;
    }

    public final void draw(Graphics graphics) {
        // Display modes 6 and 16 hide the hero entirely.
        if (GameCanvas.heroDisplayMode == 6 || GameCanvas.heroDisplayMode == 16)
            return;
        // Converts world to screen coordinates by subtracting the camera scroll; the clip is reset
        // to the full 240 by 320 area.
        screenX = worldX - GameCanvas.camera.scrollX;
        screenY = worldY - GameCanvas.camera.scrollY;
        graphics.setClip(0, 0, 240, 320);
        // Mode 1 and 2 overlays are painted before the body, so the body covers them where they
        // overlap.
        switch (mode) {
            case 1:
                shadowAnim.paintFrame(facing, graphics, screenX, screenY - 24);
                effectAnim.paintFrame(facing, graphics, screenX + 24, screenY - 24);
                break;
            case 2:
                paintEffects(graphics);
                break;
        }
        // Frame choice per state: idle uses facing + 4, walking and scripted moves use facing,
        // swimming uses frames 0 and 1 or 3 and 4, and states 4 and 5 use fixed frames.
        switch (state) {
            case 0:
                graphics.drawImage(GameCanvas.instance.shadowImage, screenX, screenY - 5,
                        Graphics.HCENTER | Graphics.TOP);
                bodyAnim.paintFrame(facing + 4, graphics, screenX, screenY);
                switch (mode) {
                    case 3:
                        shadowAnim.paintFrame(facing, graphics, screenX, screenY + 24);
                        effectAnim.paintFrame(facing, graphics, screenX + 24, screenY + 24);
                        break;
                }
                break;

            case 1:
            case 2:
                graphics.drawImage(GameCanvas.instance.shadowImage, screenX, screenY - 5,
                        Graphics.HCENTER | Graphics.TOP);
                bodyAnim.paintFrame(facing, graphics, screenX, screenY);
                switch (mode) {
                    case 3:
                        shadowAnim.paintFrame(facing + 4, graphics, screenX, screenY + 24);
                        effectAnim.paintFrame(facing + 4, graphics, screenX + 24, screenY + 24);
                        break;
                }
                break;
            case 4:
                graphics.drawImage(GameCanvas.instance.shadowImage, screenX, screenY - 5,
                        Graphics.HCENTER | Graphics.TOP);
                bodyAnim.paintFrame(2, graphics, screenX, screenY);
                break;
            case 5:
                graphics.drawImage(GameCanvas.instance.shadowImage, screenX, screenY - 5,
                        Graphics.HCENTER | Graphics.TOP);

                // Only this state checks bodyAnim for null before painting.
                if (bodyAnim != null)
                    bodyAnim.paintFrame(5, graphics, screenX, screenY);
                break;
            case 100:
                graphics.drawImage(GameCanvas.instance.shadowImage, screenX, screenY - 5,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            // Swimming draws a second frame 40 pixels to the right when facing 2 and 40 to the
            // left otherwise. Before the first turn it shows only while the tile column is 5 or
            // less.
            case 3:
                if (facing == 2) {
                    bodyAnim.paintFrame(0, graphics, screenX, screenY);
                    if (advanceCount != 0 || getTileX() <= 5)
                        bodyAnim.paintFrame(1, graphics, screenX + 40, screenY);
                } else {
                    bodyAnim.paintFrame(3, graphics, screenX, screenY);
                    if (advanceCount != 0 || getTileX() <= 5)
                        bodyAnim.paintFrame(4, graphics, screenX - 40, screenY);
                }
        }
    }

    /**
     * Draws at fixed map tiles. tileSize / 2 centres the frame horizontally, and the vertical
     * anchor is near the tile bottom. With tileSize 16, column 17 gives 272 + 8 = 280 before
     * scrollX is subtracted.
     */
    private void paintEffects(Graphics graphics) {
        // The four shadow frames cover the 2 by 2 block of tiles 17 to 18 on each axis. The effect
        // frames below cover columns 20 to 21 and rows 15 to 16, and sit 8 pixels lower because
        // they lack the - 8.
        shadowAnim.paintFrame(0, graphics,
                17 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                18 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - 8 - GameCanvas.camera.scrollY);
        shadowAnim.paintFrame(0, graphics,
                18 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                17 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - 8 - GameCanvas.camera.scrollY);
        shadowAnim.paintFrame(0, graphics,
                17 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                17 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - 8 - GameCanvas.camera.scrollY);
        shadowAnim.paintFrame(0, graphics,
                18 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                18 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - 8 - GameCanvas.camera.scrollY);
        effectAnim.paintFrame(2, graphics,
                20 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                15 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - GameCanvas.camera.scrollY);
        effectAnim.paintFrame(2, graphics,
                21 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                15 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - GameCanvas.camera.scrollY);
        effectAnim.paintFrame(2, graphics,
                20 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                16 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - GameCanvas.camera.scrollY);
        effectAnim.paintFrame(2, graphics,
                21 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2 - GameCanvas.camera.scrollX,
                16 * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - GameCanvas.camera.scrollY);
    }

    public final void update() {
        // Each pair of key bits maps to one direction from 0 to 3, and the first matching pair
        // wins, so direction 0 takes priority when several keys are held. -1 means no key is held.
        int direction = -1;
        if (GameCanvas.isKeyDown(2048) || GameCanvas.isKeyDown(8))
            direction = 0;
        else if (GameCanvas.isKeyDown(4096) || GameCanvas.isKeyDown(512))
            direction = 1;
        else if (GameCanvas.isKeyDown(8192) || GameCanvas.isKeyDown(32))
            direction = 2;
        else if (GameCanvas.isKeyDown(16384) || GameCanvas.isKeyDown(128))
            direction = 3;
        // The menu and shop keys act only when scene register 10 is 1 and the hero is not on a
        // scripted move.
        if (GameCanvas.scene.registers[10] == 1 && state != 2) {
            if (GameCanvas.isKeyPressed(262144))
                GameCanvas.instance.openMenu();
            else if (GameCanvas.isKeyPressed(524288))
                GameCanvas.instance.resetShop();
        }
        // Idle and walking switch every frame, depending on whether a direction is held and
        // register 10 allows input; other states are left alone.
        if (state == 1 || state == 0) {
            if (direction > -1 && direction < 4 && GameCanvas.scene.registers[10] == 1)
                setState(1);
            else
                setState(0);
        }
        switch (mode) {
            case 1:
                shadowAnim.setFrame(facing, -1);
                effectAnim.setFrame(facing, -1);
                break;
            case 2:
                shadowAnim.setFrame(0, -1);
                effectAnim.setFrame(2, -1);
                break;
        }
        switch (state) {
            case 0:
                // animation keeps the current frame, read before the frame is advanced.
                animation = bodyAnim.getFrame(facing);
                bodyAnim.setFrame(facing + 4, -1);
                switch (mode) {
                    case 3:
                        shadowAnim.setFrame(facing, -1);
                        effectAnim.setFrame(facing, -1);
                        break;
                }
                break;
            case 1:
                animation = bodyAnim.getFrame(facing);
                // Turning and stepping happen together, while onUpdate runs on every walking tick
                // even without input.
                if (direction > -1 && direction < 4 && GameCanvas.scene.registers[10] == 1) {
                    facing = direction;
                    bodyAnim.setFrame(direction, -1);
                    moveOneStep(true);
                }
                onUpdate();
                break;
            case 2:
                animation = bodyAnim.getFrame(facing);
                // Arrival is checked before stepping, at half cell resolution as in setTarget;
                // reaching the goal returns to idle and ends the scene halt.
                if (getCellX() / 2 == goalX && getCellY() / 2 == goalY) {
                    setState(0);
                    GameCanvas.scene.halted = false;
                    break;
                }
                bodyAnim.setFrame(facing, -1);
                moveOneStep(true);
                switch (mode) {
                    case 3:
                        shadowAnim.setFrame(facing + 4, -1);
                        effectAnim.setFrame(facing + 4, -1);
                        break;
                }
                break;
            // A back-and-forth swim that only advances while mapActive is set. Facing 2 turns to
            // 3 below step 3, and the other facing turns to 2 above step 7, counting one advance
            // each time.
            case 3:
                if (!GameCanvas.instance.mapActive)
                    break;
                if (facing == 2) {
                    if (getTileX() < 3)
                        facing = 3;
                    else
                        moveOneStep(false);
                    bodyAnim.setFrame(0, -1);
                    bodyAnim.setFrame(1, -1);
                } else {
                    if (getTileX() > 7) {
                        advanceCount++;
                        facing = 2;
                    } else
                        moveOneStep(false);
                    bodyAnim.setFrame(3, -1);
                    bodyAnim.setFrame(4, -1);
                }
                // Fires once: after two turns, at tile column 4 and with counter 1 at 6, it sets
                // counter 1 to 7 so the test cannot pass again, then changes screen.
                if (advanceCount >= 2 && getTileX() == 4 && counters[1] == 6) {
                    counters[1] = 7;
                    GameCanvas.instance.setScreen(19);
                }
                break;

            case 5:
                bodyAnim.setFrame(5, -1);
                break;
            case 4:
                bodyAnim.setFrame(2, -1);
                break;
            case 101:
                // Counts frames on the shared timer that setState(101) resets. Once the timer
                // passes 50 the halt ends, but state stays 101.
                if (++GameCanvas.instance.timer > 50)
                    GameCanvas.scene.halted = false;
                break;
        }
        // While a script runs, the camera stays put unless the hero is on a scripted move.
        if (GameCanvas.scene.scriptActive && state != 2)
            return;
        GameCanvas.camera.followPlayer();
    }

    public void onUpdate() {
    }

    public Hero() {
        visible = true;
        // setState(0) divides tileScale by moveSpeed to get stepsPerMove, so this value must stay
        // nonzero.
        moveSpeed = 6;
    }

    public final void animate() {
    }

    public final void update2() {
        // Restarts the waypoint walk at index 1 and plans the next move before entering state 2.
        // State 2 then steps until the half-cell position matches goalX and goalY.
        waypointIndex = 1;
        planNextMove();
        setState(2);
    }

    /**
     * Leaving states 3, 4, 5, 100 or 101 drops the body animation, and entering state 0 reloads
     * the walking one. States with no case here go to setHeroDisplayMode, and state is left unchanged.
     */
    public final void setState(int newState) {
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 100:
            case 101:
                // This runs before newState is examined, so an unhandled newState still clears the
                // animation even though state stays the same.
                bodyAnim = null;
        }
        switch (newState) {
            case 0:
                // Integer division: a tileScale of 24 with moveSpeed 6 gives 4 steps per move.
                stepsPerMove = GameCanvas.camera.tileScale / moveSpeed;
                if (bodyAnim == null)
                    bodyAnim = new BinAnimation("/hero/move.bin");
                break;
            case 1:
                break;
            case 2:
                break;
            case 100:
                break;
            case 3:
                // Falls through into case 4, so state 3 resets the turn count and then loads the
                // same swim animation.
                advanceCount = 0;
            case 4:
                bodyAnim = null;
                bodyAnim = new BinAnimation("/hero/swim.bin");
                break;
            case 5:
                bodyAnim = null;
                bodyAnim = new BinAnimation("/fight/hero1.bin");
                break;
            case 101:
                // Starts the frame timer and halts the scene; state 101 in update ends the halt
                // once the timer passes 50.
                GameCanvas.instance.timer = 0;
                GameCanvas.scene.halted = true;
                break;
            default:
                GameCanvas.instance.setHeroDisplayMode(newState);
                return;
        }
        state = newState;
    }

    public final void initData() {
        // Counters 0 and 2 start at 50 and counter 1 at 0.
        counters = new int[categoryNames.length];
        counters[2] = 50;
        counters[0] = 50;
        itemStock = new byte[Item.items.length];
        magicUnlocked = new byte[MagicData.names.length];
        units = new PlayerHero[heroNames.length];
        for (int i = 0; i < units.length; i++) {
            // PlayerHero ids are 1-based, while units is indexed from 0.
            units[i] = new PlayerHero(i + 1);
            units[i].initHero();
            unlockMagic(units[i].stats[0], units[i].heroId);
        }
        // All three slots start empty (99) before the first hero is added.
        partySlots = new byte[3];
        for (int i = 0; i < partySlots.length; i++)
            partySlots[i] = 99;
        // Adds the first hero to slot 0 and gives starting items, then enters idle, which loads
        // the walking animation.
        setPartyMember("刘邦", 0);
        GameCanvas.addStat("补血丸", 5);
        GameCanvas.addStat("回灵散", 5);
        GameCanvas.addStat("续命丸", 3);
        setState(0);
    }

    /**
     * Unlocks each magic whose group is at or below the level and whose kind equals the hero id;
     * entries are set here, never cleared.
     */
    private void unlockMagic(int level, byte heroId) {
        for (int idx = 0; idx < MagicData.groups.length; idx++) {
            if (MagicData.groups[idx] <= level && MagicData.kinds[idx] == heroId)
                magicUnlocked[idx] = 1;
        }
    }

    public final void setPartyMember(String name, int join) {
        byte index;
        // An unknown name returns without changing anything.
        if ((index = (byte) heroIndex(name)) < 0)
            return;
        // A join of 0 adds the hero to the first empty slot. With all three slots taken, nothing
        // is added, but the hero is still marked joined. Any other value removes the hero.
        if (join == 0) {
            units[index].joined = true;
            for (int slot = 0; slot < partySlots.length; slot++) {
                if (partySlots[slot] == 99) {
                    partySlots[slot] = index;
                    // The new member is levelled up to within 3 levels of unit 0.
                    catchUpLevel(partySlots[slot]);
                    break;
                }
            }
        } else {
            units[index].joined = false;
            for (int slot = 0; slot < partySlots.length; slot++) {
                if (partySlots[slot] == index) {
                    // Equipment in slots 1 and 4 goes back to stock before the slot is freed.
                    returnItems(partySlots[slot]);
                    partySlots[slot] = 99;
                    break;
                }
            }
        }
        //Sort party slots
        for (int slot = 0; slot < partySlots.length - 1; slot++) {
            for (int other = slot + 1; other < partySlots.length; other++) {
                // Exchange sort over three entries keeps the indexes ascending and pushes 99 to
                // the end; for example 99, 0, 3 becomes 0, 3, 99.
                if (partySlots[slot] > partySlots[other]) {
                    byte tmp = partySlots[slot];
                    partySlots[slot] = partySlots[other];
                    partySlots[other] = tmp;
                }
            }
        }
    }

    /**
     * Adds 1000 experience at a time, re-reading level (stats[0]) after each grant, until the hero
     * is no more than three levels below unit 0. With unit 0 at level 10, a level 4 hero stops at
     * 7 or above.
     */
    private void catchUpLevel(int heroIndex) {
        PlayerHero hero = units[heroIndex];
        int level = hero.stats[0];
        int reference = units[0].stats[0];
        for (; level < reference - 3; level = hero.stats[0])
            hero.addExperience(1000);
    }

    private void returnItems(byte hero) {
        // Two story points, each a counter 1 value combined with an NPC flag, skip the return
        // entirely, leaving equipment and messages untouched.
        if ((GameCanvas.player.counters[1] == 45 && Npc.stateFlags[Npc.indexOfNpc("韩信")] == 19) || (GameCanvas.player.counters[1] == 49 && Npc.stateFlags[Npc.indexOfNpc("樊哙")] == 11))
            return;
        messages.removeAllElements();
        // Only equipment slots 1 and 4 are returned; -1 marks an empty slot.
        short firstItem = units[hero].equipSlots[1];
        short secondItem = units[hero].equipSlots[4];
        if (firstItem != -1) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(Item.items[firstItem].name);
            buffer.append("归还刘邦");
            messages.addElement(buffer.toString());
            // Each returned item raises its byte stock count by one.
            itemStock[firstItem]++;
            units[hero].equipSlots[1] = -1;
        }
        if (secondItem != -1) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).delete(0, buffer.length());
            buffer.append(Item.items[secondItem].name);
            buffer.append("归还刘邦");
            messages.addElement(buffer.toString());
            itemStock[secondItem]++;
            units[hero].equipSlots[4] = -1;
        }
    }

    /**
     * Returns partySlots.length, which is 3, when every slot is taken.
     */
    public final int findEmptySlot() {
        for (int i = 0; i < partySlots.length; i++) {
            if (partySlots[i] == 99)
                return i;
        }
        return partySlots.length;
    }

    public final void save(int slot)
            throws Exception {
        ByteArrayOutputStream byteStream;
        // Builds the hero record in memory; load must read these fields in exactly this order and
        // with the same sizes.
        DataOutputStream dataStream = new DataOutputStream(byteStream = new ByteArrayOutputStream());
        for (int idx = 0; idx < counters.length; idx++)
            dataStream.writeInt(counters[idx]);
        dataStream.write(itemStock);
        for (int idx = 0; idx < heroNames.length; idx++) {
            dataStream.writeBoolean(units[idx].joined);
            for (int sub = 0; sub < units[idx].stats.length; sub++)
                dataStream.writeInt(units[idx].stats[sub]);
            for (int sub = 0; sub < units[idx].equipSlots.length; sub++) {
                dataStream.writeShort(units[idx].equipSlots[sub]);
            }
        }
        // A length byte of -1 stands for no event parameters; otherwise that many shorts follow.
        if (StoryEventScript.eventParams != null) {
            dataStream.writeByte(StoryEventScript.eventParams.length);
            for (int idx = 0; idx < StoryEventScript.eventParams.length; idx++)
                dataStream.writeShort(StoryEventScript.eventParams[idx]);
        } else
            dataStream.writeByte(-1);
        dataStream.write(partySlots);
        dataStream.writeBoolean(SavePoint.firstVisit);
        // Stores the group values of two magic entries found by name; load restores them to the
        // same entries.
        dataStream.writeByte(MagicData.groups[MagicData.indexOfName("雷鸣闪电(1级)")]);
        dataStream.writeByte(MagicData.groups[MagicData.indexOfName("魔影神剑(1级)")]);
        dataStream.writeBoolean(GameCanvas.goldenBellOn);
        dataStream.writeByte(ScriptRunner.sachetResult);
        //Store all byte arrays
        GameUtils.saveRecord(Npc.stateFlags, "npc", slot);
        GameUtils.saveRecord(byteStream.toByteArray(), "hero", slot);
        GameUtils.saveRecord(magicUnlocked, "magic", slot);
        Monster.saveData(slot);
    }

    public final void load(int slot)
            throws Exception {
        // initData sizes every array and sets defaults first, so each read fills arrays of
        // matching length. Anything a short record lacks keeps its fresh value.
        initData();
        DataInputStream dataStream;
        byte[] data;
        if ((data = GameUtils.loadRecord("hero", slot)) == null) {
            // Only a missing hero record is reported as an error.
            throw new Exception();
        } else {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(byteStream);
                for (int idx = 0; idx < counters.length; idx++)
                    counters[idx] = dataStream.readInt();
                // itemStock is sized by Item.items, so save and load agree only while that table
                // keeps its length.
                dataStream.read(itemStock);
                for (int idx = 0; idx < heroNames.length; idx++) {
                    units[idx].joined = dataStream.readBoolean();
                    for (int sub = 0; sub < units[idx].stats.length; sub++)
                        units[idx].stats[sub] = dataStream.readInt();
                    for (int sub = 0; sub < units[idx].equipSlots.length; sub++)
                        units[idx].equipSlots[sub] = dataStream.readShort();
                }
                byte readByte;
                // When the stored length is -1, the current eventParams are left as they are.
                if ((readByte = dataStream.readByte()) != -1) {
                    StoryEventScript.eventParams = new short[readByte];
                    for (int idx = 0; idx < readByte; idx++)
                        StoryEventScript.eventParams[idx] = dataStream.readShort();
                }
                dataStream.read(partySlots);
                SavePoint.firstVisit = dataStream.readBoolean();
                MagicData.groups[MagicData.indexOfName("雷鸣闪电(1级)")] = dataStream.readByte();
                MagicData.groups[MagicData.indexOfName("魔影神剑(1级)")] = dataStream.readByte();
                GameCanvas.goldenBellOn = dataStream.readBoolean();
                ScriptRunner.sachetResult = dataStream.readByte();
            } catch (Exception ex) {
            }
            // The remaining records load even if parsing above stopped early, because the catch
            // swallows any read error. Missing NPC flags are rebuilt, and missing magic keeps the
            // table from initData.
            Npc.stateFlags = GameUtils.loadRecord("npc", slot);
            if (Npc.stateFlags == null)
                Npc.initStateFlags();
            byte[] magic;
            if ((magic = GameUtils.loadRecord("magic", slot)) != null) {
                magicUnlocked = magic;
            }
            Monster.loadData(slot);
            return;
        }
    }

    public final void equipItem(int hero, int itemIndex) {
        // Delegates to the unit at index hero in units, which follows the order of heroNames.
        units[hero].equip(itemIndex);
    }

    public final void unequipSlot(int hero, int equipSlot) {
        units[hero].unequip(equipSlot);
    }

    /**
     * Coordinates are compared at half the cell resolution, getCellX() / 2. A targetX of 0 means a
     * vertical move to row targetY, so column 0 cannot be a horizontal target. goalX and
     * goalY hold the target that update state 2 walks toward.
     */
    public final void setTarget(int targetX, int targetY) {
        startX = getCellX() / 2;
        startY = getCellY() / 2;
        // For example, at cell (10, 6) the half position is (5, 3), and setTarget(0, 7) keeps
        // goalX 5, sets goalY 7 and faces 1. A target equal to the start leaves facing unchanged.
        if (targetX == 0) {
            goalX = startX;
            goalY = targetY;
            if (targetY > startY)
                facing = 1;
            else if (targetY < startY)
                facing = 0;
            setState(2);
        } else {
            goalX = targetX;
            goalY = startY;
            if (targetX > startX)
                facing = 3;
            else if (targetX < startX)
                facing = 2;
            setState(2);
        }
    }

    public final void load() {
        // Reloads the walking animation whatever the state; after unload, most states in draw and
        // update need this call before they can paint or step.
        bodyAnim = new BinAnimation("/hero/move.bin");
    }

    public final void unload() {
        bodyAnim = null;
    }
}
