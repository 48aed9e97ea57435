/*
 * Stand-in for the outside ad/portal SDK "cg" (not served by any registry).
 * Declares only the callback this stand-in calls on its listener.
 */
package cg;

public interface CL {
    /** Called when the player starts the game. */
    void onGS();
}
