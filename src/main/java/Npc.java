/*
 * Models a map NPC as an Actor. Static tables from npc.bin are indexed by the type number each
 * instance keeps in cellId and give its name, model, portrait image and talk script, while
 * stateFlags holds one shared progress byte per type. NPCs are made through the static factories
 * after loadNpcData runs. Each frame, update hides off-screen NPCs, refreshes the marker from the
 * progress flags and runs a small state machine, and draw paints the shadow, frame and marker.
 * Touching an idle NPC loads its script; moveTo and update2 start walks, animate steps along a
 * path string, and endDialog returns the NPC to idle.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏中的NPC
public final class Npc extends Actor {

    /**
     * Holds a string of direction digits that animate walks through while state is 1; it is not
     * text to display.
     */
    public String dialogText;
    public BinAnimation sprite;
    /**
     * A value of -1 hides the marker above the NPC, while 0 and 1 pick a buttonAnim frame.
     * updateMarker sets it on every update.
     */
    public int marker;
    /**
     * Position in dialogText. animate advances it before reading, so the first step uses the
     * second character.
     */
    public int textIndex;
    /**
     * The state restored once the player stops touching this NPC after a talk.
     */
    public int returnState;
    public byte[] walkMap;
    public int[][] boxes = new int[4][2];
    /**
     * One progress byte per NPC type, indexed by cellId. It is shared by all instances and read by
     * updateMarker and the paused overlay.
     */
    public static byte[] stateFlags;
    /**
     * These four tables are filled from npc.bin and indexed by NPC type.
     */
    public static String[] scriptPaths;
    public static String[] npcNames;
    public static String[] modelPaths;
    public static String[] imageNames;

    /**
     * Instances are made only through the static factories in this class.
     */
    private Npc() {
        marker = -1;
        textIndex = 0;
    }

    public static void initStateFlags() {
        // Clears every progress flag to zero. It needs npcNames, so loadNpcData must run first.
        stateFlags = new byte[npcNames.length];
    }

    public static void loadNpcData() {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/npc/" + "npc.bin"));
        try {
            // The count is a signed byte. Each record holds four strings: name, model path, image
            // name and script path.
            int length = dis.readByte();
            stateFlags = new byte[length];
            npcNames = new String[length];
            modelPaths = new String[length];
            imageNames = new String[length];
            scriptPaths = new String[length];
            for (int i = 0; i < length; i++) {
                npcNames[i] = GameUtils.readString(dis);
                modelPaths[i] = GameUtils.readString(dis);
                imageNames[i] = GameUtils.readString(dis);
                scriptPaths[i] = GameUtils.readString(dis);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Npc createNpc(int i, int x, int y) {
        // A type outside the table gives null instead of an NPC.
        if (i <= -1 || i >= npcNames.length) {
            return null;
        }
        Npc npc = new Npc();
        // walkMap gets one byte per cell of a cellSize by cellSize grid.
        int size = GameCanvas.camera.cellSize;
        npc.walkMap = new byte[size * size];
        npc.dialogText = null;
        npc.state = 0;
        npc.cellId = i;
        npc.facing = 0;
        // x and y are taken as world pixels as given, unlike createNpcAt, which converts from
        // tiles.
        npc.worldX = x;
        npc.worldY = y;
        npc.sprite = new BinAnimation(new StringBuffer("/npc/").append(modelPaths[i]).toString());
        if (!npcNames[i].endsWith("镇洞机关人") && !npcNames[i].endsWith("失魂蛇")
                && !npcNames[i].endsWith("白吼") && !npcNames[i].endsWith("双头蛇")) {
            npcNames[i].endsWith("白蛇");
        }
        return npc;
    }

    private static Npc createNpcAt(int i, int col, int row, int facing, String dialogText) {
        if (i <= -1 || i >= npcNames.length) {
            return null;
        }
        Npc npc = new Npc();
        int size = GameCanvas.camera.cellSize;
        npc.walkMap = new byte[size * size];
        // dialogText must not be null. Two or more characters make the NPC walk that path in state
        // 1; anything shorter leaves it idle in state 0 with no path.
        if (dialogText.length() > 1) {
            npc.dialogText = dialogText;
            npc.state = 1;
        } else {
            npc.state = 0;
        }
        npc.cellId = i;
        npc.facing = facing;
        // Converts tiles to pixels: x is the tile centre and y sits 8 pixels above the tile's
        // bottom edge. With tileSize 16, col 3 and row 2 give x 56 and y 40.
        npc.worldX = col * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2;
        npc.worldY = row * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize - 8;
        npc.sprite = new BinAnimation(new StringBuffer("/npc/").append(modelPaths[i]).toString());
        return npc;
    }

    public static Npc createNpcByName(String name, int col, int row, int facing, String dialogText) {
        // Both -1 and -2 from indexOfNpc fail the range check in createNpcAt, so unknown names and
        // the reserved name give null.
        int index = indexOfNpc(name);
        return createNpcAt(index, col, row, facing, dialogText);
    }

    public static final int indexOfNpc(String name) {
        // This reserved name maps to -1, which getNpcImage answers with hero1.png. Names not in
        // the table give -2.
        if (name.equals("刘邦")) {
            return -1;
        }
        for (int i = 0; i < npcNames.length; i++) {
            if (name.equals(npcNames[i])) {
                return i;
            }
        }
        return -2;
    }

    public static final Image getNpcImage(String name) {
        int index = indexOfNpc(name);
        if (index == -1) {
            return GameUtils.loadImage("/npc/" + "hero1.png");
        }
        if (index == -2) {
            return null;
        }
        return GameUtils.loadImage(new StringBuffer("/npc/").append(imageNames[index]).toString());
    }

    @Override
    public final void draw(Graphics g) {
        // The visible window is the 240 by 320 screen plus a 48-pixel margin on each side; NPCs
        // outside it are not drawn.
        screenX = worldX - GameCanvas.camera.scrollX;
        screenY = worldY - GameCanvas.camera.scrollY;
        if (screenX >= -48 && screenY >= -48 && screenX <= 288 && screenY <= 368) {
            // Types 0x0C and 0x1D get no shadow. Anchor 17 is HCENTER | TOP, so the shadow is
            // centred on screenX, 5 pixels above screenY.
            if (cellId != 0x0C && cellId != 0x1D) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(GameCanvas.instance.shadowImage, screenX, screenY - 5, 17);
            }
            // Walking state 4 uses frames facing + 4, state 6 uses frame 3, and every other state
            // uses the standing frame for facing.
            switch (state) {
                case 0x04:
                    sprite.paintFrame(facing + 4, g, screenX, screenY);
                    break;
                case 0x06:
                    sprite.paintFrame(3, g, screenX, screenY);
                    break;
                default:
                    sprite.paintFrame(facing, g, screenX, screenY);
                    // While the game is paused, this NPC type's progress flag is printed at its
                    // position.
                    if (GameCanvas.paused) {
                        g.setClip(screenX, screenY, 20, 20);
                        g.setColor(0);
                        g.drawString(
                                new StringBuffer().append(stateFlags[cellId]).toString(),
                                screenX,
                                screenY,
                                0);
                    }
                    // The marker is hidden while talking (state 2) and is otherwise drawn 35
                    // pixels above the NPC.
                    if (state != 0x02 && (marker == 0 || marker == 1)) {
                        GameCanvas.instance.buttonAnim.paintFrame(marker, g, screenX, screenY - 35);
                    }
                    break;
            }
        }
    }

    @Override
    public final void update() {
        screenX = worldX - GameCanvas.camera.scrollX;
        screenY = worldY - GameCanvas.camera.scrollY;
        // A walking NPC (state 4) keeps updating off screen so its move can finish. Any other
        // off-screen NPC is marked invisible and skips all logic.
        if (state != 0x04 && (screenX < -48 || screenY < -48 || screenX > 288 || screenY > 368)) {
            visible = false;
            return;
        }
        visible = true;
        updateMarker();
        if (this.state != 0x02 && (marker == 0 || marker == 1))// 更新信息符号锚的状态机
        {
            GameCanvas.instance.buttonAnim.setFrame(marker, -1);
        }
        boolean touching = false;

        switch (this.state) {
            // State 0 is idle. Touch is tested only when there is no path string, and the talk
            // trigger below uses that result.
            case 0:
                if (dialogText == null) {
                    sprite.setFrame(facing, -1);
                    animation = sprite.getFrame(facing);
                    touching = collidesWith(GameCanvas.player);
                }
                break;
            // State 1 follows the path in animate. A touch moves it straight to state 2 without
            // loading a script, and returnState keeps its earlier value.
            case 1:
                sprite.setFrame(facing, -1);
                animation = sprite.getFrame(facing);
                touching = collidesWith(GameCanvas.player);
                if (touching) {
                    this.state = 2;
                }
                break;
            // State 2 is talking. Once the player no longer touches the NPC, the saved state comes
            // back, which lets the talk trigger fire again.
            case 2:
                animation = sprite.getFrame(facing);
                touching = collidesWith(GameCanvas.player);
                if (!touching) {
                    this.state = returnState;
                }
                break;
            // State 4 walks toward goalX and goalY from moveTo, using halved cell coordinates as
            // moveTo does. On arrival it ends the walk and calls occupyTiles with true; otherwise
            // it advances the walk frame and takes one step.
            case 4:
            {
                animation = sprite.getFrame(facing + 4);
                if (getCellX() / 2 == goalX && getCellY() / 2 == goalY) {
                    endDialog();
                    GameCanvas.occupyTiles(true, this);
                    break;
                }
                sprite.setFrame(facing + 4, -1);
                moveOneStep(false);
                break;
            }
            // State 5 depends on counters[1]. Below 13, the NPC moves right 2 pixels per update
            // until its tile x passes 5, then faces 2; from 13 on, it moves down 2 pixels per
            // update.
            case 5:
                if (GameCanvas.player.counters[1] < 13) {
                    if (getTileX() <= 5) {
                        worldX = worldX + 2;
                    } else {
                        facing = 2;
                    }
                } else {
                    worldY = worldY + 2;
                }
                if (dialogText == null) {
                    sprite.setFrame(facing, -1);
                    animation = sprite.getFrame(facing);
                    touching = collidesWith(GameCanvas.player);
                }
                break;
            // State 6 only holds frame 3 and does no touch test.
            case 6:
                sprite.setFrame(3, -1);
                break;
        }
        // 触发TALK事件
        if (this.state == 0 || this.state == 1) {
            // A talk starts only when no script is running, the player touches this NPC and the
            // player's state is not 0. The script path comes from this type's entry and the
            // current state is saved. Moving to state 2 blocks a second trigger until the player
            // leaves.
            if (!GameCanvas.scene.scriptActive && touching && GameCanvas.player.state != 0) {
                GameCanvas.scene.loadScript(new StringBuffer("/script/").append(scriptPaths[cellId]).toString());
                returnState = this.state;
                this.state = 2;
            }
        }
    }

    public final void endDialog() {
        // Returns the NPC to idle and clears the scene halt and camera-follow flags, as a state 4
        // walk does when it reaches its goal.
        this.state = 0;
        GameCanvas.scene.halted = false;
        GameCanvas.cameraFollowsNpc = false;
    }

    /**
     * marker 1 or 0 selects a buttonAnim frame, and -1 hides it. It is computed from this NPC's
     * flag and counters[1], and the first rule that returns wins.
     */
    private void updateMarker() {// 更新信息符号锚的状态机
        marker = -1;
        int currentStage = GameCanvas.player.counters[1];
        byte npcState = stateFlags[cellId];

        // Each case is keyed by NPC type. For example, type 0x17 at stage 26 shows marker 1 for
        // flags 0 to 2 and marker 0 for flags 3 to 5.
        switch (cellId) {
            case 0x03:
                if (npcState != 2 || currentStage != 15) {

                } else {
                    marker = 1;
                    return;
                }
                break;
            case 0x05:
                if (npcState == 3 && currentStage == 15) {
                    marker = 0;
                    return;
                }
                if (npcState == 3 && currentStage == 8) {
                    marker = 0;
                    return;
                }
                if (npcState == 4 && currentStage == 12) {
                    marker = 1;
                    return;
                }
                break;
            case 0x07:
                if (npcState != 3 || currentStage != 13) {

                } else {
                    marker = 1;
                    return;
                }
                break;
            case 0x0a:
                // Any one of the three conditions shows marker 1, including the named NPC's flag
                // reaching 10.
                if ((npcState == 0 && currentStage == 29) || npcState == 7 || stateFlags[indexOfNpc("老头")] == 10) {
                    marker = 1;
                    return;
                }
                break;
            case 0x10:
                if (npcState < 3 && currentStage == 26) {
                    marker = 1;
                    return;
                }
                if (npcState == 3 && currentStage == 26) {
                    marker = 0;
                    return;
                }
                break;
            case 0x12:
                if (npcState == 0 && currentStage == 26) {
                    marker = 1;
                    return;
                }
                break;
            case 0x13:
                // Type 0x13 returns here on every path. Stage 66 shows 1; otherwise the flag picks
                // 1 or 0 from the lists below, and any other flag leaves the marker hidden.
                if (currentStage == 66) {
                    marker = 1;
                    return;
                } else {
                    switch (npcState) {
                        case 0:
                        case 1:
                        case 4:
                        case 7:
                        case 10:
                            marker = 1;
                            return;
                        case 2:
                        case 5:
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                            marker = 0;
                            break;
                    }
                    return;
                }
            case 0x14:
            case 0x15:
                // Types 0x14 and 0x15 both read the flag of NPC type 20 (0x14) instead of their
                // own.
                if (currentStage == 26 && stateFlags[20] < 2) {
                    marker = 0;
                    return;
                }
                break;
            case 0x16:
                if (npcState < 2 && currentStage == 26) {
                    marker = 1;
                    return;
                }
                if (npcState == 1 && currentStage == 27) {
                    marker = 1;
                    return;
                }
                if (npcState == 2 && currentStage == 27) {
                    marker = 0;
                    return;
                }
                break;
            case 0x17:
                if (npcState < 3 && currentStage == 26) {
                    marker = 1;
                    return;
                }
                if (npcState < 6 && currentStage == 26) {
                    marker = 0;
                    return;
                }
                break;
            case 0x19:

                // These first checks set the marker without returning, so a named-NPC flag of 2 or
                // 4 below can still override it with 1.
                if (npcState == 1 && currentStage == 26) {
                    marker = 0;
                } else if (npcState == 2 && currentStage == 39) {
                    marker = 0;
                } else if (npcState == 10) {
                    marker = 1;
                }
                if(stateFlags[indexOfNpc("项羽")] == 2 || stateFlags[indexOfNpc("项羽")] == 4){
                    marker = 1;
                    return;
                }
                break;
            case 0x1A:
                if (npcState == 1 && currentStage == 26) {
                    marker = 0;
                    return;
                }
                if (npcState == 2 && stateFlags[indexOfNpc("项羽")] == 10 && stateFlags[indexOfNpc("小铁蛋")] == 0) {
                    marker = 1;
                    return;
                }
                if (npcState > 3 && npcState < 7) {
                    marker = 0;
                    return;
                }
                if (npcState == 10) {
                    marker = 1;
                    return;
                }
                break;
            case 0x1F:
                if (npcState == 0 && currentStage >= 20) {
                    marker = 1;
                    return;
                }
                if (npcState > 0 && npcState < 5) {
                    marker = 0;
                    return;
                }
                break;
            case 0x20:
                // Type 0x20 shows 1 only when its flag is at least 10 and the stage is above 40.
                if (npcState < 10 || currentStage <= 40) {

                } else {
                    marker = 1;
                    return;
                }
                break;
            case 0x22:
                if (npcState == 0) {
                    marker = 1;
                    return;
                }
                break;
        }
    }

    // 按对话文本中的方向字符逐步移动
    @Override
    public final void animate() {
        // Only state 1 moves, and each call takes one step of 3 pixels.
        if (state == 1) {
            textIndex++;
            if (textIndex >= dialogText.length()) {
                textIndex = 0;
            }
            // The character minus '0' gives the direction: 0 up, 1 down, 2 left, 3 right, and -1
            // sets facing to -1 without moving. Any other character ends the path: state becomes
            // 3, the current frame runs once more and the scene halt is cleared. For "x01", calls
            // step up, then down, then wrap to 'x' and end.
            int dir = dialogText.charAt(textIndex) - 48;
            if (dir > 3 || dir < -1) {
                state = 3;// 动画结束码
                sprite.getFrame(facing).loopsLeft = 1;
                GameCanvas.scene.halted = false;
                return;
            }
            facing = dir;
            if (facing == 0) {
                worldY = worldY - 3;
            } else if (facing == 1) {
                worldY = worldY + 3;
            } else if (facing == 2) {
                worldX = worldX - 3;
            } else if (facing == 3) {
                worldX = worldX + 3;
            }
        }
    }

    public final void moveTo(int x, int y)// 移动
    {
        // Start and goal are in halved cell coordinates, as in the arrival check in update. An x
        // of 0 means a vertical move to row y in the current column; any other x moves
        // horizontally to column x in the current row. From (5, 3), moveTo(0, 7) sets the goal to
        // (5, 7) with facing 1; an equal target keeps the current facing.
        startX = getCellX() / 2;
        startY = getCellY() / 2;
        if (x == 0) {
            goalX = startX;
            goalY = y;
            if (y > startY) {
                facing = 1;
            } else if (y < startY) {
                facing = 0;
            }
            state = 4;
        } else {
            goalX = x;
            goalY = startY;
            if (x > startX) {
                facing = 3;
            } else if (x < startX) {
                facing = 2;
            }
            state = 4;
        }
    }

    public final void update2() {
        // Resets to the first waypoint and plans the next move before switching to walking state
        // 4.
        waypointIndex = 1;
        stepsPerMove = 4;
        // For example, a tileScale of 16 gives 4 px per step over 4 steps.
        moveSpeed = GameCanvas.camera.tileScale / stepsPerMove;
        planNextMove();
        state = 4;
    }

    public final void removeFromWorld() {
        // Removes the NPC from the sprite list, lowers the actor count and drops its references,
        // so it must not be drawn or updated afterwards.
        GameCanvas.sprites.removeElement(this);
        GameCanvas.actorCount--;
        sprite = null;
        boxes = null;
        dialogText = null;
        walkMap = null;
    }

    public final void load() {

        // Reloads this type's model from modelPaths. unload drops it, and draw and update need it
        // loaded.
        sprite = new BinAnimation(new StringBuffer("/npc/").append(modelPaths[cellId]).toString());
    }

    public final void unload() {

        sprite = null;
    }
}
