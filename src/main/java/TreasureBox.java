/*
 * Implements a map treasure chest as a state machine driven by update: closed (0), opening (1),
 * opened (2), showing the reward list (3), then showing queued level-up dialogs (4) before going
 * back to opened. Opening rolls random items by kind, adds them and experience to the player, and
 * fills the static messages, current and busy fields while the list is on screen. Per-map,
 * per-slot states live in the static states table, which saveStates and loadStates move to and
 * from record "bao"; a stored 2 makes a recreated chest start opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TreasureBox extends Actor {
	
	private static final int DIALOG_WIDTH = 210;
	private static final int STATE_OPENING = 1;
	private static final int STATE_OPENED = 2;
	private static final int STATE_SHOW_GOLD = 3;
	private static final int STATE_WAITING_REWARD = 4;
	
	/**
	 * Reward list lines, one per item plus a final experience line; set by generateRewards and
	 * cleared by finish.
	 */
	public static String[] messages;
	/**
	 * True from reward generation until a confirm key is pressed in the show-gold state.
	 */
	public static boolean busy;
	/**
	 * Indexed by map id, then by chest slot; a null row means no stored states for that map.
	 */
	public static byte[][] states;
	/**
	 * The chest whose reward list is on screen, or the kind 1 chest that raised the offer screen;
	 * finish clears it.
	 */
	public static TreasureBox current;
	/**
	 * When set, finish switches to screen 12 and resets the menu once, then clears the flag.
	 */
	public static boolean resetPending;
	private BinAnimation anim;
	public byte kind;
	public byte slot;
	public Vector rewards;	// level-up messages shown one by one after the reward list
	
	public TreasureBox(int worldX, int worldY, int kind, int mapId, int slot) {
		this.slot = (byte)slot;
		if (mapId == -1) {
			state = 0;
		} else {
			// Map id -1 always starts closed; otherwise the stored byte for this slot becomes the
			// start state, so an opened chest stays open after reload.
			state = states[mapId] == null ? 0 : states[mapId][this.slot];
		}
		this.kind = (byte) kind;
		this.worldX = worldX;
		this.worldY = worldY;
		anim = new BinAnimation("/other/" + new StringBuffer().append("baoxiang").append(this.kind).toString());
		// Only a chest placed inside the map's pixel bounds marks its cells as occupied.
		if (this.worldX >= 0 &&
			this.worldY >= 0 &&
			this.worldX <= GameCanvas.camera.mapPxWidth &&
			this.worldY <= GameCanvas.camera.mapPxHeight) {
            markArea();
		}
	}
	
	public static void initStates() {
		states = new byte[85][];
	}
	
	private void generateRewards() {
		Vector rewardVec = new Vector();
		StringBuffer buff = new StringBuffer();
		int playerLevel = GameCanvas.player.units[0].stats[0];
		int exp = 0;
		// Item rewards are picked by offset from this index: ranges startIndex+0..3, +4..7 (+4..6
		// for kind 1) and +8..11.
		int startIndex = Item.findIndexByName("止血草");
		int random, count, min, max;
		short type;
		switch (kind) {
			case 0:
			case 1:
				if (kind == 0) {
					count = GameUtils.randomInRange(0, 100) > 50 ? 2 : 1;
					for (int i = 0; i < count; i++) {
						addReward(rewardVec, new int[] {GameUtils.randomInRange(startIndex, startIndex + 3), 1}, true);
					}
					count = GameUtils.randomInRange(0, 100) > 50 ? 2 : 1;
					for (int i = 0; i < count; i++) {
						addReward(rewardVec, new int[] {GameUtils.randomInRange(startIndex + 4, startIndex + 7), 1}, true);
					}
					boolean chosen = false;
					random = GameUtils.randomInRange(0, 100);
					// Gear window for kind 0: level capped at 83, then max is level+10, +20 or +30
					// by roll; e.g. level 40 with roll 60 gives max 60, accepting levelReq 40 to
					// 59.
					playerLevel = playerLevel > 83 ? 83 : playerLevel;
					if (random < 50) {
						max = playerLevel + 10;
					} else if (random < 80) {
						max = playerLevel + 20;
					} else {
						max = playerLevel + 30;
					}
					min = playerLevel;
					// Redraws random items until one has type 2, a level requirement inside the
					// window and subtype 0, 3 or 5.
					while (!chosen) {
						Item item = Item.items[GameUtils.randomInRange(0, Item.items.length - 1)];
						if (item.type == 2) {
							random = item.stats[20];	// levelReq
							type = item.subtype;
							if (random >= min && random < max &&
								(type == 0 || type == 3 || type == 5)) {
								addReward(rewardVec, new int[] {item.index, 1}, false);
								chosen = true;
							}
						}
					}
					// random is reassigned here; the loop above left a level requirement in it.
					if ((random = GameUtils.randomInRange(0, 100)) <= 5) {
						addReward(rewardVec, new int[] {Item.findIndexByName("彩矿"), 1}, false);
					}
				} else if (kind == 1) {
					// Merged draws: if the same index comes up two or three times, addReward keeps
					// one entry with count 2.
					for (int i = 0; i < 3; i++) {
						addReward(rewardVec, new int[] {GameUtils.randomInRange(startIndex, startIndex + 3), 1}, true);
					}
					for (int i = 0; i < 3; i++) {
						addReward(rewardVec, new int[] {GameUtils.randomInRange(startIndex + 4, startIndex + 6), 1}, true);
					}
					addReward(rewardVec, new int[] {GameUtils.randomInRange(startIndex + 8, startIndex + 11), 1}, false);
					random = GameUtils.randomInRange(0, 100);
					// Ore count: a roll under 50 gives 1, under 90 gives 2, otherwise 3.
					if (random < 50) {
						count = 1;
					} else if (random < 90) {
						count = 2;
					} else {
						count = 3;
					}
					addReward(rewardVec, new int[] {Item.findIndexByName("彩矿"), count}, false);
					// On map 29 a fixed item replaces the random gear, and the level is not capped
					// at 72 for the experience formula below.
					if (GameCanvas.camera.mapId != 29) {
						int m = GameUtils.randomInRange(0, 100);
						int colorRoll = GameUtils.randomInRange(0, 100);
						playerLevel = playerLevel > 72 ? 72 : playerLevel;
						boolean chosen = false;
						min = playerLevel;
						if (m < 50) {
							max = playerLevel + 10;
						} else if (m < 80) {
							max = playerLevel + 20;
						} else {
							max = playerLevel + 30;
						}
						// Color is 2 when the roll exceeds 60, else 1. Subtype 2 items need only
						// the level range; subtype 6 items also need a matching variant and
						// ownerHero 1.
						int color = colorRoll > 60 ? 2 : 1;
						while (!chosen) {
							Item item = Item.items[GameUtils.randomInRange(0, Item.items.length - 1)];
							if (item.type == 2) {
								m = item.stats[20];	// levelReq
								type = item.subtype;
								if (m >= min && m < max) {
									switch (type) {
										case 2:
											addReward(rewardVec, new int[] {item.index, 1}, false);
											chosen = true;
											break;
										case 6:
											if (item.variant == color &&
												item.ownerHero == 1) {
												addReward(rewardVec, new int[] {item.index, 1}, false);
												chosen = true;
											}
											break;
									}
								}
							}
						}
					} else {
						addReward(rewardVec, new int[] {Item.findIndexByName("武神铠甲"), 1}, false);
					}
					// E.g. level 10 gives (10*20*15 - 100)/10 = 290 experience; kind 0 leaves exp
					// at 0.
					exp = (playerLevel * 20 * (playerLevel + 5) - 100) / 10;
				}
				break;
		}
		// Each reward goes straight into the player's stock and is written as "name  count|", so
		// splitting on '|' gives one line per reward.
		for (int i = 0; i < rewardVec.size(); i++) {
			int[] reward = (int[])rewardVec.elementAt(i);
			GameCanvas.player.itemStock[reward[0]] += reward[1];
			buff.append(new StringBuffer().append(Item.items[reward[0]].name).append("  ").append(reward[1]).append("|").toString());
		}
		// The experience line has no trailing '|', so it becomes the last message line.
		buff.append(new StringBuffer().append("获得经验：").append(exp).append("/人").toString());
		
		rewards = new Vector();
		// The flags follow partySlots positions. Each true flag queues a message with that
		// member's new attributes[0].
		boolean[] levelInfo = BattleScene.canLevelUp(exp);
		for (int i = 0; i < levelInfo.length; i++) {
			if (levelInfo[i]) {
				rewards.addElement(new StringBuffer().append(Hero.heroNames[GameCanvas.player.partySlots[i]]).append("升到").append(GameCanvas.player.units[GameCanvas.player.partySlots[i]].stats[0]).append("级").toString());
			}
		}
		
		messages = GameUtils.splitString(buff.toString(), '|');
		// Replaces the STATE_OPENED set by open, so the next update waits for a key in the
		// show-gold state.
		state = STATE_SHOW_GOLD;
		busy = true;
		current = this;
		// The image loaded here is released again by finish.
		if (GameCanvas.instance.avatar == null) {
			GameCanvas.instance.avatar = GameUtils.loadImage("/other/bg2.png");
		}
	}
	
	// with merge set, a repeated item sets the existing entry's count to 2 instead of adding a new entry
	private static void addReward(Vector vec, int[] reward, boolean merge) {
		// Only the first matching entry is changed; first occurrences and all non-merged rewards
		// are appended as their own entries, even with a repeated index.
		if (merge) {
			for (int i = 0; i < vec.size(); i++) {
				int[] entry = (int[])vec.elementAt(i);
				if (entry[0] != reward[0])
					continue;
				
				entry[1] = 2;
				return;
			}
		}
		vec.addElement(reward);
	}
	
	private void open() {
		// The opened state is stored only when this map has a non-empty row; otherwise a reload
		// starts the chest closed again.
		if (states != null && states[GameCanvas.camera.mapId] != null &&
			states[GameCanvas.camera.mapId].length != 0) {
            states[GameCanvas.camera.mapId][slot] = 2;
		}
		state = STATE_OPENED;
        generateRewards();
    }
	
	public final void draw(Graphics gc) {
        // States 3 and 4 paint frame 2, the opened frame.
        int animState = (state > STATE_OPENED) ? STATE_OPENED : state;
		anim.paintFrame(animState, gc, worldX - GameCanvas.camera.scrollX, worldY - GameCanvas.camera.scrollY);
		gc.setColor(0x00ff00);
    }
	
	public final void update() {
        switch (state) {
            case 0:
                // Closed and opened frames are started with -1 loops; opening uses 1 loop and is
                // polled through isFrameDone.
                anim.setFrame(state, -1);
				break;
			case STATE_OPENING:
                // Called on every update while opening; once the single loop finishes, open rolls
                // the rewards in the same call.
                anim.setFrame(state, 1);
				if (anim.isFrameDone(state)) {
					open();
                }
                return;

            case STATE_OPENED:
                anim.setFrame(state, -1);
				break;
			case STATE_SHOW_GOLD:
                // Any of three key codes confirms the list; with no level-up messages the chest
                // finishes at once, else it moves to state 4, and busy is cleared either way.
                if (GameCanvas.isKeyPressed(262144) ||
					GameCanvas.isKeyPressed(32768) ||
					GameCanvas.isKeyPressed(64)) {
                    if (rewards.size() > 0) {
						state = STATE_WAITING_REWARD;
					} else {
						finish();
                    }
					busy = false;
                }
                return;

            case STATE_WAITING_REWARD:
                // One queued level-up message is shown per closed dialog, oldest first; an empty
                // queue finishes the chest.
                if (!GameCanvas.dialogOpen) {
                    if (rewards.size() > 0) {
						String msg = (String)rewards.elementAt(0);
                        GameCanvas.instance.showDialog(msg, DIALOG_WIDTH);
						rewards.removeElementAt(0);
                    } else {
						finish();
                    }
                }
                return;
        }
        // Only states 0 and 2 reach this point; the others returned above.
        animation = anim.getFrame(state);
		// The chest is hidden once its screen position leaves -48..288 horizontally or -48..368
		// vertically.
		if (screenX < -48 || screenY < -48 || screenX > 288 || screenY > 368) {
			visible = false;
            return;
        }
        visible = true;
		// Only a closed chest can be triggered, and not while the scene is halted or a script
		// runs.
		if (GameCanvas.scene.halted || state != 0 || GameCanvas.scene.scriptActive) {
            return;
        }
        // Triggers when the player overlaps in state 1 with moveStep 0; the player is reset to
        // state 0 and register 10 stays cleared until finish.
        if (collidesWith(GameCanvas.player) && GameCanvas.player.state == 1 && GameCanvas.player.moveStep == 0) {
            GameCanvas.player.state = 0;
            GameCanvas.scene.registers[10] = 0;
            switch (kind) {
                case 0:
                    startOpening();
                    break;
                case 1:
					// A kind 1 chest opens only when the flag for that name is 1; otherwise it
					// shows offer 1 and keeps itself in current. On map 29 the flag becomes 2
					// after opening or 3 after the offer.
					if (Npc.stateFlags[Npc.indexOfNpc("宝箱")] == 1) {
                        startOpening();
						if (GameCanvas.camera.mapId == 29) {
							Npc.stateFlags[Npc.indexOfNpc("宝箱")] = 2;
                        }
					} else {
						current = this;
						if (GameCanvas.camera.mapId == 29) {
							Npc.stateFlags[Npc.indexOfNpc("宝箱")] = 3;
                        }
						GameCanvas.instance.showOffer(1);
                    }
                    break;
            }
        }
    }
	
	private void finish() {
        // Back to opened, so later collisions no longer trigger the chest.
        state = STATE_OPENED;
        messages = null;
        current = null;
        rewards.removeAllElements();
        GameCanvas.instance.avatar = null;
        int playerStage = GameCanvas.player.counters[1];
		GameCanvas.scene.halted = false;
		// Switch 10 is restored only when counters[1] is outside 10 to 12.
		if (playerStage < 10 || playerStage >= 13) {
            GameCanvas.scene.registers[10] = 1;
        }
		if (resetPending) {
			GameCanvas.instance.setScreen(12);
			GameCanvas.instance.resetMenu();
			resetPending = false;
		}
    }
	
	private void startOpening() {
        state = STATE_OPENING;
    }
	
	public final void animate() {}
	
	// marks the span x span cells covered by the box as occupied
	private void markArea() {
		int width = GameCanvas.camera.cellSize;
        // Cells are walked row by row from the top-left cell; e.g. width 2 marks (y, x), (y, x+1),
        // (y+1, x) and (y+1, x+1) in tileIds.
        int total = width * width;
        int row;
        int col;
        byte[][] area = GameCanvas.camera.tileIds;
        for (int i = 0; i < total; i++) {
            row = getCellY() + i / width;
            col = getCellX() + i % width;
            area[row][col] = 1;
        }
    }
	
	/**
	* data format:
    {
        length
        ... ...
    }*N
	*/
	public static void saveStates(int index) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Writes every row in index order, -1 for a null row, so loadStates can read them back
			// by position.
			for (int i = 0; i < states.length; i++) {
				if (states[i] != null) {
                    dos.writeByte(states[i].length);
					for (int j = 0; j < states[i].length; j++) {
                        dos.writeByte(states[i][j]);
                    }
                } else {
					dos.writeByte(-1);
                }
            }
			baos.close();
			dos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		GameUtils.saveRecord(baos.toByteArray(), "bao", index);
    }
	
	public static void loadStates(int index) {
		byte[] data = GameUtils.loadRecord("bao", index);
		// With no saved record every map starts with a null row.
		if (data == null) {
			states = new byte[85][];
			return;
		}
		
		try {
			initStates();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < states.length; i++) {
                // Read as a signed byte so the -1 written for a null row is recognised.
                int length = dis.readByte();
				if (length != -1) {
                    states[i] = new byte[length];
					for (int j = 0; j < states[i].length; j++) {
                        states[i][j] = dis.readByte();
                    }
                }
            }
			dis.close();
			bais.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	public final void load() {
        // Rebuilds the animation dropped by unload; its images come back from the shared cache.
        anim = new BinAnimation("/other/" + new StringBuffer().append("baoxiang").append(kind).toString());
    }
	
	public final void unload() {
        anim = null;
    }
	
}
