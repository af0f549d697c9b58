/*
 * Runs the real sketch with PApplet.runSketch and calls its key and mouse handlers directly with
 * AWT events built on the test thread. After every action it pauses 40 ms so the draw loop can
 * react. waitFor polls a condition and fails the test after 20 s, and the navigation helpers use
 * it to reach the title, a board or the password screen.
 */
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;

import static org.junit.Assert.fail;

/** Starts the real sketch in a window and plays it with AWT key and mouse events. */
class Player {
  /**
   * Tests read this sketch's fields while the sketch runs on its own thread.
   */
  final BobSaga game = new BobSaga();

  Player() {
    PApplet.runSketch(new String[] { "BobSaga" }, game);
    // Waits for the menu divisions as well as the splash, since hoverItem needs them.
    waitFor(() -> game.currentBoard instanceof BobSaga.splash && ((BobSaga.splash) game.currentBoard).menuDivisions != null);
  }

  void press(int code, char ch) {
    long now = System.currentTimeMillis();
    // Press and release share one timestamp and carry no modifiers.
    game.keyPressed(new KeyEvent(game, KeyEvent.KEY_PRESSED, now, 0, code, ch));
    game.keyReleased(new KeyEvent(game, KeyEvent.KEY_RELEASED, now, 0, code, ch));
    pause(40);
  }

  void press(int code) { press(code, KeyEvent.CHAR_UNDEFINED); }

  /**
   * The extended key code of the character is used; for 'd' it is VK_D.
   */
  void press(char ch) { press(KeyEvent.getExtendedKeyCodeForChar(ch), ch); }

  void keys(String text) { for (char ch : text.toCharArray()) press(ch); }

  void enter() { press(KeyEvent.VK_ENTER, '\n'); }

  void escape() { press(KeyEvent.VK_ESCAPE, (char) 27); }

  void mouse(int id, float x, float y) {
    // Only a click gets a click count of 1. Every id other than MOUSE_MOVED is sent to
    // mouseClicked.
    MouseEvent e = new MouseEvent(game, id, System.currentTimeMillis(), 0, (int) x, (int) y, id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, MouseEvent.BUTTON1);
    if (id == MouseEvent.MOUSE_MOVED) game.mouseMoved(e);
    else game.mouseClicked(e);
    pause(40);
  }

  /** Hovers over the middle of a menu item of the splash or pause screen. */
  float hoverItem(float[] divisions, int item) {
    // Item i lies between divisions i and i+1; with boundaries 100 and 140 this gives y 120.
    float y = (divisions[item] + divisions[item + 1]) / 2;
    mouse(MouseEvent.MOUSE_MOVED, game.width / 2, y);
    return y;
  }

  void clickItem(float[] divisions, int item) { mouse(MouseEvent.MOUSE_CLICKED, game.width / 2, hoverItem(divisions, item)); }

  /** From the title, starts a new game and turns every page of the instructions. */
  BobSaga.board newGame() {
    // Enter on the title picks the first item, New Game.
    enter();
    waitFor(() -> game.currentBoard instanceof BobSaga.textBoard);
    while (game.currentBoard instanceof BobSaga.textBoard) enter();
    return board();
  }

  /** From the title, types a word on the password screen and presses Enter. */
  void password(String word) {
    // Down once from the title selects Enter Password. When the screen is already up, as after a
    // mode word, the word is typed straight away.
    if (!(game.currentBoard instanceof BobSaga.passwordScreen)) {
      press(KeyEvent.VK_DOWN);
      enter();
      waitFor(() -> game.currentBoard instanceof BobSaga.passwordScreen);
    }
    keys(word);
    enter();
  }

  BobSaga.board board() {
    // Waits for tiles too, because a board can become current before its tiles are set.
    waitFor(() -> game.currentBoard instanceof BobSaga.board && ((BobSaga.board) game.currentBoard).tiles != null);
    return (BobSaga.board) game.currentBoard;
  }

  BobSaga.player player(int i) { return (BobSaga.player) board().players.get(i); }

  void waitFor(BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); pause(20))
      if (System.currentTimeMillis() > end) fail("the game did not get there in 20 s");
  }

  static void pause(long ms) {
    // An interrupt is rethrown unchecked so the test stops.
    try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  void close() {
    // Disposes first and waits 200 ms before stopping the sketch and closing its window.
    game.dispose();
    pause(200);
    game.stop();
    game.frame.dispose();
  }
}
