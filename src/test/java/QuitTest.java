/*
 * Checks that quitting ends the whole program, so the game runs in a separate JVM that can exit
 * without ending the test run. java.awt.Robot sends real keystrokes to that JVM, and the test
 * expects exit code 0: once from the Quit item, three Downs and then Enter, and once from Escape
 * on the title.
 */
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class QuitTest {
  @Test public void quitFromTheMenuAndEscOnTheTitleEndTheProgram() throws Exception {
    assertEquals(0, playAndQuit(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER));
    assertEquals(0, playAndQuit(KeyEvent.VK_ESCAPE));
  }

  /** Starts the game in its own java process and presses keys with java.awt.Robot. */
  int playAndQuit(int... keys) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Uses the same java binary and classpath as the tests; stderr is merged so both streams can
    // be read from one reader.
    Process game = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "BobSaga").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream()));
    // Reads output until a line starting with "hint(" shows the sketch has got that far.
    while (!out.readLine().startsWith("hint(")) { }
    // Gives the window time to appear before Robot sends its keys to whatever window has focus.
    Player.pause(3000);
    java.awt.Robot robot = new java.awt.Robot();
    for (int k : keys) { robot.keyPress(k); robot.keyRelease(k); robot.delay(100); }
    // waitFor returns false if the process is still running after 20 s.
    assertTrue("the game did not end", game.waitFor(20, TimeUnit.SECONDS));
    return game.exitValue();
  }
}
