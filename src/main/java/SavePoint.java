/*
 * Draws a map save point and marks its cells as occupied in the camera tile grid. The static
 * saveState, shared by every save point, drives the interaction: 0 waits until the player touches
 * it in state 1, 1 shows the save tip and waits for a key, 4 waits for the first-visit text to
 * close, and askSave sets 3 while the save question is open. Losing contact returns the state to
 * 0, and a halted scene pauses all of it.
 */
import javax.microedition.lcdui.Graphics;

public final class SavePoint extends Actor {
   private BinAnimation animation;
   /**
    * Static, so every save point reads and writes the same state.
    */
   public static byte saveState = 0;
   public static boolean firstVisit = true;
   public int[][] cells;

   public SavePoint(int x, int y) {
      this.animation = new BinAnimation("/other/save");
      this.cells = new int[4][2];
      this.worldX = x;
      this.worldY = y;
      this.markTiles();
   }

   public final void animate() {
   }

   public final void update() {
      this.animation.setFrame(0, -1);
      super.animation = this.animation.getFrame(0);
      if (this.screenX >= -48 && this.screenY >= -48 && this.screenX <= 288 && this.screenY <= 368) {
         this.visible = true;
         if (GameCanvas.scene.halted) {
            
         } else {
            boolean touching = this.collidesWith(GameCanvas.player);
            switch(saveState) {
            case 0:
               if (touching && GameCanvas.player.state == 1) {
                  if (firstVisit) {
                     GameCanvas.instance.showText("存盘点：Y我是游戏的存盘点，靠近我点击5键或手机中键可触发存盘命令。", true);
                     firstVisit = false;
                     saveState = 4;
                  } else {
                     saveState = 1;
                  }
               }
               break;
            case 1:
               GameCanvas.instance.saveTipAnimation.setFrame(0, -1);
               // Either of these two key codes opens the save question.
               if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(32768)) {
                  askSave();
               }
               break;
            case 4:
               // Waits for textBoxOpen to clear, so the save question follows the first-visit text.
               if (!GameCanvas.instance.textBoxOpen) {
                  askSave();
               }
            }

            // Runs after the switch, so walking away cancels any state, including an open
            // question.
            if (!touching) {
               saveState = 0;
            }

         }
      } else {
         this.visible = false;
      }
   }

   private static void askSave() {
      saveState = 3;
      GameCanvas.instance.showDialog("U是否储存游戏？", 176);
   }

   public final void draw(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      // The sprite is drawn at the tile's corner, moved 5 pixels left.
      this.animation.paintFrame(0, graphics, this.getTileX() * GameCanvas.camera.tileSize - 5 - GameCanvas.camera.scrollX, this.getTileY() * GameCanvas.camera.tileSize - GameCanvas.camera.scrollY);
      switch(saveState) {
      case 1:
         // The save tip appears only in state 1, 2 pixels right of and 27 pixels above the point.
         GameCanvas.instance.saveTipAnimation.paintFrame(0, graphics, this.worldX + 2 - GameCanvas.camera.scrollX, this.worldY - 27 - GameCanvas.camera.scrollY);
         return;
      default:
      }
   }

   // Marks the map cells covered by this save point and remembers their coordinates.
   private void markTiles() {
      int size = GameCanvas.camera.cellSize;

      // Example: with cellSize 2 at tile (5,3), the four entries are rows 6 and 7 by columns 10
      // and 11; cells has room for exactly those four.
      for(int i = 0; i < size * size; ++i) {
         int row = this.getTileY() * size + i / size;
         int col = this.getTileX() * size + i % size;
         GameCanvas.camera.tileIds[row][col] = 1;
         this.cells[i][0] = row;
         this.cells[i][1] = col;
      }

   }

   public final void load() {
      this.animation = new BinAnimation("/other/save");
   }

   public final void unload() {
      this.animation = null;
   }
}
