/*
 * Stand-in for the outside ad/portal SDK "cg" (not served by any registry).
 * It shows no portal: it hands straight on to the game, as the SDK does when the player starts it.
 */
package cg;

import javax.microedition.midlet.MIDlet;

public class C {
    public static void cg(MIDlet midlet, CL listener, int type, String name) {
        listener.onGS();
    }
}
