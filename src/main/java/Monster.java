/*
 * Handles roaming map monsters. loadAll fills static per-type tables from /monster/monster.bin,
 * indexed by cellId, and spawn creates one monster at a world position. While on screen, update
 * runs a state machine: 0 wanders near home, 1 follows a path toward the player, 2 queues one path
 * request with GameCanvas.pathWorker, 3 waits, 4 drops back to idle, and 5 walks back to the spawn
 * point. update2 starts following a planned path. Touching the player under the map's conditions
 * queues an encounter, and enterBattle turns that into a fight. killCounts is saved and loaded per
 * save slot.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
   private Monster() {
   }

   /**
    * Returns null for any type index outside names, including the -1 that indexOf gives for an
    * unknown name.
    */
   private static Monster create(int typeIndex, int firstId, int lastId, int x, int y) {
      if (typeIndex > -1 && typeIndex < names.length) {
         Monster monster = new Monster();
         monster.cellId = typeIndex;
         monster.worldX = x;
         monster.spawnX = x;
         monster.worldY = y;
         monster.spawnY = y;
         // Loads the sprite; since the position equals the spawn point, the monster starts idle
         // and does not walk home.
         monster.changeState((byte)0);
         monster.lastId = (byte)lastId;
         monster.firstId = (byte)firstId;
         if (monster.moveSpeed != 0) {
            // Number of update steps per tile: tileScale 16 with moveSpeed 4 gives 4.
            monster.stepsPerMove = GameCanvas.camera.tileScale / monster.moveSpeed;
         } else {
            monster.stepsPerMove = 0;
         }

         return monster;
      } else {
         return null;
      }
   }

   public static void saveData(int slot) {
      // Stored under the record name "monster" for the given slot.
      GameUtils.saveRecord(killCounts, "monster", slot);
   }

   public static void loadData(int slot) {
      byte[] data;
      // A missing record leaves the current killCounts in place.
      if ((data = GameUtils.loadRecord("monster", slot)) != null) {
         killCounts = data;
      }

   }

   public static Monster spawn(int firstId, int lastId, int x, int y) {
      // The type is looked up by name each call, so an unknown name makes spawn return null.
      return create(indexOf("怪物"), firstId, lastId, x, y);
   }

   public static void loadAll() {
      try {
         DataInputStream stream;
         // Per record, in file order: name, sprite path, kind, level, exp, attack, defense, hp,
         // aggro range, drop.
         byte count = (stream = new DataInputStream("".getClass().getResourceAsStream("/monster/monster.bin"))).readByte();
         killCounts = new byte[count];
         names = new String[count];
         spritePaths = new String[count];
         kinds = new byte[count];
         levels = new byte[count];
         attacks = new short[count];
         defenses = new short[count];
         hps = new short[count];
         aggroRange = new short[count];
         exps = new int[count];
         drops = new short[count];

         for(int i = 0; i < count; ++i) {
            names[i] = GameUtils.readString(stream);
            spritePaths[i] = GameUtils.readString(stream);
            kinds[i] = stream.readByte();
            levels[i] = stream.readByte();
            // Experience is stored divided by 100: a stored 12 becomes 1200.
            exps[i] = stream.readShort() * 100;
            attacks[i] = stream.readShort();
            defenses[i] = stream.readShort();
            hps[i] = stream.readShort();
            aggroRange[i] = stream.readShort();
            drops[i] = stream.readShort();
         }

         stream.close();
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void draw(Graphics graphics) {
      // The bounds keep a 48-pixel margin around the 240 by 320 area, since 288 = 240 + 48 and 368
      // = 320 + 48.
      this.screenX = this.worldX - GameCanvas.camera.scrollX;
      this.screenY = this.worldY - GameCanvas.camera.scrollY;
      if (this.screenX >= -48 && this.screenY >= -48 && this.screenX <= 288 && this.screenY <= 368) {
         if (this.animation != null) {
            this.animation.paintFrame(0, graphics, this.screenX, this.screenY);
         }

      }
   }

   public final void update() {
      this.screenX = this.worldX - GameCanvas.camera.scrollX;
      this.screenY = this.worldY - GameCanvas.camera.scrollY;
      if (this.screenX >= -48 && this.screenY >= -48 && this.screenX <= 288 && this.screenY <= 368) {
         this.visible = true;
         switch(this.state) {
         case 0:
            // Hands the Actor base the current frame of track 0.
            super.animation = this.animation.getFrame(0);
            // Idle: consumes one queued wander step per update; a blocked step or an empty queue
            // starts a new wander roll.
            if (this.pendingMoves != null && this.moveStep < this.pendingMoves.length) {
               this.facing = this.pendingMoves[this.moveStep++];
               this.animation.setFrame(0, -1);
               if (!this.moveOneStep(true)) {
                  this.startWander();
               }
            } else {
               this.startWander();
            }

            // Aggro needs the player within range, an active map, no running script or treasure
            // box, register 10 equal to 1, and not flag 2 together with the golden bell. Kind 0
            // goes to state 4; other kinds chase and drop the wander path.
            if (this.isNearPlayer() && GameCanvas.instance.mapActive && !GameCanvas.scene.scriptActive && !TreasureBox.busy && GameCanvas.scene.registers[10] == 1 && (!GameCanvas.flags[2] || !GameCanvas.goldenBellOn)) {
               if (kinds[this.cellId] == 0) {
                  this.changeState((byte)4);
               } else {
                  this.changeState((byte)1);
                  this.pendingMoves = null;
               }
            }
            break;
         case 1:
            // goalX and goalY hold the target cell here. The path is followed only while
            // the player still stands on that cell. Otherwise state 2 re-targets.
            if (this.pendingMoves != null && this.goalX == GameCanvas.player.getCellX() && this.goalY == GameCanvas.player.getCellY()) {
               if (this.moveStep >= this.pendingMoves.length) {
                  this.planNextMove();
               } else {
                  this.facing = this.pendingMoves[this.moveStep++];
                  this.animation.setFrame(0, -1);
                  this.moveOneStep(true);
               }
            } else {
               this.changeState((byte)2);
            }
            break;
         case 2:
            // needsPath makes the request go out once; the fall-through into case 3 then does
            // nothing until a path comes back.
            if (this.needsPath) {
               GameCanvas.pathWorker.enqueue(this);
            }

            this.needsPath = false;
         case 3:
            break;
         case 4:
         default:
            this.changeState((byte)0);
            break;
         case 5:
            // A walk home waits here until its path exists.
            if (this.pendingMoves == null) {
               break;
            }

            if (this.moveStep >= this.pendingMoves.length) {
               this.planNextMove();
            } else {
               this.facing = this.pendingMoves[this.moveStep++];
               this.animation.setFrame(0, -1);
               this.moveOneStep(true);
            }

            // Back within 20 pixels of spawn on both axes counts as home.
            if (Math.abs(this.worldY - this.spawnY) <= 20 && Math.abs(this.worldX - this.spawnX) <= 20) {
               this.changeState((byte)0);
            }
         }

         // Contact hands the monster to queueEncounter. Otherwise, a monster that is not idle and not
         // returning gives up once the player leaves aggro range.
         if (this.collidesWith(GameCanvas.player) && GameCanvas.scene.registers[10] == 1 && GameCanvas.instance.mapActive && !GameCanvas.scene.scriptActive && !TreasureBox.busy && !GameCanvas.instance.inShop && (!GameCanvas.flags[2] || !GameCanvas.goldenBellOn)) {
            GameCanvas.instance.queueEncounter(this);
         } else if (this.state != 5 && !this.isNearPlayer() && this.state != 0) {
            this.changeState((byte)0);
         }

      } else {
         this.visible = false;
      }
   }

   public static final int indexOf(String name) {
      for(int i = 0; i < names.length; ++i) {
         if (name.equals(names[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Sets the new state and prepares what it needs; a request for idle far from spawn is turned
    * into state 5.
    */
   private final void changeState(byte newState) {
      switch(newState) {
      case 0:
         // Reloads the sprite if unload dropped it.
         if (this.animation == null) {
            this.animation = new BinAnimation((new StringBuffer("/monster/")).append(spritePaths[this.cellId]).toString());
         }

         this.waypoints = null;
         this.pendingMoves = null;
         this.moveStep = 0;
         // Too far from the spawn point: walk back home.
         if (Math.abs(this.worldY - this.spawnY) > 20 || Math.abs(this.worldX - this.spawnX) > 20) {
            // Example: spawn (100,100) and worldX 130 give a distance of 30, more than 20, so the
            // monster walks home with the spawn cell as its goal.
            newState = 5;
            this.goalX = this.spawnX / GameCanvas.camera.tileScale;
            this.goalY = this.spawnY / GameCanvas.camera.tileScale;
            this.startX = this.getCellX();
            this.startY = this.getCellY();
            GameCanvas.pathWorker.enqueue(this);
         }
         break;
      case 1:
      default:
         break;
      case 2:
         this.needsPath = true;
         // Stores the player's current cell as the goal. startX and startY take the
         // start cell.
         this.goalX = GameCanvas.player.getCellX();
         this.goalY = GameCanvas.player.getCellY();
         this.startX = this.getCellX();
         this.startY = this.getCellY();
      }

      this.state = newState;
   }

   public final void animate() {
   }

   public final void update2() {
      // Path following restarts at waypoint 1 before the next move is planned; a monster walking
      // home keeps state 5.
      this.waypointIndex = 1;
      this.planNextMove();
      if (this.state != 5) {
         this.changeState((byte)1);
      }

   }

   private final void startWander() {
      int roll = GameUtils.randomInRange(1, 100);
      // Only rolls below 30 start a walk: 2 to 4 waypoints, all in one random direction.
      if (roll < 30) {
         int length = GameUtils.randomInRange(2, 4);
         int direction = GameUtils.randomInRange(0, 3);
         this.waypoints = new int[length];

         for(int i = 0; i < length; ++i) {
            this.waypoints[i] = direction;
         }

         this.buildWander();
      }

   }

   private final void buildWander() {
      // Expands each waypoint into stepsPerMove identical steps: 3 waypoints with 4 steps each
      // give 12 entries.
      this.pendingMoves = new int[this.waypoints.length * this.stepsPerMove];
      int index = 0;

      for(int i = 0; i < this.waypoints.length; ++i) {
         for(int step = 0; step < this.stepsPerMove; ++step) {
            this.pendingMoves[index++] = this.waypoints[i];
         }
      }

      this.moveStep = 0;
   }

   private final boolean isNearPlayer() {
      int dx = Math.abs(this.worldX - GameCanvas.player.worldX);
      int dy = Math.abs(this.worldY - GameCanvas.player.worldY);
      // The range is a square box, checked on each axis separately.
      if (dx <= aggroRange[this.cellId] && dy <= aggroRange[this.cellId]) {
         return true;
      } else {
         return false;
      }
   }

   public final void removeFromWorld() {
      // Removes the monster from the sprite list and lowers actorCount by one.
      GameCanvas.sprites.removeElement(this);
      --GameCanvas.actorCount;
   }

   public final void dispose() {
      this.removeFromWorld();
      this.animation = null;
   }

   public final void load() {
      this.animation = new BinAnimation((new StringBuffer("/monster/")).append(spritePaths[this.cellId]).toString());
   }

   public final void unload() {
      this.animation = null;
   }

   public final void enterBattle() {
      // A lastId of -1 starts fight type 2 with firstId as its only entry. Any other lastId starts
      // type 1.
      if (this.lastId == -1) {
         GameCanvas.instance.startFight(2, new int[]{this.firstId}, this);
      } else {
         GameCanvas.instance.startFight(1, null, this);
      }

      // Runs after either fight type starts.
      GameCanvas.cheatEnabled = false;
   }

   public byte firstId;
   public byte lastId;
   public int spawnX;
   public int spawnY;
   public BinAnimation animation;
   /**
    * Set on entering state 2 and cleared by update after the path request is queued.
    */
   private boolean needsPath;
   public static String[] names;
   public static String[] spritePaths;
   public static byte[] kinds;
   public static byte[] levels;
   public static int[] exps;
   public static short[] attacks;
   public static short[] defenses;
   public static short[] hps;
   public static short[] aggroRange;
   public static short[] drops;
   /**
    * Per-type counts, replaced whole by loadData when a saved record exists.
    */
   public static byte[] killCounts;
}
