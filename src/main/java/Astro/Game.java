/*
 * MIDlet lifecycle for the game: startApp builds the GameCanvas only on first start and shows it,
 * and destroyApp shuts the canvas down, clears the display and exits.
 */
package Astro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet{
    Display display;  
    GameCanvas canvas;
    protected void startApp() {
	System.gc();        
        if (canvas == null) canvas  = new GameCanvas(this);
	System.gc();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }
    protected void pauseApp() {}
    protected void destroyApp(boolean ok){
        canvas.shutdown();

        // Quitar pantalla
        display.setCurrent(null);
        notifyDestroyed();
    }
}
