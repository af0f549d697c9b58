/*
 * Tests of the title screen: its menu, the demo board that moves behind it, item selection by keys
 * and mouse, the grid and new-board keys, the credits page and muting. Each test starts at a fresh
 * title.
 */
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class TitleTest {
  Player p = new Player();

  @After public void close() { p.close(); }

  BobSaga.splash title() { return (BobSaga.splash) p.game.currentBoard; }

  @Test public void startShowsTheMenuOverAMovingDemoBoard() {
    assertArrayEquals(new String[] { "New Game", "Enter Password", "View Credits", "Quit" }, title().menuOptions);
    BobSaga.board demo = title().menuBoard;
    assertTrue(demo instanceof BobSaga.randBoard);
    String before = positions(demo);
    // The baddies' coordinates form a string, and the test waits until that string changes,
    // showing the demo board moves.
    p.waitFor(() -> !positions(demo).equals(before));
  }

  String positions(BobSaga.board b) {
    String s = "";
    for (Object o : b.baddies) s += ((BobSaga.mover) o).locX + "," + ((BobSaga.mover) o).locY + " ";
    return s;
  }

  @Test public void keysAndMouseChooseItemsAndChangeTheDemoBoard() {
    p.press(KeyEvent.VK_DOWN);
    p.press(KeyEvent.VK_DOWN);
    // Selection starts at 0, so two Downs give 2 and an Up gives 1.
    p.waitFor(() -> title().menuSelect == 2);
    p.press(KeyEvent.VK_UP);
    p.waitFor(() -> title().menuSelect == 1);
    p.hoverItem(title().menuDivisions, 3);
    p.waitFor(() -> title().menuSelect == 3);
    p.mouse(java.awt.event.MouseEvent.MOUSE_MOVED, p.game.width / 2, 2);
    // A pointer at y 2, above the menu, leaves no item selected (-1).
    p.waitFor(() -> title().menuSelect == -1);

    boolean grid = p.game.grid;
    p.press('g');
    p.waitFor(() -> p.game.grid != grid);
    Object tiles = title().menuBoard.tiles;
    p.press('r');
    // 'r' and then Home each replace the demo board's tiles, which the test checks by reference.
    p.waitFor(() -> title().menuBoard.tiles != tiles);
    Object newTiles = title().menuBoard.tiles;
    p.press(KeyEvent.VK_HOME);
    p.waitFor(() -> title().menuBoard.tiles != newTiles);
  }

  @Test public void creditsShowAndReturnToTheTitle() {
    // Item 2 is View Credits; the credits can also be opened with Down, Down and Space, and left
    // with Escape or Enter.
    p.clickItem(title().menuDivisions, 2);
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.textBoard);
    assertTrue(String.join("\n", ((BobSaga.textBoard) p.game.currentBoard).fileLines).contains("Orbitron"));
    p.escape();
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.splash);
    p.press(KeyEvent.VK_DOWN);
    p.press(KeyEvent.VK_DOWN);
    p.press(' ');
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.textBoard);
    p.enter();
    p.waitFor(() -> p.game.currentBoard instanceof BobSaga.splash);
  }

  @Test public void nMutesAndUnmutesTheSound() {
    assertFalse(p.game.aout.isMuted());
    // Each 'n' flips the muted state.
    p.press('n');
    p.waitFor(() -> p.game.aout.isMuted());
    p.press('n');
    p.waitFor(() -> !p.game.aout.isMuted());
  }
}
