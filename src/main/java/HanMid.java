/*
 * Starts the game: the constructor builds the GameCanvas and makes it current on the display.
 * startApp and pauseApp do nothing, and destroyApp drops the canvas before calling
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class HanMid extends MIDlet {

    public GameCanvas canvas = null;

    public HanMid() {
		canvas = new GameCanvas( this );
		Display.getDisplay( this ).setCurrent( canvas );
    }


    public final void startApp() throws MIDletStateChangeException {

    }

	
    public final void destroyApp(boolean unconditional) {
		canvas = null;
		notifyDestroyed();
    }

	
    public final void pauseApp() {
		
    }
}
