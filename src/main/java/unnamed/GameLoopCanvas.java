/*
 * Runs one background loop that drives a stack of BaseScreen objects, doing the same steps in
 * order each frame. It disposes closed screens, enters starting ones, applies suspend and resume
 * flags and checks for exit requests. It then snapshots the key queues, delivers keys and queued
 * events, updates screen states, paints and sleeps out the rest of the frame. Other threads only
 * fill queues and set flags, under the canvas lock or through Vector's own locking, and the loop
 * copies them under the same lock before acting on them outside it. A screen passes from
 * pendingScreens to liveScreens once its load progress exceeds 100, and goes back to
 * pendingScreens as CLOSED when removed, where a later frame disposes it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Screen stack and game loop: one thread runs lifecycle, input, events and painting for BaseScreen
 * objects. liveScreens holds live screens, pendingScreens holds closed or starting ones.
 */
abstract public class GameLoopCanvas extends GameCanvas implements Runnable {
  /**
   * Paused and restarted by hideNotify and showNotify.
   */
  public GameMidlet midlet;
  /**
   * Fills the whole canvas at the start of every paint.
   */
  private int backgroundColor;
  /**
   * Screens that get keys, updates and painting, always through the per-frame copy made in run.
   */
  private Vector liveScreens = new Vector();
  /**
   * Screens waiting to be entered or disposed: run disposes CLOSED ones and enters STARTING ones,
   * and the entering screen stays here until it is loaded.
   */
  private Vector pendingScreens = new Vector();
  /**
   * While set, paint draws the loading display over the screens, and updateStates moves it into
   * liveScreens once its load progress exceeds 100.
   */
  public BaseScreen enteringScreen;
  /**
   * When non-null, each row gives x, y, width and height for one flushGraphics call after
   * painting; when null the whole screen is flushed.
   */
  private int[][] flushRegions;
  private int queueSize = 10;
  private volatile int[] pressedKeys = new int[queueSize];
  /**
   * Unlike the press and release queues this one is not cleared by run; entries leave only on a
   * matching release or clearHeld, and are kept packed at the front.
   */
  private volatile int[] heldKeys = new int[queueSize];
  private volatile int[] releasedKeys = new int[queueSize];
  private volatile int pressCount = 0;
  private volatile int heldCount = 0;
  private volatile int releaseCount = 0;
  /**
   * Filled by post from any thread and emptied once per frame, after the deferred events have been
   * dispatched.
   */
  private Vector inbox = new Vector();
  private Vector deferred = new Vector();
  /**
   * Target frame length in milliseconds.
   */
  private long frameDelay = 50;
  /**
   * Lets showNotify tell a real return from hiding apart from a first show.
   */
  private boolean hidden = false;
  /**
   * Index in liveScreens of the screen resumeOthers leaves alone; -1 means none.
   */
  private int focusIndex = -1;
  private Vector exitRequests = new Vector();
  /**
   * Both queueExit and run's check use this field, so every queued request matches the check.
   */
  private int exitCode = 1;
  private String[] symbols;
  private int glyphCount;
  /**
   * True from the frame where the entering screen reports progress of exactly 100 until it is
   * promoted to liveScreens.
   */
  public volatile boolean fullBarShown = false;
  public GameLoopCanvas(int color, GameMidlet m) {
    // Passing false keeps keyPressed and keyReleased calls coming, and those calls feed the key
    // queues.
    super(false);
    setFullScreenMode(true);
    this.midlet = m;
    backgroundColor = color;
  }
  final public void startLoop() {
    // The new thread executes run until an exit request or an uncaught Throwable ends it.
    new Thread(this).start();
  }
  /**
   * A request carrying exitCode makes one running loop return at its next check.
   */
  final public synchronized void queueExit() {
    exitRequests.addElement(new Integer(exitCode));
  }
  final public synchronized void exitAndClear() {
    exitRequests.addElement(new Integer(exitCode));
    // The exit request and the closing of every screen happen under one lock, so no frame sees one
    // without the other.
    removeAll();
  }
  final public void hideNotify() {
    hidden = true;
    midlet.pauseApp();
    // Held keys are dropped so none is still reported as held after the canvas comes back.
    clearHeld();
  }
  public void showNotify() {
    // startApp is called only when a hideNotify came first.
    if (!hidden) {
      return;
    }
    hidden = false;
    clearHeld();
    try {
      midlet.startApp();
    } catch (MIDletStateChangeException ex) {
    }
  }
  /**
   * Only sets flags; the loop thread calls suspend() on the flagged screens at the start of its
   * next frame.
   */
  final public synchronized void suspendAll() {
    for (int i = 0; i < liveScreens.size(); i++) {
      if (((BaseScreen) liveScreens.elementAt(i)).state == BaseScreen.ACTIVE
              || ((BaseScreen) liveScreens.elementAt(i)).state == BaseScreen.VISIBLE) {
        ((BaseScreen) liveScreens.elementAt(i)).suspendRequested = true;
      }
    }

  }
  /**
   * Flags every live screen except the one at focusIndex, whatever its state; with focusIndex -1
   * all are flagged, and run then calls resume() and forces ACTIVE.
   */
  final public synchronized void resumeOthers() {
    for (int i = 0; i < liveScreens.size(); i++) {
      if (i != focusIndex) {
        ((BaseScreen) liveScreens.elementAt(i)).resumeRequested = true;
      }
    }
  }
  final public void setFrameDelay(int t) {
    frameDelay = t;
  }
  /**
   * Without immediate, the screen waits in pendingScreens and run enters it only if its state is
   * STARTING. With immediate, every CLOSED pending screen is disposed first, then enter(true) runs
   * on the caller's thread while the lock is held.
   */
  final public synchronized void add(BaseScreen s, boolean immediate) {
    pendingScreens.addElement(s);
    if (immediate) {
      for (int i = 0; i < pendingScreens.size(); i++) {
        if (((BaseScreen) pendingScreens.elementAt(i)).state == BaseScreen.CLOSED) {
          ((BaseScreen) pendingScreens.elementAt(i)).dispose();
          pendingScreens.removeElementAt(i);
          // Step back so the element that shifted into slot i is checked too.
          i--;
        }
      }
      s.enter(immediate);
    }
  }
  /**
   * Only the first live screen with that name is closed, and pending screens are not searched.
   * focusIndex follows its screen: with focus at 3 and slot 1 removed, focus becomes 2.
   */
  final public synchronized void removeByName(String name) {
    for (int i = 0; i < liveScreens.size(); i++) {
      if (((BaseScreen) liveScreens.elementAt(i)).name.equals(name)) {
        ((BaseScreen) liveScreens.elementAt(i)).state = BaseScreen.CLOSED;
        pendingScreens.addElement(liveScreens.elementAt(i));
        liveScreens.removeElementAt(i);
        if (i == focusIndex) {
          focusIndex = -1;
        } else if (focusIndex > i) {
          focusIndex--;
        }
        break;
      }
    }
    // Queued presses and held keys are discarded with the screen; queued releases are kept.
    heldCount = 0;
    pressCount = 0;
  }
  final public synchronized void removeAll() {
    for (int i = 0; i < liveScreens.size(); i++) {
      ((BaseScreen) liveScreens.elementAt(i)).state = BaseScreen.CLOSED;
      pendingScreens.addElement(liveScreens.elementAt(i));
      liveScreens.removeElementAt(i);
      i--;
    }
    heldCount = 0;
    pressCount = 0;
  }
  /**
   * Searches live screens first, then pending ones; returns the first match by name.
   */
  final public BaseScreen find(String name) {
    int i;
    for (i = 0; i < liveScreens.size(); i++) {
      if (((BaseScreen) liveScreens.elementAt(i)).name.equals(name)) {
        return (BaseScreen) liveScreens.elementAt(i);
      }
    }
    for (i = 0; i < pendingScreens.size(); i++) {
      if (((BaseScreen) pendingScreens.elementAt(i)).name.equals(name)) {
        return (BaseScreen) pendingScreens.elementAt(i);
      }
    }
    return null;
  }
  public int getWidth() {
    return super.getWidth();
  }
  public int getHeight() {
    return super.getHeight();
  }
  /**
   * Safe to call from any thread because Vector synchronizes addElement; the event is delivered
   * during the next frame's dispatch.
   */
  final public void post(Event e) {
    inbox.addElement(e);
  }
  abstract public void onMessage(Event e);

  /**
   * Each event is consumed before delivery. A named target goes to the screen find returns, live
   * before pending. A null or empty target, or a name no screen has, goes to onUnhandled.
   */
  private void dispatch(Vector events) {
    for (int i = 0; i < events.size(); i++) {
      Event event = (Event) events.elementAt(i);
      String target = event.target();
      event.consume();
      if (target != null && target.length() > 0) {
        BaseScreen screen;
        if ((screen = find(target)) != null) {
          screen.onEvent(event);
        } else {
          onUnhandled(event);
        }
      } else {
        onUnhandled(event);
      }
    }
  }
  abstract public void onUnhandled(Event e);
  /**
   * Every press is queued both as a press and as a held key. Counts stop at queueSize - 1 (9),
   * which keeps writes inside the arrays; at that cap each new key replaces the one in slot 9.
   */
  final public synchronized void keyPressed(int keyCode) {
    pressedKeys[pressCount] = keyCode;
    if (pressCount < queueSize - 1) {
      pressCount++;
    }
    heldKeys[heldCount] = keyCode;
    if (heldCount < queueSize - 1) {
      heldCount++;
    }
  }
  /**
   * A release is queued even for a key not held. Only the first held entry with this code is
   * removed and the ones after it shift left, so held {a, b, c} with b released becomes {a, c} and
   * heldCount 2.
   */
  final public synchronized void keyReleased(int keyCode) {
    releasedKeys[releaseCount] = keyCode;
    if (releaseCount < queueSize - 1) {
      releaseCount++;
    }
    for (int i = 0; i < heldCount; i++) {
      if (heldKeys[i] == keyCode) {
        heldKeys[i] = 0;
        for (int j = i; j < heldCount - 1; j++) {
          heldKeys[j] = heldKeys[j + 1];
        }
        heldKeys[heldCount - 1] = 0;
        heldCount--;
        return;
      }
    }
  }
  // replaces number keys 2, 4, 5, 6 and 8 with negative key codes
  private int[] mapKeys(int[] nativeKeys, int count) {
    // A new array is built so the input stays in native codes for screens that do not ask for
    // mapped keys; codes not listed are copied unchanged.
    int[] mapped = new int[count];
    System.arraycopy(nativeKeys, 0, mapped, 0, count);
    for (int i = 0; i < count; i++) {
      switch (nativeKeys[i]) {
        case Canvas.KEY_NUM2:
          mapped[i] = -1;
          break;
        case Canvas.KEY_NUM4:
          mapped[i] = -3;
          break;
        case Canvas.KEY_NUM5:
          mapped[i] = -5;
          break;
        case Canvas.KEY_NUM6:
          mapped[i] = -4;
          break;
        case Canvas.KEY_NUM8:
          mapped[i] = -2;
          break;
      }
    }
    return mapped;
  }
  /**
   * Not synchronized; called on hide and show so no key stays held across a change of visibility.
   */
  final public void clearHeld() {
    heldCount = 0;
    for (int i = 0; i < heldKeys.length; i++) {
      heldKeys[i] = 0;
    }
  }
  /**
   * Presses and held keys go only to ACTIVE or VISIBLE screens, mapped or native as each screen's
   * usesMappedKeys asks. physKeys keeps pressCount slots with kept keys at the front and zeros
   * after them, so presses {-6, k} give {k, 0}. Held keys are delivered on every frame while they
   * stay down.
   */
  private void dispatchKeys(Vector active, int[] nativePresses,
                            int pressCount, int[] nativeHeld,
                            int heldCount) {
    int[] physKeys = new int[pressCount];
    int realCount = 0;
    int[] mappedKeys, mappedHeld;
    mappedKeys = mappedHeld = null;
    // soft keys (-6, -7) and empty slots are left out
    for (int i = 0; i < pressCount; i++) {
      if (nativePresses[i] != -6
              && nativePresses[i] != -7
              && nativePresses[i] != 0) {
        physKeys[realCount] = nativePresses[i];
        realCount++;
      }
    }
    // screens asking for mapped keys get the converted codes
    if (realCount > 0) {
      mappedKeys = mapKeys(physKeys, pressCount);
    }
    if (heldCount > 0) {
      mappedHeld = mapKeys(nativeHeld, heldCount);
    }
    for (int s = 0; s < active.size(); s++) {
      if (((BaseScreen) active.elementAt(s)).state == BaseScreen.ACTIVE
              || ((BaseScreen) active.elementAt(s)).state == BaseScreen.VISIBLE) {
        if (realCount > 0) {
          if (((BaseScreen) active.elementAt(s)).usesMappedKeys) {
            ((BaseScreen) active.elementAt(s)).onKeyPressed(mappedKeys);
          } else {
            ((BaseScreen) active.elementAt(s)).onKeyPressed(physKeys);
          }
        }
        if (heldCount > 0) {
          if (((BaseScreen) active.elementAt(s)).usesMappedKeys) {
            ((BaseScreen) active.elementAt(s)).onKeyHeld(mappedHeld);
          } else {
            ((BaseScreen) active.elementAt(s)).onKeyHeld(nativeHeld);
          }
        }
      }
    }
  }
  /**
   * Releases are not filtered as presses are, so soft key releases also reach onKeyReleased.
   */
  private void dispatchKeyReleases(Vector active, int[] nativeKeys,
                                   int releaseCount) {
    int[] mappedKeys;
    mappedKeys = null;
    if (releaseCount > 0) {
      mappedKeys = mapKeys(nativeKeys, releaseCount);
    }
    for (int s = 0; s < active.size(); s++) {
      if (((BaseScreen) active.elementAt(s)).state == BaseScreen.ACTIVE
              || ((BaseScreen) active.elementAt(s)).state == BaseScreen.VISIBLE) {
        if (releaseCount > 0) {
          if (((BaseScreen) active.elementAt(s)).usesMappedKeys) {
            ((BaseScreen) active.elementAt(s)).onKeyReleased(mappedKeys);
          } else {
            ((BaseScreen) active.elementAt(s)).onKeyReleased(nativeKeys);
          }
        }
      }
    }
  }
  /**
   * Called after dispatchKeys with the unfiltered press array; soft keys reach screens only here,
   * as one onCommand per press.
   */
  private void dispatchSoftKeys(Vector active, int[] nativeKeys,
                                int pressCount) {
    for (int s = 0; s < active.size(); s++) {
      if (((BaseScreen) active.elementAt(s)).state == BaseScreen.ACTIVE
              || ((BaseScreen) active.elementAt(s)).state == BaseScreen.VISIBLE) {
        for (int i = 0; i < pressCount; i++) {
          // Left soft key (-6) passes leftLabel, right soft key (-7) rightLabel.
          if (nativeKeys[i] == -6) {
            ((BaseScreen) active.elementAt(s)).onCommand(nativeKeys[i],
                    ((BaseScreen) active.elementAt(s)).leftLabel);
          } else if (nativeKeys[i] == -7) {
            ((BaseScreen) active.elementAt(s)).onCommand(nativeKeys[i],
                    ((BaseScreen) active.elementAt(s)).rightLabel);
          }
        }
      }
    }
  }
  /**
   * Each ACTIVE or VISIBLE screen in the snapshot is set back to ACTIVE before its updateState.
   * Later in the frame, paint marks the screens it draws VISIBLE.
   */
  private void updateStates(Vector active) {
    for (int s = 0; s < active.size(); s++) {
      if (((BaseScreen) active.elementAt(s)).state != BaseScreen.SUSPENDED
              && (((BaseScreen) active.elementAt(s)).state == BaseScreen.ACTIVE
              || ((BaseScreen) active.elementAt(s)).state == BaseScreen.VISIBLE)) {
        ((BaseScreen) active.elementAt(s)).state = BaseScreen.ACTIVE;
        ((BaseScreen) active.elementAt(s)).updateState();
      }
    }
    // The promoted screen is not in this frame's snapshot, so it first gets keys, updates and
    // painting on the next frame.
    if (enteringScreen != null) {
      // A load progress above 100 means the screen is loaded: it becomes ACTIVE and moves into
      // the live list.
      if (enteringScreen.getLoadProgress() > 100) {
        synchronized (this) {
          fullBarShown = false;
        }
        enteringScreen.state = BaseScreen.ACTIVE;
        this.liveScreens.addElement(enteringScreen);
        pendingScreens.removeElement(enteringScreen);
        enteringScreen = null;
      }
    }
  }
  abstract public void paintLoading(Graphics g, int progress);
  /**
   * Layers 0, 1 and 2 are drawn in that order, so higher layers cover lower ones, and a screen
   * with any other layer value is never drawn. SUSPENDED screens are drawn only while liveScreens
   * holds at most one screen.
   */
  public void paint(Graphics g, Vector screens) {
    int nothingPainted;
    nothingPainted = 1;
    g.setColor(backgroundColor);
    g.fillRect(0, 0, getWidth(), getHeight());
    for (int l = 0; l < 3; l++) {
      for (int s = 0; s < screens.size(); s++) {
        if ((((BaseScreen) screens.elementAt(s)).state)
                        != (BaseScreen.SUSPENDED)
                || liveScreens.size() <= 1) {
          if (((BaseScreen) screens.elementAt(s)).state == BaseScreen.VISIBLE
                  || ((BaseScreen) screens.elementAt(s)).state == BaseScreen.ACTIVE
                  || ((BaseScreen) screens.elementAt(s)).state == BaseScreen.SUSPENDED) {
            if (((BaseScreen) screens.elementAt(s)).layer == l) {
              ((BaseScreen) screens.elementAt(s)).paint(g);
              nothingPainted = 0;
              if (((BaseScreen) screens.elementAt(s)).state
                              != BaseScreen.SUSPENDED) {
                ((BaseScreen) screens.elementAt(s)).state = BaseScreen.VISIBLE;
              }
            }
          }
        }
      }
    }
    // The loading display is drawn last, over every screen; with no entering screen and nothing
    // drawn, paintLoading(g, 0) alone fills the frame.
    if (enteringScreen != null) {
      if (enteringScreen.getLoadProgress() == 100) {
        synchronized (this) {
          fullBarShown = true;
        }
      }
      paintLoading(g, enteringScreen.getLoadProgress());
    } else if (nothingPainted != 0) { // if no effects and none drawn then wipe
      paintLoading(g, 0);
    }
  }
  /**
   * Any Throwable from a screen or a subclass callback ends the loop after it is printed.
   */
  final public void run() {
    try {
      long frameStart = 0;
      while (true) {
        frameStart = System.currentTimeMillis();
        // collect closed and starting screens
        Vector killed = new Vector();
        Vector revived = new Vector();
        // Only the lists are read under the lock; dispose and enter run after it is released.
        synchronized (this) {
          for (int i = 0; i < pendingScreens.size(); i++) {
            if (((BaseScreen) pendingScreens.elementAt(i)).state == BaseScreen.CLOSED) {
              killed.addElement(pendingScreens.elementAt(i));
              pendingScreens.removeElementAt(i);
              i--;
            } else if (((BaseScreen) pendingScreens.elementAt(i)).state == BaseScreen.STARTING) {
              revived.addElement(pendingScreens.elementAt(i));
            }
          }
          for (int i = 0; i < liveScreens.size(); i++) {
            if (((BaseScreen) liveScreens.elementAt(i)).suspendRequested) {
              ((BaseScreen) liveScreens.elementAt(i)).suspend();
              ((BaseScreen) liveScreens.elementAt(i)).suspendRequested = false;
            }
            if (((BaseScreen) liveScreens.elementAt(i)).resumeRequested) {
              ((BaseScreen) liveScreens.elementAt(i)).resume();
              ((BaseScreen) liveScreens.elementAt(i)).state = BaseScreen.ACTIVE;
              ((BaseScreen) liveScreens.elementAt(i)).resumeRequested = false;
            }
          }
        }
        // free closed screens
        for (int i = killed.size() - 1; i >= 0; i--) {
          ((BaseScreen) killed.elementAt(i)).dispose();
        }
        killed.removeAllElements();
        // enter screens queued for creation
        for (int i = 0; i < revived.size(); i++) {
          ((BaseScreen) revived.elementAt(i)).enter(false);
        }
        revived.removeAllElements();
        // check for dispose(exit) requests
        Integer[] requests;
        // Every queued request is copied but only the oldest is removed, so with two queued this
        // loop returns and one request stays for the next loop to read.
        synchronized (this) {
          requests = new Integer[exitRequests.size()];
          exitRequests.copyInto(requests);
          // One request stops one loop: each pauseApp queues one and each startApp starts one.
          if (requests.length > 0) {
            exitRequests.removeElementAt(0);
          }
        }
        for (int i = 0; i < requests.length; i++) {
          if (requests[i].intValue() == exitCode) {
            return;
          }
        }
        int[] pressed, released, held;
        pressed = new int[queueSize];
        released = new int[queueSize];
        held = new int[queueSize];
        Vector active;
        int savePressCount, saveHeldCount, saveReleaseCount;
        savePressCount = saveHeldCount = saveReleaseCount = 0;
        // Working on a copy of liveScreens lets screens add or remove screens during delivery
        // without changing this frame's iteration.
        synchronized (this) {
          active = new Vector();
          for (int i = 0; i < liveScreens.size(); i++) {
            active.addElement(liveScreens.elementAt(i));
          }
          // snapshot key state and reset the press and release queues
          savePressCount = pressCount;
          saveHeldCount = heldCount;
          saveReleaseCount = releaseCount;
          System.arraycopy(pressedKeys,
                  0,
                  pressed,
                  0,
                  pressed.length);
          System.arraycopy(releasedKeys,
                  0,
                  released,
                  0,
                  released.length);
          System.arraycopy(heldKeys,
                  0,
                  held,
                  0,
                  held.length);
          // Presses and releases are cleared for the next frame; held keys are left in place.
          for (int i = 0; i < queueSize; i++) {
            pressedKeys[i] = 0;
            releasedKeys[i] = 0;
          }
          pressCount = 0;
          releaseCount = 0;
        }
        // deliver keys to the active screens
        if (savePressCount > 0 || saveHeldCount > 0) {
          dispatchKeys(active, pressed, savePressCount, held,
                  saveHeldCount);
          dispatchSoftKeys(active, pressed, savePressCount);
        }
        if (saveReleaseCount > 0) {
          dispatchKeyReleases(active, released, saveReleaseCount);
        }
        // get a handy copy, then clear them
        Vector inboxCopy = new Vector();
        Vector deferredCopy = new Vector();
        // Events posted while these are being dispatched land in the emptied queues and wait for
        // the next frame.
        synchronized (this) {
          for (int i = 0; i < inbox.size(); i++) {
            inboxCopy.addElement(inbox.elementAt(i));
          }
          for (int i = 0; i < deferred.size(); i++) {
            deferredCopy.addElement(deferred.elementAt(i));
          }
          inbox.removeAllElements();
          deferred.removeAllElements();
        }
        // send them to screens
        dispatch(deferredCopy);
        dispatch(inboxCopy);
        deferredCopy.removeAllElements();
        inboxCopy.removeAllElements();
        // update screen states and insert a loaded entering screen
        updateStates(active);
        if (flushRegions != null) {
          paint(super.getGraphics(), active);
          for (int i = 0; i < flushRegions.length; i++) {
            flushGraphics(flushRegions[i][0], flushRegions[i][1],
                    flushRegions[i][2], flushRegions[i][3]);
          }
        } else {
          paint(super.getGraphics(), active);
          flushGraphics();
        }
        active.removeAllElements();
        // With frameDelay 50 and a frame that took 20 ms the loop sleeps 30 ms; a frame of 50 ms
        // or more only yields.
        long now = System.currentTimeMillis();
        try {
          if (now - frameStart < frameDelay) {
            Thread.sleep(frameDelay - (now - frameStart));
          } else {
            Thread.yield();
          }
        } catch (InterruptedException ex) {
        }
      }
    } catch (Throwable e) {
      System.out.println(e);
      e.printStackTrace();
    }
  }
  /**
   * Must be called before decodeSymbols, which reads both values.
   */
  final public void setSymbols(String[] s, int glyphCount) {
    symbols = s;
    this.glyphCount = glyphCount;
  }
  /**
   * Token i becomes the character with code glyphCount - symbols.length + i + 33. With glyphCount
   * 100 and three tokens, token 0 becomes code 130. SpriteFont takes code - 33 as the glyph row,
   * so the tokens land on rows 97 to 99. The two-character sequence backslash-n becomes a space
   * and a newline, and trim strips whitespace at both ends.
   */
  final public String decodeSymbols(String text) {
    for (int i = 0; i < symbols.length; i++) {
      text = replace(text,
              symbols[i],
              String.valueOf((char) (0 + (glyphCount - symbols.length) + i
                      + 32 + 1)));
    }
    text = replace(text, "\\n", " \n");
    return text.trim();
  }
  /**
   * Each pass searches from the start of the current result, so a replacement that contains pat
   * gets replaced again; the number of passes is capped at src.length(). replace("aXbX", "X", "-")
   * makes two passes and returns "a-b-".
   */
  final public String replace(String src, String pat, String rep) {
    String r = src;
    int s = 0;
    // replace occurrences of pat, at most src.length() times
    while (s < src.length()) {
      int pfound = r.indexOf(pat);
      if (pfound >= 0) {
        r = r.substring(0, pfound) + rep + r.substring(pfound
                + pat.length(), r.length());
        s++;
      } else {
        break;
      }
    }
    return r;
  }
}
