/*
 * Tests of the password screen: how typing is filtered, capped and cleared, how a right word
 * starts its level, how mode words toggle flags, and what the two modes look like on a board. Each
 * test reaches the screen through Player.password.
 */
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class PasswordTest {
  Player p = new Player();

  @After public void close() { p.close(); }

  /**
   * The cast fails unless the password screen is the current board.
   */
  BobSaga.passwordScreen screen() { return (BobSaga.passwordScreen) p.game.currentBoard; }

  @Test public void typingIsCappedEditedAndClearedAndAWrongPasswordStays() {
    p.password("ab1 !");
    // Letters are upper-cased, digits and spaces kept, and '!' dropped, so "ab1 !" becomes "AB1 ".
    p.waitFor(() -> "AB1 ".equals(screen().passwordString));
    p.press(KeyEvent.VK_BACK_SPACE, '\b');
    p.press(KeyEvent.VK_DELETE, (char) 127);
    // Backspace and Delete each remove the last character, taking "AB1 " down to "AB".
    p.waitFor(() -> "AB".equals(screen().passwordString));
    p.keys("cdefghijklmnopqrst");
    // The field holds at most 15 characters: "AB" plus "CDEFGHIJKLMNO", and the later letters are
    // ignored.
    p.waitFor(() -> "ABCDEFGHIJKLMNO".equals(screen().passwordString));
    assertFalse("typing n does not mute", p.game.aout.isMuted());
    // A wrong password keeps both the screen and its text.
    p.enter();
    Player.pause(100);
    assertEquals("ABCDEFGHIJKLMNO", screen().passwordString);
    // The first Escape clears the field; the second returns to the title.
    p.escape();
    p.waitFor(() -> "".equals(screen().passwordString));
    p.escape();
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.splash);
  }

  @Test public void aRightPasswordStartsItsLevelInItsMode() {
    // Lower-case input is accepted.
    p.password("einstein");
    assertEquals("LEVEL 5", p.board().levelText());
    assertFalse(p.game.invisiWall || p.game.rumbleB);
    assertEquals(4, p.game.passLevel);
  }

  @Test public void modeWordsToggleAndShowUnderTheField() {
    p.password("INVISIWALL");
    p.password("RUMBLE B");
    p.password("LCHS");
    p.waitFor(() -> p.game.invisiWall && p.game.rumbleB && p.game.LCHS && "".equals(screen().passwordString));
    // The list follows a fixed order, with two spaces after each word, not the order the words
    // were entered.
    p.waitFor(() -> screen().togglesText.equals("LCHS  RUMBLE B  INVISIWALL "));
    // Entering a mode word again toggles only that mode off.
    p.password("RUMBLE B");
    p.waitFor(() -> !p.game.rumbleB && p.game.invisiWall);
  }

  @Test public void invisiwallHidesTheInnerWallsAndFlashesThemBack() {
    // WORD starts level 5 with only invisiWall on.
    p.password("WORD");
    BobSaga.board board = p.board();
    assertTrue(p.game.invisiWall && !p.game.rumbleB);
    p.press(' ');
    p.waitFor(() -> board.wallOpacity > 0.6f && innerWall(board) > 50);
    int[] hidden = { 0 };
    // The count returns to 0 whenever the wall shows, so the test needs five polls in a row (at
    // least 100 ms) with the wall faded out and dark on screen.
    p.waitFor(() -> (hidden[0] = board.wallOpacity < 0.01f && innerWall(board) < 10 ? hidden[0] + 1 : 0) >= 5);
  }

  /** Brightness on the screen of the wall at (10, 4) of level 5, read while the sketch may be drawing. */
  float innerWall(BobSaga.board board) {
    // Adding 0.5 tile before scaling aims at the tile's centre; with scaling 20, tile x 10 falls
    // at xshift + 210.
    return p.game.brightness(p.game.get((int) (board.xshift + 10.5f * board.scaling), (int) (board.yshift + 4.5f * board.scaling)));
  }

  @Test public void rumbleBMakesTheBsFlickerAndHiddenBsPink() {
    p.password("SILLY PICKLE");
    BobSaga.board board = p.board();
    assertTrue(p.game.rumbleB && !p.game.invisiWall);
    // With rumbleB on, the B hidden by the bBop is pink.
    assertEquals(p.game.color(255, 0, 153), ((BobSaga.bBopBaddie) board.baddies.get(0)).hideB.lColor);
    p.waitFor(() -> {
      // Passes as soon as any B has a non-zero line colour, which shows the flicker.
      for (Object b : board.greenBs) if (((BobSaga.greenB) b).lColor != 0) return true;
      return false;
    });
  }
}
