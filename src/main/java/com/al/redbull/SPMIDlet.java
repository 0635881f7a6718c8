/*
 * Hands the game loop a GameScreen built with 0xffffff and this MIDlet, and exits with
 * notifyDestroyed even if destroyApp throws an Exception.
 */
package com.al.redbull;

import unnamed.GameLoopCanvas;
import unnamed.GameMidlet;
import unnamed.GameScreen;

public class SPMIDlet extends GameMidlet {

    public final GameLoopCanvas createGame() {
        return new GameScreen(0xffffff, this);
    }

    public final void exitApp() {
        try {
            destroyApp(false);
        } catch (Exception e) {
        }
        notifyDestroyed();
    }
}
