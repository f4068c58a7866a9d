package com.dratalin;

import com.velreren.engine.core.base.ScreenInfo;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the engine's screen and the game canvas, makes the canvas current and
 * starts its run() thread. The canvas calls quit() when its loop ends.
 */
public class CAMidlet extends MIDlet {
    /**
     * Set once by the first startApp and kept for the MIDlet's lifetime; later resumes reuse it.
     */
    private ConquerCanvas canvas = null;

    protected void startApp() {
        // startApp runs again after a pause; the game is built only once.
        if (this.canvas == null) {
            ScreenInfo info = new ScreenInfo();
            this.canvas = new ConquerCanvas(this, info);
            // The canvas is built first and handed to info afterwards, so each can refer to the
            // other.
            info.setCanvas(this.canvas);
            Display.getDisplay(this).setCurrent(this.canvas);
            // The game loop runs on its own thread, so startApp returns at once.
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        // notifyDestroyed does not call destroyApp, so quit calls it itself.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
