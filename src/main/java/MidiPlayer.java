/*
 * Wraps one MIDI resource, /sound/<name>.mid, in a Player that is realized and prefetched in the
 * constructor, so play only has to start it. Volume follows GameCanvas.instance.volume, play
 * checks the canvas volume and on-screen flag, stop rewinds, and close releases the player. If
 * createPlayer fails, the error is noted in the canvas text buffer and player stays null, which
 * each method treats as nothing to do.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   private Player player;
   private VolumeControl volumeControl;

   public MidiPlayer(String name, int loopCount) {
      StringBuffer path = new StringBuffer();
      path.append("/sound/");
      path.append(name);
      path.append(".mid");
      InputStream stream = this.getClass().getResourceAsStream(path.toString());

      try {
         this.player = Manager.createPlayer(stream, "audio/midi");
         path.delete(0, path.length());
         this.player.realize();
         this.player.prefetch();
         // The loop count is applied once here, before any call to play.
         this.player.setLoopCount(loopCount);
         this.setVolume(GameCanvas.instance.volume);
      } catch (Exception e) {
         GameCanvas.instance.textBuffer.append("               加载声音====================");
         e.printStackTrace();
      }

   }

   public final void setVolume(int level) {
      if (this.player == null) {
         
      } else {
         this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("javax.microedition.media.control.VolumeControl");
         // Scales the setting by 20, so level 3 gives 60 on VolumeControl's 0 to 100 scale.
         this.volumeControl.setLevel(level * 20);
      }
   }

   public final void stop() {
      // Rewinding after stop makes the next play begin from the start.
      if (this.player != null && this.player.getState() == Player.STARTED) {
         try {
            this.player.stop();
            this.player.setMediaTime(0L);
         } catch (MediaException e) {
            e.printStackTrace();
         }
      }

   }

   public final void play() {
      // Only a PREFETCHED player is started; one already started or closed is not restarted.
      // Mode 0 also suppresses playback.
      if (GameCanvas.instance.volume == 0 || !GameCanvas.instance.onScreen || this.player == null || this.player.getState() != Player.PREFETCHED) {
         
      } else {
         try {
            this.player.start();
         } catch (MediaException e) {
            GameCanvas.instance.textBuffer.append("        播放声音====================");
         }
      }

   }

   public final void close() {
      if (this.player == null) {
         
      } else {
         this.player.close();
         // Nulling player makes every later call on this object do nothing.
         this.player = null;
      }
   }
}
