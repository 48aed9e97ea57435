/*
 * Starts the game as a MIDlet. The int constructor and fuck() do the same setup: they store this
 * object in the static instance, build a GameCanvas, build a GameCanvas2 around it and show that
 * on this MIDlet's display. onGS runs fuck() and then the empty fucks(). destroyApp, fuckdes and
 * onEx each end the MIDlet through notifyDestroyed, while startApp, pauseApp and fuckpau do
 * nothing.
 */
import cg.C;
import cg.CL;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MidMain extends MIDlet implements CL {
    public GameCanvas  game;
    public GameCanvas2 canvas;

    public static MidMain instance;
    public MidMain(int flag) {
        instance = this;

        // game is built first because GameCanvas2 is constructed with it.
        game = new GameCanvas(this);
        canvas = new GameCanvas2(this, game);
        Display.getDisplay(this).setCurrent(canvas);
    }
    public void fuckdes(boolean flag){
		notifyDestroyed();
    }
    public void fuckpau(){
    }
    public void fucks() throws
    MIDletStateChangeException{
    }
    public void fuck() {
        instance = this;

        game = new GameCanvas(this);
        canvas = new GameCanvas2(this, game);
        Display.getDisplay(this).setCurrent(canvas);
    }


    public void startApp() {

    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();

    }

    public void onGS() {
        fuck();
        try {
            fucks();
        } catch (MIDletStateChangeException e) {
            // fucks() declares this exception but never throws it
        }
    }

    public void onEx() {
        destroyApp(false);
        notifyDestroyed();
    }

    public MidMain(){
        C.cg(this, this, 8, "shadowDream");
    }

}
