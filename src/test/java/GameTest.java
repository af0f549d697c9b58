/*
 * JUnit tests play the real BobSaga sketch through a Player, which feeds it key and mouse events
 * and then polls the sketch's public fields until a condition holds. Each test gets a new Player
 * and window, and closes it afterwards. The helpers tone, skipTo, pictures and pauseScreen wait on
 * that shared state before reading it. The tests cover the instructions pages, movement, walls and
 * Bs, baddies, level skipping, the pause menu and winning.
 */
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest {
  /**
   * JUnit makes a new test instance per test, so each test starts its own sketch at the title
   * screen.
   */
  Player p = new Player();

  @After public void close() { p.close(); }

  /** Two samples of the tone while it plays in the given mode. */
  float[] tone(String mode) {
    // Samples the frequency twice, 40 ms apart, once the mode is reached, so a caller can tell a
    // rising tone from a falling one.
    p.waitFor(() -> mode.equals(p.game.toneMode));
    float first = p.game.tone.frequency();
    Player.pause(40);
    return new float[] { first, p.game.tone.frequency() };
  }

  /** Turns LCHS on, starts a new game and skips to the given level with '+'. */
  BobSaga.board skipTo(int level) {
    // Entering LCHS leaves the password screen up with an empty field, so one Escape returns to
    // the title. Without LCHS, '+' leaves the level unchanged (see the movement test).
    p.password("LCHS");
    p.escape();
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.splash);
    p.newGame();
    // Each '+' raises the zero-based level by one, so skipTo(1) lands on "LEVEL 2".
    for (int i = 0; i < level; i++) p.press('+');
    p.waitFor(() -> p.game.level == level);
    return p.board();
  }

  @Test public void newGameShowsTheInstructionsPageByPageThenLevelOne() {
    p.enter();
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.textBoard);
    BobSaga.textBoard page = (BobSaga.textBoard) p.game.currentBoard;
    // Each page fills its tiles while the sketch draws, so the test waits for them: the first page
    // shows a player and a B, Space turns to a page with a baddie, Right turns to a page of text
    // only, and a click ends the instructions.
    p.waitFor(() -> pictures(page).contains("player") && pictures(page).contains("greenB"));
    p.press(' ');
    p.waitFor(() -> pictures(page).contains("basicBaddie"));
    p.press(KeyEvent.VK_RIGHT);
    p.waitFor(() -> page.textSize > 0 && pictures(page).isEmpty());
    p.mouse(MouseEvent.MOUSE_CLICKED, 10, 10);
    BobSaga.board level = p.board();
    // Level index 0 is shown as "LEVEL 1".
    assertEquals(0, p.game.level);
    assertEquals("LEVEL 1", level.levelText());
    assertTrue(level.bwidth >= "LEVEL 1".length());
  }

  String pictures(BobSaga.textBoard page) {
    String s = "";
    // Works on a copy of the tile list, since the sketch's own thread runs alongside the test.
    for (Object t : new java.util.ArrayList(page.pageTiles)) s += t.getClass().getSimpleName() + " ";
    return s;
  }

  @Test public void playersMoveStopAtWallsCollectBsAndClearTheLevel() {
    BobSaga.board board = p.newGame();
    // A new board starts paused, and its first move unpauses it.
    assertTrue(board.paused);
    // Without LCHS, '+' does not skip the level.
    p.press('+');
    assertEquals(0, p.game.level);
    p.press('d');
    // Bob starts at x 2, so one 'd' moves him to x 3 and onto the first B.
    p.waitFor(() -> p.player(0).locX == 3);
    assertFalse(board.paused);
    assertTrue(((BobSaga.greenB) board.greenBs.get(0)).collected);
    float[] rising = tone("B");
    assertTrue(rising[1] > rising[0]);
    p.keys("dd");
    p.waitFor(() -> p.player(0).locX == 4);
    // Waits a while so that a move past the wall would have shown; Bob must still be at x 4.
    Player.pause(100);
    assertEquals("a wall stops Bob", 4, p.player(0).locX);

    boolean grid = p.game.grid;
    p.press('g');
    p.waitFor(() -> p.game.grid != grid);
    p.press(KeyEvent.VK_HOME);
    // Home resets the level: paused again, Bob back at x 2, and the B no longer collected.
    p.waitFor(() -> board.paused && p.player(0).locX == 2 && !((BobSaga.greenB) board.greenBs.get(0)).collected);

    // This route of keys collects the remaining Bs and clears the level; 'p' then pauses just as
    // it ends.
    p.keys("dasswwwdddddss");
    p.press(KeyEvent.VK_LEFT);
    p.press(KeyEvent.VK_RIGHT);
    p.press(KeyEvent.VK_DOWN);
    p.press(KeyEvent.VK_DOWN);
    p.press('p');
    // A full second is long enough for the level to have advanced had the pause not held it.
    Player.pause(1000);
    assertTrue("the cleared level waits while paused", p.game.currentBoard instanceof BobSaga.pauseScreen);
    p.enter();
    p.press(' ');
    p.waitFor(() -> p.game.level == 1);
    assertEquals("LEVEL 2", p.board().levelText());
  }

  @Test public void baddiesChaseKillAndBothDeadRestartAtThePasswordLevel() {
    // Level index 1 has a red baddie moving at speed 26.
    BobSaga.board board = skipTo(1);
    BobSaga.player bob = p.player(0), other = p.player(1);
    BobSaga.basicBaddie red = (BobSaga.basicBaddie) board.baddies.get(0);
    assertEquals(26, red.mSpeed);
    p.press(' ');
    p.waitFor(() -> red.locX < 15);
    assertEquals("the red baddie chases Bob along his row", 2, red.locY);
    // Presses at most 14 times and stops early once Bob dies, so extra keys do not reach the next
    // board.
    for (int i = 0; i < 14 && !bob.dead; i++) p.press('d');
    p.waitFor(() -> bob.dead);
    assertFalse(other.dead);
    float[] falling = tone("die");
    assertTrue(falling[1] < falling[0]);
    // The game ends only when both players are dead, and it restarts at level 0 because no level
    // password was entered.
    p.waitFor(() -> other.dead);
    p.waitFor(() -> p.game.currentBoard != board);
    assertEquals(0, p.game.level);
  }

  @Test public void levelsPlaceTheirOwnAndRandomBaddiesAtTheirSpeeds() {
    // Level index 2 has no red baddie on its map: it adds two random reds at speed 31 and two
    // yellows at speed 13.
    BobSaga.board board = skipTo(2);
    int red = 0, yellow = 0;
    for (Object o : board.baddies) {
      BobSaga.basicBaddie b = (BobSaga.basicBaddie) o;
      if (b.pcolor == p.game.color(255, 0, 0)) { red++; assertEquals(31, b.mSpeed); }
      else { yellow++; assertEquals(13, b.mSpeed); }
    }
    assertEquals("no red on the map, two random", 2, red);
    assertEquals(2, yellow);

    p.press('+');
    p.waitFor(() -> p.game.level == 3);
    BobSaga.orangeBaddie orange = (BobSaga.orangeBaddie) p.board().oranges.get(0);
    p.press(' ');
    p.waitFor(() -> !orange.trail.isEmpty());
    // Each trail entry is an {x, y} pair. A difference of 1 on both axes means the orange baddie's
    // last step was diagonal.
    int[] from = (int[]) orange.trail.get(0);
    assertEquals(1, Math.abs(orange.locX - from[0]));
    assertEquals(1, Math.abs(orange.locY - from[1]));
  }

  @Test public void bBopLooksLikeABUntilAPlayerComesNear() {
    // EINSTEIN starts level 5, whose first baddie is a bBop.
    p.password("EINSTEIN");
    BobSaga.bBopBaddie bop = (BobSaga.bBopBaddie) p.board().baddies.get(0);
    p.press(' ');
    // For one second no player is near, so the bBop reports no proximity and stays at x 6.
    Player.pause(1000);
    assertEquals(0, bop.inProximity());
    assertEquals(6, bop.locX);
    p.keys("dd");
    // Two steps right bring Bob near the bBop; after that it either leaves (6, 3) or kills him.
    p.waitFor(() -> bop.locX != 6 || bop.locY != 3 || p.player(0).dead);
  }

  @Test public void theFourthLevelRevealsThePasswordOfTheFifth() {
    skipTo(3);
    p.press('+');
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.textBoard);
    // Skipping past level index 3 shows a page that contains the next password.
    assertTrue(String.join(" ", ((BobSaga.textBoard) p.game.currentBoard).fileLines).contains("EINSTEIN"));
    p.enter();
    assertEquals("LEVEL 5", p.board().levelText());
    assertEquals("EINSTEIN", p.game.lastPassword);
    // passLevel is zero-based, so 4 means level 5.
    assertEquals(4, p.game.passLevel);
  }

  @Test public void pauseResumesRestartsAndExitsByKeysAndMouse() {
    BobSaga.board board = p.newGame();
    // Bob moves first, so a restart shows as x going back to 2 while a resume keeps x at 3.
    p.press('d');
    p.press('p');
    pauseScreen();
    p.enter();
    p.waitFor(() -> p.game.currentBoard == board);
    p.escape();
    pauseScreen();
    p.press(KeyEvent.VK_DOWN);
    p.enter();
    p.waitFor(() -> p.game.currentBoard == board && p.player(0).locX == 2);
    p.press('d');
    p.press('p');
    // Pause-menu items: 0 resumes, 1 restarts the level and 2 exits to the title. Keys give the
    // same results: Enter on the first item, and Down then Enter on the second.
    p.clickItem(pauseScreen().menuDivisions, 0);
    p.waitFor(() -> p.game.currentBoard == board && p.player(0).locX == 3);
    p.press('p');
    p.clickItem(pauseScreen().menuDivisions, 1);
    p.waitFor(() -> p.game.currentBoard == board && p.player(0).locX == 2);
    p.press('p');
    p.clickItem(pauseScreen().menuDivisions, 2);
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.splash);
  }

  BobSaga.pauseScreen pauseScreen() {
    // Waits for menuDivisions too, because clickItem reads them and they are set after the screen
    // appears.
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.pauseScreen && ((BobSaga.pauseScreen) p.game.currentBoard).menuDivisions != null);
    return (BobSaga.pauseScreen) p.game.currentBoard;
  }

  @Test public void winningShowsThePageOfTheModesAndTurnsThemOff() {
    p.password("LCHS");
    p.password("HUMOROUS");
    // LCHS plus HUMOROUS reaches level index 9 with both display modes on.
    p.waitFor(() -> p.game.level == 9 && p.game.invisiWall && p.game.rumbleB);
    p.press('+');
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.textBoard);
    BobSaga.textBoard page = (BobSaga.textBoard) p.game.currentBoard;
    int before = 0;
    // Three "===" lines come before the page's first line, so the win opens at the fourth section,
    // the page of the modes.
    for (int i = 0; i < page.pageLine; i++) if (page.fileLines[i].startsWith("===")) before++;
    assertEquals(3, before);
    // Winning turns both modes off.
    assertFalse(p.game.invisiWall || p.game.rumbleB);
    p.enter();
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.splash);
  }
}
