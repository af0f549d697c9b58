/*
 * Runs a two-player grid arcade game in which players collect green B pickups while enemies chase
 * or bounce around them. The sketch keeps exactly one current screen, a dScreen, in currentBoard.
 * It forwards every frame's elapsed milliseconds and every key and mouse event to that screen, and
 * screens hand control on by assigning a new one there. A board loads a level's bytes into a tile
 * grid. Players step on key presses, while enemies advance in fixed ticks of `speed` milliseconds
 * inside board.draw. Clearing every B loads the next level, and losing every player restarts from
 * passLevel. Global toggles chosen on the password screen change rendering, and one shared
 * square-wave oscillator plays the sound effects that board.draw steps each frame.
 */
import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.signals.Oscillator;
import ddf.minim.signals.SquareWave;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Processing calls setup once, then draw every frame and the input callbacks; each of these
 * forwards to currentBoard.
 */
public class BobSaga extends PApplet {
  /**
   * The only screen receiving frames and input. Screens replace themselves by assigning this
   * field, usually after calling their own unlink.
   */
  dScreen currentBoard;
  boolean up, down, left, right;
  /**
   * invisiWall and rumbleB pick the password-table row and alter how walls and Bs are drawn, LCHS
   * lets '+' skip a level, and grid controls the faint lines baked into the cached wall image.
   */
  boolean invisiWall, rumbleB, grid, LCHS;
  boolean allowQuit;
  /**
   * Timestamps from millis(): lastDraw yields the per-frame delta, and lastMouse hides the cursor
   * after one second of no mouse activity.
   */
  int lastDraw, lastMouse;
  /**
   * level indexes levelList for the board in play; passLevel is the index a failed board restarts
   * at, set on every fifth level, on password entry and at a new game.
   */
  int level, passLevel;
  int[] bCount, dCount;
  /**
   * Milliseconds per game tick; enemy step rates, the orange trail fade and the sound-effect ramps
   * are all measured in multiples of it.
   */
  int speed = 12;
  int HOME = java.awt.event.KeyEvent.VK_HOME;
  /**
   * Indexed [player][direction][field], with directions in the order up, down, left, right. The
   * player objects share these arrays, so the pressed flag outlives a board and stops key
   * auto-repeat from moving a player more than once per physical press.
   */
  int playerKeys[][][];
  /**
   * Unit offsets {dx, dy} with y growing downward; bBopBaddie.randomMove picks among them.
   */
  int[] dUp, dDown, dLeft, dRight;
  /**
   * Base names of the level files in play order; board appends ".BOB" when loading one.
   */
  String[] levelList;
  /**
   * Indexed [invisiWall?1:0][rumbleB?1:0][n]; entry n unlocks zero-based level 4+5n, so each
   * toggle combination has its own list.
   */
  String[][][] passwords;
  String lastPassword;
  
  int frCounter;
  
  /**
   * Filled in by splash.reset when the title is laid out; pauseScreen starts its own layout from
   * titleWidth.
   */
  float titleWidth, titleHeight, copyHeight;
  /**
   * The title text rendered once as a white image masked by the text, kept for the whole run so
   * later splash screens skip the layout loop.
   */
  PImage splashImage;

  Minim minim;
  /**
   * One mono line out carrying one square-wave oscillator. Effects set its frequency and
   * amplitude, and an amplitude of 0 means silence.
   */
  AudioOutput aout;
  Oscillator tone;
  /**
   * "B" plays the pickup chirp and "die" plays the falling death tone; any other value, such as
   * "off" or the initial empty string, leaves the oscillator alone.
   */
  String toneMode = "";
  
  public void setup() {
    allowQuit = true;

    int maxWidth = 1600;
    int windowWidth = displayWidth - 50;
    if (windowWidth > maxWidth) windowWidth = maxWidth;
    // Width is the display width minus 50, capped at 1600, and height is the display height minus
    // 100, capped at three fifths of the width. On a 1920x1080 display: width 1600, cap 1600/5*3 =
    // 960, and 980 is cut to 960.
    int maxHeight = windowWidth/5*3;
    int windowHeight = displayHeight - 100;
    if (windowHeight > maxHeight) windowHeight = maxHeight;
    
    size(windowWidth, windowHeight);
    frCounter = 0;
    background(0);
    smooth();
    
    lastMouse = 0;
    
    minim = new Minim(this);
    aout = minim.getLineOut(Minim.MONO);
    // Starts at 440 Hz with amplitude 0, so nothing sounds until an effect raises the amplitude.
    // noPortamento makes later setFreq calls jump rather than glide.
    tone = new SquareWave(440, 0, aout.sampleRate());
    tone.noPortamento();
    aout.addSignal(tone);
    
    hint(ENABLE_NATIVE_FONTS);
    // The font is loaded at size 255; every later textSize call scales it.
    textFont(loadFont("Orbitron-Medium-255.vlw"), 255);

    // each entry is { key code, pressed flag }
    playerKeys = new int[][][] {
      new int[][] { new int[] { 'W', 0 }, new int[] { 'S', 0 }, new int[] { 'A', 0 }, new int[] { 'D', 0 } },
      new int[][] { new int[] { UP, 0 }, new int[] { DOWN, 0 }, new int[] { LEFT, 0 }, new int[] { RIGHT, 0 } }
    };
    
    // currentPass and the password screen both read these lists by index; the screen searches only
    // the first levelList.length/5 entries of each.
    passwords = new String[][][] {
      { new String[] { "EINSTEIN", "PIPPO SNIPPO", "ZUCCHINI", "DR PEPPER", "BADMINTON", "PASSWORD", "BIG BLUE BANANA", "LANGHAM CREEK", "PENG", "BEAM ME UP", "AIR HEADS", "PI", "PHP98", "WELDOMEISTER", "5 IRON FRENZY", "TOEJAM", "BEAN MACHINE", "CHRONO TRIGGER", "ACSL", "APPLE" },
        new String[] { "SILLY PICKLE", "RANDOM", "FLUTTERFLY", "BUTTERBY", "SOURCEGEAR", "HASH", "ORANGE COUNTY", "BUG STOMP", "INFINITE LOOP", "GRAND DREAM", "ABIWORD", "SOURCE OFFSITE", "ALL TO EASY", "LUMINAIRE", "OMEGA FLARE", "DARK ETERNAL", "SQUIRTLE", "SQUARESOFT", "AIWA", "RED NU" } },
      { new String[] { "WORD", "YO", "ROCK", "SNAFU", "9 20", "FRIGID RAGE", "OZZIE PANTS", "BELLY BUTTON", "NOODLE", "FUN NOODLE", "DARK NOODLE", "SPAM", "FILTERED", "INSANITY", "SERGE", "EXAMDIFF", "PARKLAND", "DOT COM", "DOT YOUR MOM", "MATRIX" },
        new String[] { "PULTE", "HUMOROUS", "SUMMER VACATION", "HUMAN", "SPAM", "DEDICATION", "PERSONIFICATION", "DECEIT", "INBETWEEN", "WHY TWO K", "OIE", "SNOW", "SNOWFLAKES", "HEARTBREAK", "YEAH THAT", "PUNKISM", "ROOFTOP", "WITHDRAW", "EVER", "BRINK FLEEDOM" } } };
    lastPassword = "";
    
    // All toggles start off and the grid starts on; the password screen is the only place that
    // changes the first three.
    LCHS = false;
    rumbleB = false;
    invisiWall = false;
    grid = true;
    
    dUp = new int[] { 0, -1 };     
    dDown = new int[] { 0, 1 };     
    dLeft = new int[] { -1, 0 };      
    dRight = new int[] { 1, 0 }; 
     
    levelList = loadStrings("LIST.TXT");
    // The first screen is the title menu drawn on g, the sketch's own graphics, which every later
    // screen also receives.
    currentBoard = new splash(g);
    // With lastDraw at 0, the first frame's delta equals the milliseconds since the sketch
    // started.
    lastDraw = 0;
  }
  
  public void draw() {
    int curDraw = millis();
      
    // The mouse handlers reset lastMouse and show the cursor again.
    if(curDraw - lastMouse > 1000) noCursor();
    
    // Elapsed time since the previous frame. Screens use it for exponential animation decay, and
    // the game board also accumulates it into ticks.
    int draw = curDraw - lastDraw;
    lastDraw = curDraw;
    
    currentBoard.draw(draw);
  }
  
  public void stop()
  {
    // always close Minim audio classes when you finish with them
    tone.setAmp(0);
    aout.close();
    minim.stop();
    
    super.stop();
  }

  
  public void keyPressed() {
    // 'n' toggles mute on every screen except password entry, where it has to be typeable. The key
    // is still forwarded to the screen afterwards.
    if (key=='n' && !(currentBoard instanceof passwordScreen))
    {
      if (aout.isMuted()) aout.unmute();
      else aout.mute();
    }
    currentBoard.keyPressed();
  }

  public void keyReleased() { currentBoard.keyReleased(); }
  
  /**
   * Loads the board after the current one, or the winner text once the list is exhausted. When the
   * new index is 4, 9, 14 and so on, it first shows a password page whose dismissal returns to the
   * freshly built board.
   */
  public void advanceLevel()
  {
    // Detach the finished board's tiles before building the next one.
    currentBoard.unlink();
    if (level+1 < levelList.length) {
      currentBoard = new board(g, levelList[++level]);
      // Example: finishing index 3 makes level 4, and 4%5 == 4, so passLevel becomes 4 and
      // currentPass returns entry 0 of the active list.
      if (level%5==4) { 
        passLevel = level;
        lastPassword = currentPass();
        // Each leading '*' enlarges a textBoard line by 4/3, so the heading prints larger than the
        // password line below it.
        currentBoard = new textBoard(g, "**Password:\n\n****"+lastPassword+" ", currentBoard);
      }
    }
    else {
      // The winner file is opened at page 0 to 3: invisiWall adds 1 and rumbleB adds 2. Both
      // toggles are then switched off for the next game.
      currentBoard = new textBoard(g, "WINNER.TXT", (invisiWall ? 1 : 0) + (rumbleB ? 2 : 0));
      rumbleB = false; invisiWall = false;
    }
  }

  public void mouseMoved() { lastMouse = millis(); cursor(); currentBoard.mouseMoved(); }
  /**
   * Dragging counts as movement, so menu hover follows a held mouse too.
   */
  public void mouseDragged() { lastMouse = millis(); cursor(); currentBoard.mouseMoved(); }
  public void mouseClicked() { lastMouse = millis(); cursor(); currentBoard.mouseClicked(); }
  
  public void passLevel() {
    currentBoard.unlink(); 
    // Restarts at passLevel and sets level back to it in the same expression.
    currentBoard = new board(g, levelList[level = passLevel]);
  }
  
  public String currentPass() {
    // Java integer division truncates toward zero, so level 0 through 8 all give index 0 and only
    // a negative level returns "". Level 9 gives (9-4)/5 = 1.
    if ((level-4)/5 < 0) return "";
    return passwords[invisiWall?1:0][rumbleB?1:0][(level-4)/5];
  }
  
  /**
   * One playable level. reset builds the grid and entity lists from a file, draw renders and runs
   * ticks, and keyPressed moves players directly.
   */
  class board implements dScreen {
    /**
     * Grid size in cells, including the one-cell border of walls on every side.
     */
    int bwidth, bheight;
    int[] levelBCount;
    /**
     * tiles holds every cell's occupant and is what movement and collisions read. walls holds only
     * the wall cells and is used for drawing. Both are indexed [x][y].
     */
    tile[][] tiles;
    wall[][] walls;
    /**
     * Raw lists that draw and the tick loop cast on every access: player, greenB, basicBaddie
     * (including bBopBaddie), and orangeBaddie respectively.
     */
    ArrayList players, greenBs, baddies, oranges;
    /**
     * paused stops ticks. finished marks a detected win or loss, after which timer measures 800
     * ms. capture sends one frame to PDF. displayLevel marks a demo board that never ends.
     */
    boolean paused, finished, capture, displayLevel;
    String filename;
    /**
     * While play runs this holds the leftover milliseconds below one tick; once finished it counts
     * milliseconds since the end.
     */
    int timer;
    PGraphics c;
    /**
     * Pre-rendered wall layers: wallImage holds every wall plus the grid and level label, and
     * invisiWallImage holds only the border ring on black.
     */
    PImage wallImage, invisiWallImage;
    /**
     * scaling is pixels per cell; the shifts centre the grid in the window.
     */
    float scaling, xshift, yshift;
    /**
     * In invisiWall mode, 0 fully hides interior walls and 1 shows them, because it sets how
     * transparent the border-only image drawn over the full wall image is.
     */
    float wallOpacity = 0;
    /**
     * Sound-effect state that playSound sets and draw advances frame by frame.
     */
    float toneFreq, toneStep;
    
    board(PGraphics c, String filename) {
      this.c = c;
      this.filename = filename;
      displayLevel = false;
      reset();
    }
    
    /**
     * "B" starts a rising chirp at 2 Hz with a step of 75, so it ends after 25 tick units (300 ms
     * at speed 12). "die" starts at 600 Hz and falls 4 Hz per unit, ending after 50 units (600
     * ms).
     */
    public void playSound(String mode) {
      toneMode = mode;
      
      if(mode.equals("B")) {
        toneFreq = 2;
        toneStep = 75; 
      } else if (mode.equals("die")) {
        toneFreq = 600;
      }
    }
    
    public void reset() {
      tone.setAmp(0);
      
      unlink();
      // Random Perlin seed between 0 and 255 for this board.
      noiseSeed(floor(random(256)));
      // Header bytes: 0 and 1 give the interior height and width, 2 and 3 the count and speed of
      // randomly placed red baddies, 4 and 5 the same for yellow ones. Cell bytes start at 6.
      byte[] data = loadBytes(filename+".BOB");
      bwidth = 2 + data[1] & 0xFF;
      bheight = 2 + data[0] & 0xFF;
      
      tiles = new tile[bwidth][bheight];
      walls = new wall[bwidth][bheight];
      // The top and bottom rows become walls; the next loop adds the left and right columns
      // without repeating the corners.
      for (int i = 0; i < bwidth; i++) {
        walls[i][0] = new wall(this, i, 0);
        tiles[i][0] = walls[i][0];
        
        walls[i][bheight-1] = new wall(this, i, bheight-1);
        tiles[i][bheight-1] = walls[i][bheight-1];
      }
      for (int j = 1; j < bheight-1; j++) {
        walls[0][j] = new wall(this, 0, j);
        tiles[0][j] = walls[0][j];
        
        walls[bwidth-1][j] = new wall(this, bwidth-1, j);
        tiles[bwidth-1][j] = walls[bwidth-1][j];
      }
      
      int dataPos = 6;
      players = new ArrayList(2);
      levelBCount = new int[2];
      greenBs = new ArrayList();
      baddies = new ArrayList();
      oranges = new ArrayList();
      
      for (int j = 1; j < bheight-1; j++) {
        // Cells are read row by row (j outer, i inner), one byte each. When the data runs out, the
        // remaining cells stay empty.
        for (int i = 1; i < bwidth-1 && dataPos < data.length; i++) {
          int tileType = data[dataPos++] & 0xFF;
         
          // Types: 1 wall, 3 red baddie, 4 green B, 5 first player with WASD, 6 second player with
          // arrows, 7 yellow baddie. Types 8 (orange) and 9 (hiding) consume two extra bytes each
          // for speed and direction or reveal distance. Any other value leaves the cell empty.
          if (tileType == 1) tiles[i][j] = walls[i][j] = new wall(this, i, j);
          else if (tileType == 3) baddies.add(tiles[i][j] = new basicBaddie(this, i, j, false, data[3] & 0xFF));
          else if (tileType == 4) greenBs.add(tiles[i][j] = new greenB(this, i, j));
          else if (tileType == 5) players.add(tiles[i][j] = new player(this, i, j, color(0, 0, 255), playerKeys[0]));
          else if (tileType == 6) players.add(tiles[i][j] = new player(this, i, j, color(255, 68, 255), playerKeys[1]));
          else if (tileType == 7) baddies.add(tiles[i][j] = new basicBaddie(this, i, j, true, data[5] & 0xFF));
          else if (tileType == 8) oranges.add(tiles[i][j] = new orangeBaddie(this, i, j, data[dataPos++]& 0xFF, data[dataPos++] & 0xFF));
          else if (tileType == 9) baddies.add(tiles[i][j] = new bBopBaddie(this, i, j, data[dataPos++]& 0xFF, data[dataPos++] & 0xFF));
        }
      }
  
      // ceil(random(n-1)) lands on 1..n-1, or 0 on an exact zero draw. Border cells already hold
      // walls, so the null check rejects them. Placement also needs a Manhattan distance of at
      // least 6 from every player, and the loop retries without limit until byte 2's count is
      // placed.
      for (int nCount = 0; nCount < (data[2] & 0xFF); ) {
        int i = ceil(random(bwidth-1));
        int j = ceil(random(bheight-1));
  
        if (tiles[i][j] == null) {
          boolean bad = false;
          for(int k = 0; k < players.size(); k++ )
            bad = bad || (abs(((player)players.get(k)).locX-i) + abs(((player)players.get(k)).locY-j) < 6);          
          if (!bad) {
            baddies.add(tiles[i][j] = new basicBaddie(this, i, j, false, data[3]&0xFF));
            nCount++;
          }
        }
      }
      
      // Same rejection sampling for the yellow baddies, using bytes 4 and 5.
      for (int nCount = 0; nCount < (data[4] & 0xFF);) {
        int i = ceil(random(bwidth-1));
        int j = ceil(random(bheight-1));
  
        if (tiles[i][j] == null) {
          boolean bad = false;
          for(int k = 0; k < players.size(); k++ )
            bad = bad || (abs(((player)players.get(k)).locX-i) + abs(((player)players.get(k)).locY-j) < 6);          
          if (!bad) {
            baddies.add(tiles[i][j] = new basicBaddie(this, i, j, true, data[5]&0xFF));
            nCount++;
          }
        }
      }
      
      // A new board waits paused; the first key other than P or G unpauses it.
      paused = true;
      finished = false;
      timer = 0;
      
      // Fits bwidth columns and bheight+2 rows into the window minus 32 px. For 1600x960 and a
      // 22x16 grid: sx ≈ 71.3, sy ≈ 51.6, so scaling ≈ 51.6, xshift ≈ 233, yshift ≈ 16.
      float sx = (width - 32.0f)/bwidth;
      float sy = (height - 32.0f)/(bheight+2.0f);
      scaling = (sy < sx) ? sy : sx;
      xshift = (width - scaling*bwidth)/2.0f;
      yshift = (height - scaling*(bheight+2.0f))/2.0f;
      
      // c may be the visible canvas, so its current contents are saved, the two wall layers are
      // rendered and captured, and the saved frame is drawn back.
      PImage tmpImage = c.get(0, 0, c.width, c.height);
      
      this.c.beginDraw();
      c.background(0);
      drawWalls(c, false);
      wallImage = c.get(0, 0, c.width, c.height);
      c.background(0);
      drawWalls(c, true);
      invisiWallImage = c.get(0, 0, c.width, c.height);
      c.background(0);
  
      c.image(tmpImage, 0, 0, c.width, c.height);
      this.c.endDraw();
    }
    
    /**
     * Each frame draws the cached walls, then the Bs, oranges, baddies and players in that order
     * so players end up on top. It then checks for win or loss, steps the sound effect, and runs
     * as many ticks as the elapsed time covers.
     */
    public void draw(int msSinceLastDraw) {
      boolean unfinished = false, paOK = false;

      PGraphics tmpG = this.c;
      // While capture is set, the frame goes into a PDF graphics, walls are drawn as shapes
      // instead of the cached bitmap, and c is restored at the end.
      if (capture) {
        this.c = createGraphics(this.c.width, this.c.height, PDF, "capture.pdf");
        this.c.beginDraw();
      }    
    
      this.c.background(0);  
      noTint();
      
      if (capture) drawWalls(this.c, false);
      else this.c.image(wallImage, 0, 0, this.c.width, this.c.height);

      if (invisiWall && !capture) {
        // Opacity decays by a factor of 0.2 every 300 ms. While unpaused, each frame flashes the
        // walls back to 0.5–1.0 with probability delta/2000, about once every two seconds.
        wallOpacity *= pow(0.2f, msSinceLastDraw/300f);
        if (!paused && random(2000) < msSinceLastDraw) wallOpacity = 0.5f+random(0.5f);
        tint(255, floor(255*(1.0f-wallOpacity)));
        this.c.image(invisiWallImage, 0, 0, this.c.width, this.c.height);
        noTint();
      }
      
      // From here on one unit is one cell; each entity is then translated to its own cell.
      this.c.translate(xshift, yshift);
      this.c.scale(scaling);

      for (int i = 0; i < greenBs.size(); i++) {
        // This local g shadows the sketch's graphics field g inside the loop.
        greenB g = (greenB) greenBs.get(i);
        this.c.pushMatrix();
        this.c.translate(g.locX, g.locY);
        g.draw(this.c, msSinceLastDraw);
        // Uncollected Bs stay in the list, so any one of them keeps the level unfinished; a level
        // with no Bs counts as cleared.
        if (!g.collected) unfinished = true;
        this.c.popMatrix();
      }
      for (int i = 0; i < oranges.size(); i++) {
        orangeBaddie g = (orangeBaddie) oranges.get(i);
        this.c.pushMatrix();
        this.c.translate(g.locX, g.locY);
        g.draw(this.c, msSinceLastDraw);
        this.c.popMatrix();
      }
      for (int i = 0; i < baddies.size(); i++) {
        basicBaddie g = (basicBaddie) baddies.get(i);
        this.c.pushMatrix();
        this.c.translate(g.locX, g.locY);
        g.draw(this.c, msSinceLastDraw);
        this.c.popMatrix();
      }
      for (int i = 0; i < players.size(); i++) {
        player play = (player) players.get(i);
        this.c.pushMatrix();
        this.c.translate(play.locX, play.locY);
        play.draw(this.c, msSinceLastDraw);
        if (!play.dead) paOK = true;
        this.c.popMatrix();
      }
        
      
      // The win and loss checks share finished and timer. The first condition seen starts the 800
      // ms countdown, and the demo board skips both.
      if (!unfinished && !displayLevel) {
        if (!finished) { 
          finished = true; 
          timer = 0;
        }
        
        if (timer > 800) cleared();
      }
      
      if(!paOK && !displayLevel) {
        if (!finished) { 
          finished = true; 
          timer = 0;
        }
        
        if (timer > 800) failed();
      }
      
      // Elapsed time in tick units; a 24 ms frame gives 2.
      float deltaf = (float)msSinceLastDraw/speed; 
      if (toneMode.equals("B")) {
        if(toneStep >= 100f) {
          toneMode = "off";
          tone.setAmp(0);
        } else {
          toneStep += deltaf;
          // Each unit multiplies the frequency by 1.5, capped at 2400. Example with deltaf 2 from
          // the start: step 77, frequency 4.5, amplitude 0.5-0.25*0.77 ≈ 0.31,
          // setFreq(4.5+81+(4.5-77)) = 13.
          toneFreq *= pow(1.5f, deltaf);
          if(toneFreq > 2400f) toneFreq = 2400f;
          tone.setAmp(0.5f-(0.25f*(toneStep/100f)));
          tone.setFreq(toneFreq + 3*(toneStep-50) + (toneFreq%10 - toneStep));
        }
      } else if (toneMode.equals("die")) {
        // The death tone holds amplitude 0.5 and drops 4 Hz per tick unit until it passes below
        // 400 Hz.
        tone.setAmp(0.5f);
        toneFreq -= 4f*deltaf;
        if(toneFreq < 400f) {
          toneMode = "off";
          tone.setAmp(0);
        } else {
          tone.setFreq(toneFreq);
        }
      }
      
      if (!paused) {
        timer += msSinceLastDraw; 
        
        // Ticks stop once the level is finished, freezing enemies. A 100 ms frame at speed 12 runs
        // 8 ticks and keeps 4 ms.
        if (!finished) while(timer >= speed) { 
          timer -= speed;
        
          // Every orange computes its target before any orange moves, so all of them decide from
          // the same positions.
          for (int i = 0; i < oranges.size(); i++)
            ((orangeBaddie) oranges.get(i)).preadvance(1);
          for (int i = 0; i < oranges.size(); i++)
            ((orangeBaddie) oranges.get(i)).advance(1, min(timer, speed));
          
          // Two oranges that share a cell on a step tick exchange their directions.
          for (int i1 = 0; i1 < oranges.size()-1; i1++)
            for (int i2 = i1+1; i2 < oranges.size(); i2++) {  
              orangeBaddie o1 = (orangeBaddie) oranges.get(i1), o2 = (orangeBaddie) oranges.get(i2);
              if (o1.mCount == 0 && o2.mCount == 0 && o1.locX == o2.locX && o1.locY == o2.locY) { int t = o1.mDirX; o1.mDirX = o2.mDirX; o2.mDirX = t; t = o1.mDirY; o1.mDirY = o2.mDirY; o2.mDirY = t; }
            }
            
          // clear resets each orange's moved flag and pending target before the next tick.
          for (int i = 0; i < oranges.size(); i++) ((tile) oranges.get(i)).clear();
        
          // Baddies move after the oranges and then have their moved flag cleared, so each
          // advances at most once per tick.
          for (int i = 0; i < baddies.size(); i++)
            ((tile) baddies.get(i)).advance(1);
            
          for (int i = 0; i < baddies.size(); i++)
            ((tile) baddies.get(i)).clear();
        }
      }
      
      if (capture) {
        this.c.dispose();
        this.c.endDraw();
        this.c = tmpG;
      }
    }

    /**
     * Draws into the given graphics in grid units, independent of the caller's transform. With
     * invisiWalls set it draws only the border ring, without grid or label.
     */
    public void drawWalls(PGraphics c, boolean invisiWalls) {
      c.pushMatrix(); c.resetMatrix();

      c.background(0);
      c.smooth();
      c.translate(xshift, yshift);
      c.scale(scaling);

      if (grid && !invisiWalls) {
        c.pushMatrix(); c.pushStyle();
        // Line width is 0.06 cell or 2.5 px, whichever is larger in cell units.
        c.strokeWeight(max(0.06f, 2.5f/scaling)); c.stroke(16);
        // Translations accumulate, so pass x draws the vertical line at column boundary x.
        for (int x = 1; x < bwidth; x++) { c.translate(1, 0); c.line(0, 0.5f, 0, bheight-1); }
        c.popMatrix(); c.pushMatrix();
        for (int y = 1; y < bheight; y++) { c.translate(0, 1); c.line(0.5f, 0, bwidth-1, 0); }
        c.popStyle(); c.popMatrix();
      }
      
      if (!invisiWalls) {
        for (int i = 0; i < bwidth; i++) {
          c.pushMatrix();
  
          // Walks down one column, then pops back to the column top and steps right.
          for (int j = 0; j < bheight; j++) { 
            if (walls[i][j] != null) walls[i][j].draw(c, 0);
    
            c.translate(0, 1);
          }
          
          c.popMatrix(); c.translate(1, 0);
        }
      } else {
        c.pushMatrix();
        // Top and bottom rows in one pass, then the left and right columns for the rows in
        // between, moving down one cell per row.
        for (int i = 0; i < bwidth; i++) {
          walls[i][0].draw(c, 0);
    
          c.pushMatrix(); c.translate(0, bheight-1); walls[i][bheight-1].draw(c, 0); c.popMatrix();
    
          c.translate(1, 0);
        }
    
        c.popMatrix();
        for (int j = 1; j < bheight-1; j++) {
          c.translate(0, 1);
          walls[0][j].draw(c, 0);
          
          c.pushMatrix(); c.translate(bwidth-1, 0); walls[bwidth-1][j].draw(c, 0); c.popMatrix();
        }
      }
      
      // The level label is drawn one character per cell in the top border row, centred; it is
      // skipped when longer than the grid is wide. "LEVEL 12" on a 22-wide grid fills cells 7 to
      // 14.
      String cur = levelText();
      if (cur.length() <= bwidth) {
        c.resetMatrix();
        // The matrix was reset without scaling, so the size here is in pixels: 85% of a cell.
        c.textSize(scaling*0.85f);
        c.textAlign(CENTER);
        c.noStroke(); c.fill(96);
        c.translate(xshift, yshift);
        int x = (bwidth-cur.length())/2;
        for(int j = 0; j < cur.length(); j++) {
          c.pushMatrix();
          c.translate(scaling*(x+0.5f), 0.80f*scaling);
          c.text(cur.charAt(j), 0, 0);
          c.popMatrix();
          x++;
        }
      }
      
      c.popMatrix();
    }
  
    public String levelText()  {
      // Shows the one-based level number.
      if (level >= 0) return "LEVEL " + (level+1);
      return ""; 
    }
    
    /**
     * Flips the shared grid flag and rebuilds only wallImage, restoring the canvas the same way
     * reset does.
     */
    public void toggleGrid() { grid = !grid; PImage tmpImage = c.get(0, 0, c.width, c.height); this.c.beginDraw(); c.background(0); drawWalls(c, false); wallImage = c.get(0, 0, c.width, c.height); c.background(0); c.image(tmpImage, 0, 0, c.width, c.height); this.c.endDraw(); }
    /**
     * P pauses into an overlay wrapping this board, and G toggles the grid without unpausing. Any
     * other key unpauses first, then may restart, skip with LCHS '+', pause on ESC, or move
     * players unless the level is finished.
     */
    public void keyPressed() { 
      if (keyCode == 'P') { paused = true; currentBoard = new pauseScreen(this); }
      else if (keyCode == 'G') { toggleGrid(); }
      else {
        paused = false;
        if (keyCode == 'R' || keyCode == HOME) reset();
        else if (LCHS && key == '+') { unlink(); advanceLevel(); }
        else if (key == ESC) { key = 0; paused = true; currentBoard = new pauseScreen(this); }
        else if (finished) { }
        else for(int i = 0; i < players.size(); i++) 
          if (!((player)players.get(i)).dead) {
            // Letter bindings match the upper-cased key, and arrow bindings match keyCode when key
            // is CODED. A player moves only if its pressed flag was 0, and keyReleased resets the
            // flag.
            if (Character.toUpperCase(key) == ((player)players.get(i)).keys[0][0]
              || (key == CODED && keyCode == ((player)players.get(i)).keys[0][0])) { if (((player)players.get(i)).keys[0][1] != 1) { ((player)players.get(i)).keys[0][1] = 1; ((player)players.get(i)).up(); } }
            else if (Character.toUpperCase(key) == ((player)players.get(i)).keys[1][0]
              || (key == CODED && keyCode == ((player)players.get(i)).keys[1][0])) { if (((player)players.get(i)).keys[1][1] != 1) { ((player)players.get(i)).keys[1][1] = 1; ((player)players.get(i)).down(); } }
            else if (Character.toUpperCase(key) == ((player)players.get(i)).keys[2][0]
              || (key == CODED && keyCode == ((player)players.get(i)).keys[2][0])) { if (((player)players.get(i)).keys[2][1] != 1) { ((player)players.get(i)).keys[2][1] = 1; ((player)players.get(i)).left(); } }
            else if (Character.toUpperCase(key) == ((player)players.get(i)).keys[3][0]
              || (key == CODED && keyCode == ((player)players.get(i)).keys[3][0])) { if (((player)players.get(i)).keys[3][1] != 1) { ((player)players.get(i)).keys[3][1] = 1; ((player)players.get(i)).right(); } }
          }
      }
    }
  
    /**
     * Clears the pressed flag of whichever binding matches, so the next press moves again.
     */
    public void keyReleased() { 
      for(int i = 0; i < players.size(); i++) 
        if (Character.toUpperCase(key) == ((player)players.get(i)).keys[0][0]
          || (key == CODED && keyCode == ((player)players.get(i)).keys[0][0])) ((player)players.get(i)).keys[0][1] = 0;
        else if (Character.toUpperCase(key) == ((player)players.get(i)).keys[1][0]
          || (key == CODED && keyCode == ((player)players.get(i)).keys[1][0])) ((player)players.get(i)).keys[1][1] = 0;
        else if (Character.toUpperCase(key) == ((player)players.get(i)).keys[2][0]
          || (key == CODED && keyCode == ((player)players.get(i)).keys[2][0])) ((player)players.get(i)).keys[2][1] = 0;
        else if (Character.toUpperCase(key) == ((player)players.get(i)).keys[3][0]
          || (key == CODED && keyCode == ((player)players.get(i)).keys[3][0])) ((player)players.get(i)).keys[3][1] = 0;
    }
  
    public void mouseMoved(){ }
    public void mouseClicked(){ }
    
    /**
     * Failure restarts the last password level and clearing loads the next one. Both are reached
     * only from draw after the 800 ms countdown.
     */
    public void failed() { unlink(); passLevel(); }
    public void cleared() { unlink(); advanceLevel(); }
    /**
     * Breaks the links between the board and its tiles and drops every collection, leaving the
     * board undrawable until reset. On the first call the fields are null and bwidth is 0, so
     * every step skips.
     */
    public void unlink() { 
      wallImage = null; 
      for (int i = 0; i < bwidth; i++) 
        for (int j = 0; j < bheight; j++) {
          if (tiles != null) tiles[i][j] = null;
          if (walls != null && walls[i][j] != null) { walls[i][j].locBoard = null; walls[i][j] = null; }
        }
      walls = null;
      tiles = null;

      if (greenBs != null) { for (int i = 0; i < greenBs.size(); i++) ((greenB) greenBs.get(i)).locBoard = null; greenBs.clear(); }
      greenBs = null;
      
      // Only the reference to the shared key array is dropped; the array itself stays in
      // playerKeys.
      if (players != null) { for (int i = 0; i < players.size(); i++) { ((player) players.get(i)).locBoard = null; ((player) players.get(i)).keys = null; } players.clear(); }
      players = null;
      
      // A hiding baddie's decoy B also points at this board, so it is detached too.
      if (baddies != null) { for (int i = 0; i < baddies.size(); i++) { if (baddies.get(i) instanceof bBopBaddie) { ((bBopBaddie) baddies.get(i)).hideB.locBoard = null; ((bBopBaddie) baddies.get(i)).hideB = null; } ((basicBaddie) baddies.get(i)).locBoard = null; } baddies.clear(); }
      baddies = null;
      
      if (oranges != null) { for (int i = 0; i < oranges.size(); i++) ((orangeBaddie) oranges.get(i)).locBoard = null;  oranges.clear(); } 
      oranges = null; 
      
      System.gc();
    }  
  }
  
  /**
   * Enemy that steps toward the nearest living player, or wanders by noise when none is alive. Red
   * or yellow by col, it moves once every sp+1 ticks.
   */
  class basicBaddie extends mover {
    int pcolor;
    int mSpeed;
    int mCount, xSeed, ySeed, dSeed;

    basicBaddie(board loc, int lx, int ly, boolean col, int sp) {
      locBoard = loc; locX = lx; locY = ly; 
      if (col) pcolor = color(255, 255, 0);
      else pcolor = color(255, 0, 0);
      mSpeed = sp+1;
      // A random start phase keeps baddies of equal speed from stepping in unison.
      mCount = floor(random(mSpeed));
      // Per-50 ms decay of the glide offset: sp 0 gives 0 (instant snap), sp 1 gives about 0.16,
      // and sp 10 gives about 0.398.
      slide = 0.4f*(1-pow(0.9f, sp*5));
      xSeed = floor(random(1000));
      ySeed = floor(random(1000));
      dSeed = floor(random(1000));
    }
   
    /**
     * A player may walk into this cell, which makes collide kill the player.
     */
    public boolean p_impassable() { return false; }
    /**
     * A player entering is killed, its cell is emptied, and it slides as a dead mover onto this
     * baddie's cell; this baddie stays where it is.
     */
    public boolean collide(tile a) { if(a instanceof player) { player b = (player) a; b.kill(); locBoard.tiles[b.locX][b.locY] = null; b.moveTo(this.locX, this.locY); return true; } else return false; }
    /**
     * Example: with mSpeed 3 and mCount 2, one more tick reaches 3, runs one step and leaves
     * mCount at 0.
     */
    public void advance(int amount) {
      if (moved)
        return;
      for (mCount+=amount; mCount>=mSpeed; mCount-=mSpeed)
        moveIt();
      moved = true;
    }
   
    public void moveIt() {
      int pos = -1;
      int posD = 1000;
      int dx = 500, dy = 500;
      
      // Ties in Manhattan distance go to the later player with probability 0.5.
      for(int i = 0; i < locBoard.players.size(); i++) {
       if (!((player)locBoard.players.get(i)).dead) {
         int posDI =  abs(((player)locBoard.players.get(i)).locX-locX) + abs(((player)locBoard.players.get(i)).locY-locY);
         if (posDI < posD || (posDI == posD && random(1.0f) < 0.5f )) { pos = i; posD = posDI; dx = ((player)locBoard.players.get(i)).locX - locX;  dy = ((player)locBoard.players.get(i)).locY - locY; }
       }
      }

      int dxS = (dx==0) ? 0 : (dx/abs(dx));
      int dyS = (dy==0) ? 0 : (dy/abs(dy));

      if (pos >= 0) {
        // When dx is 0 the horizontal check reads this baddie's own cell, which canInvade always
        // refuses, so a vertical step is preferred. Otherwise vertical is taken when random(posD)
        // ≥ |dx|: for dx=3, dy=1 that is 25% of the time.
        if (dyS!=0 && canInvade(locBoard.tiles[locX][locY+dyS]) && (!canInvade(locBoard.tiles[locX+dxS][locY]) || !(random(posD)<abs(dx)))) {
          if (dy > 0) down();
          else up();
        } else {
          // If dx is 0 and vertical is blocked, no step happens. A refused move also returns false
          // without any retry.
          if (dx > 0) right();
          else if (dx < 0) left();
        }
      } else randomMove();
    }
    
    public void randomMove() {
      // Axis and sign come from 3-D noise over the cell and time in seconds, each with this
      // baddie's own seed. Reseeding changes the shared noise state that every later noise call
      // reads.
      noiseSeed(dSeed);
      if (noise(0.5f*locX, 0.5f*locY, millis()/1000f) < 0.5f) {
        noiseSeed(xSeed);
        move((noise(0.25f*locX, 0.25f*locY, millis()/1000f) < 0.47f) ? -1 : 1, 0);
      }
      else {
        noiseSeed(ySeed);
        move(0, (noise(0.25f*locX, 0.25f*locY, millis()/1000f) < 0.47f) ? -1 : 1);
      }
    }
      
    public void draw(PGraphics c, int dTime) {
      c.pushStyle();
      c.pushMatrix();
      c.translate(0.5f, 0.5f);      
      
      // moveTo sets the offset to minus the step, and it decays by slide every 50 ms: with slide
      // 0.4, -1 becomes -0.16 after 100 ms.
      sLocX *= pow(slide, dTime/50.0f);
      sLocY *= pow(slide, dTime/50.0f);
      
      c.translate(sLocX, sLocY);

      c.noStroke();
      c.rectMode(CENTER);
      
      // Drawn as a coloured disc, a translucent dark inner disc, two eyes and a smile arc.
      c.fill(pcolor);   c.ellipse(0,0,1.03f,1.05f);
      c.fill(0,128); c.ellipse(0,0,0.83f,0.85f);
      c.fill(pcolor);   c.ellipse(0.15f,-0.12f,0.2f,0.2f); c.ellipse(-0.15f,-0.12f,0.2f,0.2f);
      c.arc(0,0.1f,0.5f,0.5f, 0, PI);
      
      c.popStyle();
      c.popMatrix();
    }
   
    /**
     * Baddies can enter empty cells and player cells, and nothing else.
     */
    public boolean canInvade(tile loc) {
      if (loc == null)  return true; 
      return !loc.e_impassable();
    }
  }
  
  /**
   * Enemy that acts only while a living player is within rDist cells (Manhattan); otherwise it is
   * drawn as a decoy B. The decoy is not in greenBs, so it never counts toward clearing.
   */
  class bBopBaddie extends basicBaddie {
    greenB hideB;
    int rDist;
    
    bBopBaddie(board loc, int ax, int ay, int sp, int rD) {
      super(loc, ax, ay, false, sp);
      pcolor = color(0, 255, 0);
      mCount = floor(random(mSpeed));
      hideB = new greenB(loc, 0, 0, true);
      rDist = rD;
    }
 
    /**
     * Ticks accumulate while hidden, but a step is taken only when a player is near.
     */
    public void advance(int amount) {
      if (moved)
        return;
      for (mCount+=amount; mCount>=mSpeed; mCount-=mSpeed) {
        if(inProximity() > 0) moveIt(); 
      }
      moved = true;
    }
   
    public void moveIt() {
      // The chance of a random step is 0.5 per nearby player, so with both players in range it
      // always wanders.
      if(random(1) < 0.5f*inProximity()) {
        randomMove(); return;
      }

      int pos = -1;
      int posD = 1000;
      int dx = 500, dy = 500;

      for(int i = 0; i < locBoard.players.size(); i++) {
       if (!((player)locBoard.players.get(i)).dead) {
         int posDI =  abs(((player)locBoard.players.get(i)).locX-locX) + abs(((player)locBoard.players.get(i)).locY-locY);
         // Strict comparison keeps the first player on ties.
         if (posDI < posD) { pos = i; posD = posDI; dx = ((player)locBoard.players.get(i)).locX - locX;  dy = ((player)locBoard.players.get(i)).locY - locY; }
       }
      }

      int dxS = (dx==0) ? 0 : (dx/abs(dx));
      int dyS = (dy==0) ? 0 : (dy/abs(dy));
      
      if (pos >= 0) {
        if (dyS!=0 && canInvade(locBoard.tiles[locX][locY+dyS]) && (!canInvade(locBoard.tiles[locX+dxS][locY]) || !(random(posD)<abs(dx)))) {
          if (dy > 0) down();
          else up();
        } else {
          if (dx > 0) right();
          else if (dx < 0) left();
        }
      }
    }

    /**
     * Chooses uniformly among the open orthogonal neighbours and stays put when there are none.
     */
    public void randomMove() {
      ArrayList openMoves = new ArrayList(4);
      if (canInvade(locBoard.tiles[locX][locY-1])) openMoves.add(dUp);
      if (canInvade(locBoard.tiles[locX][locY+1])) openMoves.add(dDown);
      if (canInvade(locBoard.tiles[locX-1][locY])) openMoves.add(dLeft);
      if (canInvade(locBoard.tiles[locX+1][locY])) openMoves.add(dRight);
      if (openMoves.size() == 0) return;
      
      int[] pick = (int[])openMoves.get(floor(random(openMoves.size())));
      move(pick[0], pick[1]);
    }
      
    /**
     * In range it draws as a baddie; out of range it applies the glide and draws the decoy in its
     * place. It also clears moved each frame.
     */
    public void draw(PGraphics c, int dTime) { 
      if (inProximity() > 0) super.draw(c, dTime);
      else {    
        sLocX *= pow(slide, dTime/50.0f);
        sLocY *= pow(slide, dTime/50.0f);
        c.translate(sLocX, sLocY);
      
        hideB.draw(c, dTime);   
      }
      
      moved = false;
    }  
    
    /**
     * Players exactly rDist away count: with rDist 3, a player 2 across and 1 down is in range.
     */
    public int inProximity() { int count = 0;
      for(int i = 0; i < locBoard.players.size(); i++)
        if (!((player)locBoard.players.get(i)).dead && (abs(((player)locBoard.players.get(i)).locX-locX) + abs(((player)locBoard.players.get(i)).locY-locY) <= rDist))
          count++;
      
      return count;
    }
  }
  
  /**
   * Enemy that keeps a fixed direction, possibly diagonal. It bounces off obstacles, trades
   * direction with other oranges in its path, and leaves a fading trail. Moves are planned in
   * preadvance and performed in advance.
   */
  class orangeBaddie extends basicBaddie {
    /**
     * mDir components are -1, 0 or 1. pLoc is the cell before the last step, and nLoc the target
     * planned for this tick.
     */
    int mDirX, mDirY, pLocX, pLocY, nLocX, nLocY;
    ArrayList trail;
    
    orangeBaddie(board loc, int lx, int ly, int sp, int dir) {
      super(loc, lx, ly, false, sp);
      pcolor = color(255, 136, 0);
      // All oranges start at phase 0, so oranges of equal speed step on the same ticks.
      mCount = 0;
      slide = 0.3f*(1-pow(0.9f, sp*5));
      // dir 1–9 maps to a 3x3 layout: dir 9 gives x=(8%3)-1=1 and y=-(8/3-1)=-1, up and right. dir
      // 5 is stationary, and 1–3 move down.
      mDirX = ((dir-1)%3)-1;
      mDirY = ((-1)*(((dir-1)/3)-1));
      pLocX = lx;
      pLocY = ly;
      nLocY = 0;
      nLocX = 0;
      
      trail = new ArrayList();
    }
   
    /**
     * Another orange may enter this cell; the two then share it, with the cell slot holding the
     * newcomer. Anything else is handled as for a basic baddie.
     */
    public boolean collide(tile other) { 
      if(other instanceof orangeBaddie) {
        orangeBaddie oB = (orangeBaddie) other;
        locBoard.tiles[locX][locY] = null; oB.moveTo(locX, locY);
        return true;
      }
      else return super.collide(other);
    }
    
    /**
     * mCount returns to 0 exactly on step ticks, which advance, moveIt and calcMovement all test.
     * At sp 8 that is every 9th tick, or 108 ms.
     */
    public void preadvance(int amount) {
      for (mCount+=amount; mCount>=mSpeed; mCount-=mSpeed)
        calcMovement();
    }
    
    /**
     * Per axis: look past the line of oranges ahead. If the cell beyond is open, swap directions
     * with the nearest orange in that line whose direction differs and that is alone in its cell.
     * If the cell beyond is blocked, reverse when the way back past the line is open. Then pick
     * the target cell.
     */
    public void calcMovement() {
      if(mDirX == 0  && mDirY == 0) { nLocX = locX; nLocY = locY; return; }
      
      boolean flipped = false;
      boolean moved = false;
      
      if (mDirX != 0) {
        int oLX = locX+mDirX;
        while (locBoard.tiles[oLX][locY] instanceof orangeBaddie) { oLX += mDirX; }
        if (canInvade(locBoard.tiles[oLX][locY])) {
          oLX -= mDirX;
          // Walks back from the far end toward this orange, stopping at the first orange not
          // already moving the same way.
          while (oLX != locX && getOrange(oLX, locY).mDirX == mDirX) { oLX -= mDirX; }
          
          orangeBaddie oB = getOrange(oLX, locY);
          // The partner's plan is redone when it also steps this tick.
          if (oB != this && orangeCount(oLX, locY) == 1)  { int t = mDirX; mDirX = oB.mDirX; oB.mDirX = t; moved = true; if (oB.mCount == 0) oB.calcMovement(); }
        } else {
          oLX = locX-mDirX;
          while (locBoard.tiles[oLX][locY] instanceof orangeBaddie) { oLX -= mDirX; }
          if (canInvade(locBoard.tiles[oLX][locY])) { mDirX *= -1; flipped = true; moved = true; }
        }
      }

      if(mDirY != 0) {
        int oLY = locY+mDirY;
        while (locBoard.tiles[locX][oLY] instanceof orangeBaddie) { oLY += mDirY; }
        if (canInvade(locBoard.tiles[locX][oLY])) {
          oLY -= mDirY;
          while (oLY != locY && getOrange(locX, oLY).mDirY == mDirY) { oLY -= mDirY; }
          
          orangeBaddie oB = getOrange(locX, oLY);
          if (oB != this && orangeCount(locX, oLY) == 1) { int t = mDirY; mDirY = oB.mDirY; oB.mDirY = t; moved = true; if (oB.mCount == 0) oB.calcMovement(); }
        } else {
          oLY = locY-mDirY;
          while (locBoard.tiles[locX][oLY] instanceof orangeBaddie) { oLY -= mDirY; }
          if (canInvade(locBoard.tiles[locX][oLY])) { mDirY *= -1; flipped = true; moved = true; }
        }
      }
      
      // A diagonal mover whose two side cells are both open checks along the diagonal itself. When
      // that is blocked it reverses both components only if the two cells tested beside the rear
      // of its chain are open.
      if (!flipped && mDirX != 0 && mDirY != 0 && canInvade(locBoard.tiles[locX+mDirX][locY]) && canInvade(locBoard.tiles[locX][locY+mDirY])) {
        int oLX = locX+mDirX, oLY = locY+mDirY;
        while (locBoard.tiles[oLX][oLY] instanceof orangeBaddie) { oLX += mDirX; oLY += mDirY; }
        if (canInvade(locBoard.tiles[oLX][oLY])) {
          oLX -= mDirX; oLY -= mDirY;
          while (oLY != locY && getOrange(oLX, oLY).mDirX == mDirX && getOrange(oLX, oLY).mDirY == mDirY) { oLX -= mDirX; oLY -= mDirY; }
          
          orangeBaddie oB = getOrange(oLX, oLY);
          if (oB != this && orangeCount(oLX, oLY) == 1)  { int t = mDirX; mDirX = oB.mDirX; oB.mDirX = t;  t = mDirY; mDirY = oB.mDirY; oB.mDirY = t; moved = true; if (oB.mCount == 0) oB.calcMovement(); }
        } else {
          oLX = locX-mDirX; oLY = locY-mDirY;
          while (locBoard.tiles[oLX][oLY] instanceof orangeBaddie) { oLX -= mDirX; oLY -= mDirY; }
          if (canInvade(locBoard.tiles[oLX+(2*mDirX)][oLY]) && canInvade(locBoard.tiles[oLX][oLY+(2*mDirY)])) { mDirX *= -1; mDirY *= -1; moved = true; }
        }
      }
 
      // Any change of direction drops the remaining glide, so the sprite snaps to its cell.
      if (moved) { sLocX = 0; sLocY = 0; }

      // If an orange earlier in the list shares this cell, has the same direction and steps now,
      // this one stays in place for the step.
      orangeBaddie oB = getOrange(locX, locY);
      if (oB != this && mDirX == oB.mDirX && mDirY == oB.mDirY && oB.mCount == 0)
      { nLocX = locX; nLocY = locY; return; }

      // A full diagonal needs the diagonal and both side cells open. Otherwise it slides along one
      // axis, where one of the cells behind on the other axis is blocked; the first option applies
      // only after a vertical step. Orthogonal movers simply target the next cell.
      if (mDirX != 0 && mDirY != 0)
        if (canInvade(locBoard.tiles[locX+mDirX][locY+mDirY]) && canInvade(locBoard.tiles[locX][locY+mDirY]) && canInvade(locBoard.tiles[locX+mDirX][locY])) { nLocX = locX+mDirX; nLocY = locY+mDirY; }
        else if (pLocY != locY && canInvade(locBoard.tiles[locX+mDirX][locY]) && (!canInvade(locBoard.tiles[locX][locY-mDirY]) || !canInvade(locBoard.tiles[locX+mDirX][locY-mDirY]))) { nLocX = locX+mDirX; nLocY = locY; }
        else if (canInvade(locBoard.tiles[locX][locY+mDirY]) && (!canInvade(locBoard.tiles[locX-mDirX][locY]) || !canInvade(locBoard.tiles[locX-mDirX][locY+mDirY]))) { nLocX = locX; nLocY = locY+mDirY; }
        else if (canInvade(locBoard.tiles[locX+mDirX][locY]) && (!canInvade(locBoard.tiles[locX][locY-mDirY]) || !canInvade(locBoard.tiles[locX+mDirX][locY-mDirY]))) { nLocX = locX+mDirX; nLocY = locY; }
        else ;
      else { nLocX = locX+mDirX; nLocY = locY+mDirY; }
    }
    
    /**
     * Linear scan of the orange list counting oranges on the cell.
     */
    public int orangeCount(int oLX, int oLY) {
      int total = 0;
      for(int i = 0; i < locBoard.oranges.size(); i++) {
        if (locBoard.oranges.get(i) instanceof orangeBaddie && ((orangeBaddie)locBoard.oranges.get(i)).locX == oLX && ((orangeBaddie)locBoard.oranges.get(i)).locY == oLY) total++;
      }
      
      return total;
    }
    
    /**
     * Returns the first orange in list order on the cell, or null.
     */
    public orangeBaddie getOrange(int oLX, int oLY) {
      for(int i = 0; i < locBoard.oranges.size(); i++) {
        if (locBoard.oranges.get(i) instanceof orangeBaddie && ((orangeBaddie)locBoard.oranges.get(i)).locX == oLX && ((orangeBaddie)locBoard.oranges.get(i)).locY == oLY) return (orangeBaddie)locBoard.oranges.get(i);
      }
      
      return null;
    }
    
    public void advance() { advance(0); }
    /**
     * Acts only on step ticks; amount is unused, and dTime becomes the trail dot's starting age.
     */
    public void advance(int amount, int dTime) {
      if (mCount==0) moveIt(dTime);
    }
    public void moveIt() { moveIt(0); }
    /**
     * Moves to the planned cell, which may fail or collide. A trail dot is recorded only if the
     * position actually changed.
     */
    public void moveIt(int dTime) {
      if(mCount != 0) return;
          
      moved = true;
      pLocX = locX; pLocY = locY;
      moveTo(nLocX, nLocY);
      nLocY = 0; nLocX = 0;
      
      if (pLocX != locX || pLocY != locY)
        trail.add(new int[] { pLocX, pLocY, dTime });
    }
      
    public void draw(PGraphics c, int dTime) {
      // The glide offset is limited to one cell per axis and then shrinks linearly, by one cell
      // per step period. At speed 12 and mSpeed 9, a 27 ms frame removes 0.25 cell.
      if(abs(sLocX)>1) sLocX /= abs(sLocX);
      if(abs(sLocY)>1) sLocY /= abs(sLocY);  
      
      float trailDiminish = dTime/((float)speed*mSpeed);
      
      if (abs(sLocX) > trailDiminish) sLocX = (sLocX/abs(sLocX))*(abs(sLocX)-trailDiminish);
      else sLocX = 0;
      if (abs(sLocY) > trailDiminish) sLocY = (sLocY/abs(sLocY))*(abs(sLocY)-trailDiminish);
      else  sLocY = 0;
               
      int tP = 0;
      while(tP < trail.size())
      {
        int[] t = (int[]) trail.get(tP);
        
        t[2] += dTime;
        // A dot fades over speed*25 ms (300 at speed 12) and is removed once it falls below 1%. It
        // is positioned relative to the current cell because the board translated there.
        float fade = 1-min(1.0f, ((float) t[2])/(speed*25));  
        
        if (fade < 0.01f) { trail.remove(tP); continue; }
        c.pushStyle();
        c.pushMatrix();
        c.translate(0.5f, 0.5f);
        c.translate(1.0f*(t[0]-locX), 1.0f*(t[1]-locY));
        c.rectMode(CENTER);
        
        c.fill(0, 0.0f);
        c.stroke(pcolor, ceil(64*fade));
        c.strokeWeight(1/5f);
        c.noStroke();
        c.fill(pcolor, ceil(128*fade));
        c.ellipse(0,0,0.33f+fade*0.6f,0.35f+fade*0.6f);
        
        c.popMatrix();
        c.popStyle();
        tP++;
      }
      
      // Passing 0 makes the inherited exponential slide a no-op (factor 1), so the linear decay
      // above is the only one applied.
      super.draw(c, 0);      
    }
    
    /**
     * super.moveTo empties the vacated cell, so any other orange still on it is put back into the
     * grid.
     */
    public boolean moveTo(int ax, int ay, boolean animate) {
      int ox = locX, oy = locY;
      boolean value = super.moveTo(ax, ay, animate);
      if (value)
        locBoard.tiles[ox][oy] = getOrange(ox, oy);
      return value;
    }
    
    /**
     * Resets the moved flag and the pending target between ticks.
     */
    public void clear() { super.clear(); nLocY = 0; nLocX = 0; }
    /**
     * Unlike basic baddies, oranges may also enter cells held by other oranges.
     */
    public boolean canInvade(tile loc) {
      if (loc == null) return true; 
      if(loc instanceof orangeBaddie) return true;
      return !loc.e_impassable(); 
    }
  }
  
  /**
   * Text entry of up to 15 upper-case letters, digits and spaces. ENTER toggles a mode or jumps to
   * a password level. Text sizes ease toward fitting the window each frame.
   */
  class passwordScreen implements dScreen {
    PGraphics c;
    String passwordString, prompt;
    String promptChar;
    float passwordSize, promptSize, maxPasswordSize, togglesSize;
    String togglesText;
    /**
     * The cursor flips visible or faded every flashCountReset ms.
     */
    int flashCount, flashCountReset;
    boolean showPromptChar;
    
    passwordScreen(PGraphics c, String password) {
      this.c = c;
      passwordString = password;
      prompt = "Password:";
      promptSize = 0;
      promptChar = "_";
      passwordSize = 1;
      maxPasswordSize = 0;
      togglesSize = 0;
      togglesText = "";
      flashCount = 0; flashCountReset = 500;
      showPromptChar = true;

      if (passwordString == null) passwordString = "";
      
      tone.setAmp(0);
    }
    
    /**
     * Sizes are set on the first frame from the canvas height: prompt = (height-64)/4, shrunk if
     * the prompt is wider than half the width, and the password is capped near 2.5 times that. At
     * height 960: 224 and 560.
     */
    public void draw(int dTime) {
      c.background(0);      
      c.textAlign(LEFT, TOP);

      if (promptSize == 0) { passwordSize = promptSize = (c.height-64)/4.0f;  c.textSize(promptSize); if(((c.width-32)/2.0f) < c.textWidth(prompt)) promptSize *= ((c.width-32)/2.0f)/c.textWidth(prompt); }
      if (maxPasswordSize == 0) maxPasswordSize = 2.5f*promptSize;

      // While any toggle is on, its label size moves part of the way toward the size that fits the
      // width each frame, covering about 90% of the gap per 500 ms. It changes only when the
      // mismatch exceeds a sixth of the cursor's width, and never exceeds a cap easing toward the
      // prompt size.
      if (invisiWall || rumbleB || LCHS) {
        if (togglesText.equals("")) togglesSize = promptSize;
        togglesText =   (LCHS ? "LCHS  " : "") + 
          (rumbleB ? "RUMBLE B  " : "") + 
          (invisiWall ? "INVISIWALL " : "");
          c.textSize(togglesSize);
          float textWidth = c.textWidth(togglesText), maxWidth = c.width - 32 - (c.textWidth(promptChar)/3), delta = textWidth-maxWidth;
          float maxToggles = togglesSize/((togglesSize-(togglesSize-promptSize)*pow(0.1f, dTime/500f))/promptSize);
            if (abs(delta) > c.textWidth(promptChar)/6) {
              togglesSize /= (textWidth-delta*pow(0.1f, dTime/500f))/maxWidth; if (togglesSize > maxToggles) togglesSize = maxToggles;
            }
      } else if (togglesSize < 0.02f) {
        togglesText = "";
        togglesSize = 0;
      } else if (togglesSize != 0) {
        togglesText = "";
        togglesSize *= pow(0.1f, dTime/500.0f);
      }

      // Vertically centres the prompt, password and toggle lines plus their 16 px gaps.
      float propY = (c.height-((32+promptSize+maxPasswordSize+togglesSize)))/2.0f;
      c.textSize(promptSize);

      c.fill(128); c.text(prompt, 16, propY);
      c.textSize(passwordSize);
      
      String str = passwordString;
      // The cursor counts toward the fitted width only while more characters can be typed.
      if (passwordString.length() < 15) str += promptChar;
      
      float textWidth = c.textWidth(str), maxWidth = c.width - 32 - (c.textWidth(promptChar)/3), delta = textWidth-maxWidth;
      // Same easing as the toggles, at 0.2 per 500 ms, capped toward maxPasswordSize.
      float maxPS = passwordSize/((passwordSize-(passwordSize-maxPasswordSize)*pow(0.2f, dTime/500f))/maxPasswordSize);
      if (abs(delta) > c.textWidth(promptChar)/6) {
        passwordSize /= (textWidth-delta*pow(0.2f, dTime/500f))/maxWidth; if (passwordSize > maxPS) passwordSize = maxPS;
      }
      
      c.textSize(passwordSize);      
      c.fill(255); c.text(passwordString, 16, propY+promptSize+16);
      
      flashCount += dTime;
      // The loop handles frames longer than one half-period. While hidden, the cursor fades from
      // 255 toward 127: at flashCount 250 it is 191.
      while (flashCount > flashCountReset) { flashCount -= flashCountReset; showPromptChar = !showPromptChar; }
      
      if (passwordString.length() < 15) {
        if (showPromptChar) c.fill(255);
        else c.fill(255-floor(128.0f*flashCount/flashCountReset));
      
        c.text(promptChar, 16+c.textWidth(passwordString), propY+promptSize+16);
      }
  
      c.fill(102, 0, 0);
      c.textSize(togglesSize);      
      if (togglesText.length() > 0 && togglesSize > 0) c.text(togglesText, 16, propY+promptSize+passwordSize+32);
    }
    
    public void unlink() { }

    /**
     * ESC first clears the text and, if already empty, goes back to the title. Unknown entries do
     * nothing and stay in the field.
     */
    public void keyPressed() {
      if (key == ESC) { 
        key = 0; 
        if (passwordString.length() > 0) passwordString = "";
        else { unlink(); currentBoard = new splash(g); return; } 
      }
      else if (passwordString.length() > 0 && (key == DELETE || key == BACKSPACE)) passwordString = passwordString.substring(0, passwordString.length()-1);
      else if (passwordString.length() < 15 && ((Character.toUpperCase(key) >= 'A' && Character.toUpperCase(key) <= 'Z') || (key >= '0' && key <= '9') || key == ' ')) passwordString += Character.toUpperCase(key); 
      else if (key == ENTER) {
        // Mode words are compared ignoring case, flip their toggle and clear the field without
        // starting a game.
        if (passwordString.equalsIgnoreCase("invisiwall")) { invisiWall = !invisiWall; passwordString = ""; return; }
        if (passwordString.equalsIgnoreCase("rumble b")) { rumbleB = !rumbleB; passwordString = ""; return; }
        if (passwordString.equalsIgnoreCase("LCHS")) { LCHS = !LCHS; passwordString = ""; return; }
        
        for (int i1 = 0; i1 <= 1; i1++)
          for (int i2 = 0; i2 <= 1; i2++)
            for (int i3 = 0; i3 < levelList.length/5; i3++) 
              if (passwordString.equalsIgnoreCase(passwords[i1][i2][i3])) {
                // The list the match came from sets both toggles. Entry 2 gives level 14, shown as
                // LEVEL 15, and the board starts without an intro page.
                invisiWall = i1==1;
                rumbleB = i2==1;
                lastPassword = passwordString;
                level = passLevel = 4 + 5*i3;
                bCount = new int[2]; dCount = new int[2]; currentBoard = new board(g, levelList[level]);
                return;
              }
      }
    }
    
    public void keyReleased() {  }
    public void mouseMoved(){ }
    public void mouseClicked(){ }
  }
  
  /**
   * Overlay drawn over a paused board: title text, current level and password, then a Resume,
   * Restart, Exit menu chosen by arrows, Enter or mouse.
   */
  class pauseScreen implements dScreen {
    float xshift, yshift;
    board menuBoard;
    PGraphics c;
    float[] menuDivisions;
    String[] menuOptions, menuActions;
    int menuSelect;
    PImage pauseImage;
    float pauseWidth, pauseHeight;
    float footHeight;
    
    /**
     * Pausing the wrapped board keeps its ticks stopped while it is still drawn underneath.
     */
    pauseScreen(board menuBoard) {
      this.c = menuBoard.c;
      reset();
      
      this.menuBoard = menuBoard;
      this.menuBoard.paused = true;
      
      menuDivisions = null;
      menuOptions = new String[] { "Resume Game", "Restart Level", "Exit to Menu" };
      menuActions = new String[] { "resume", "restart", "menu" };
      menuSelect = 0;
    }
    
    /**
     * Builds pauseImage once per overlay. Starting from the title width, it lays out the lines
     * and, while the block is taller than 3/7 of the canvas, shrinks the width in proportion and
     * lays out again.
     */
    public void reset() {
      tone.setAmp(0);
      if (pauseImage != null) return;
      
      // Starting the height at the canvas height guarantees at least one layout pass.
      pauseWidth = titleWidth;  pauseHeight = c.height; 

      PImage maskOut, tmp = c.get(); c.resetMatrix();
      float maxHeight = (3.0f*c.height/7.0f);

      while (pauseHeight > maxHeight) {
        pauseHeight = 16;

        c.background(0);
        c.background(0, 0);
        c.noStroke();
        
        c.textAlign(CENTER, TOP);
        
        c.fill(127); pauseHeight += drawTextLine("THE GAME IS", pauseWidth, c.width/2.0f, pauseHeight); 
        c.fill(255); pauseHeight += drawTextLine("PAUSED", pauseWidth, c.width/2.0f, pauseHeight); 
        pauseHeight += 16;
        c.fill(191); pauseHeight += drawTextLine("YOU ARE ON LEVEL " + (level+1), pauseWidth, c.width/2.0f, pauseHeight);  
        if (lastPassword != "") { 
          c.fill(127); pauseHeight += drawTextLine("AND THE CURRENT PASSWORD IS", pauseWidth, c.width/2.0f, pauseHeight); 
          c.fill(191); pauseHeight += drawTextLine(lastPassword, pauseWidth, c.width/2.0f, pauseHeight);
        }
        
        if(pauseHeight > maxHeight) pauseWidth *= maxHeight/pauseHeight;
      }
      
      // The grey text becomes the alpha of an all-white image, and the saved canvas is then drawn
      // back.
      maskOut = c.get();
      c.background(255);
      pauseImage = c.get(); pauseImage.mask(maskOut);
      
      c.resetMatrix();
      c.image(tmp, 0, 0);
    }
    
    /**
     * Fits text to width: starting at 2w/len, it rescales four times by target over measured
     * width, draws at the caller's alignment, and returns the line advance 0.77*size + width/64.
     * For width 600, "PAUSED" starts at 200.
     */
    public float drawTextLine(String text, float width, float x, float y) {   
      float size = width*2.0f/text.length();
      for (int i  = 0; i < 4; i++) { c.textSize(size); size *= width/c.textWidth(text); }
      c.textSize(size); c.text(text, x, y); 
      return size*0.77f + width/64.0f;
    }

    /**
     * Draws the board, darkens a column behind the text with two translucent bands, then overlays
     * the text image and menu.
     */
    public void draw(int dTime) {
      menuBoard.draw(dTime);
      
      c.resetMatrix();
      c.rectMode(CENTER);
      c.fill(0, 92f); c.rect(c.width/2, c.height/2, pauseWidth+48, c.height);
      c.fill(0, 92f); c.rect(c.width/2, c.height/2, pauseWidth+32, c.height);
      
      c.image(pauseImage, 0, 0, c.width, c.height);
      
      float currentHeight = pauseHeight + pauseWidth/12.0f, menuWidth = 2*pauseWidth/3.0f, menuGap = pauseWidth/48.0f;
      c.textAlign(CENTER, TOP);
      
      Boolean newCalc = false;
      // Item boundaries are recorded on the first draw, while every item is dimmed, and mouseMoved
      // uses them for hover.
      if (menuDivisions == null) { newCalc = true; menuDivisions = new float[menuOptions.length+1]; }
      
      for (int i = 0; i < menuOptions.length; i++) {
        if (newCalc) menuDivisions[i] = currentHeight - menuGap/2.0f;
        if (!newCalc && menuSelect == i) c.fill(255);
        else c.fill(255, 127f);
        currentHeight += drawTextLine(menuOptions[i], menuWidth, c.width/2.0f, currentHeight) + menuGap;
      }
      
      if (newCalc) menuDivisions[menuDivisions.length-1] = currentHeight - menuGap/2.0f;
    }
   
    /**
     * P is ignored so it cannot stack a second pause, and G regrids the board beneath. UP from no
     * selection (-1) jumps to the last item, and ESC is swallowed.
     */
    public void keyPressed() { 
      if (keyCode == 'P') { }
      else if (keyCode == 'G') { menuBoard.toggleGrid(); }
      else {
        if (keyCode == UP && menuSelect > 0) menuSelect--;
        else if (keyCode == UP && menuSelect == -1) menuSelect = menuOptions.length-1;
        else if (keyCode == DOWN && menuSelect < menuOptions.length-1) menuSelect++;
        
        if (keyCode == ' ' || keyCode == ENTER || keyCode == RETURN) mouseClicked();
        else if (key == ESC) key = 0;
      }
    }
   
    public void keyReleased() { }
   
    /**
     * Only mouseY matters: the item whose band contains it is selected, and outside every band the
     * selection becomes -1 with an arrow cursor.
     */
    public void mouseMoved() { if (menuDivisions == null) return; Boolean moveCursor = false; for (int i = 0; i+1 < menuDivisions.length; i++) if (menuDivisions != null && mouseY >= menuDivisions[i] && mouseY < menuDivisions[i+1]) {  moveCursor = true; menuSelect = i; } if (!moveCursor) { cursor(ARROW); menuSelect = -1; } else cursor(HAND); }
    public void mouseClicked() {
      if (menuSelect < 0) return;
      String action = menuActions[menuSelect];
      // Resume returns to the board, which stays paused until a key other than P or G. Restart
      // resets it, which also pauses it.
      if (action == "resume") { currentBoard = menuBoard; unlink(); }
      else if (action == "restart") { currentBoard = menuBoard; menuBoard.reset(); unlink(); }
      else if (action == "menu") { unlink(); currentBoard = new splash(g); }
    }
    
    /**
     * The board is released only when it is neither paused nor a demo, so resume and restart keep
     * it alive.
     */
    public void unlink() { if (menuBoard != null && !menuBoard.paused && !menuBoard.displayLevel) menuBoard.unlink(); menuBoard = null; pauseImage = null; c = null; }
  }
  
  /**
   * Title menu drawn over a self-playing random board.
   */
  class splash implements dScreen {
    float xshift, yshift;
    board menuBoard;
    PGraphics c;
    float[] menuDivisions;
    String[] menuOptions, menuActions;
    int menuSelect;
    
    splash(PGraphics c){
      this.c = c;
      reset();
      
      randomDisplayLevel();
      
      menuDivisions = null;
      if(allowQuit) {
        menuOptions = new String[] { "New Game", "Enter Password", "View Credits", "Quit" };
        menuActions = new String[] { "new", "password", "credits", "quit" };
      } else {
        menuOptions = new String[] { "New Game", "Enter Password", "View Credits" };
        menuActions = new String[] { "new", "password", "credits" };
      }
      menuSelect = 0;
    }
    
    /**
     * Uses an existing board as the backdrop and pauses it unless it is a demo board.
     */
    splash(board menuBoard) {
      this.c = menuBoard.c;
      reset();
      
      this.menuBoard = menuBoard;
      this.menuBoard.paused = !this.menuBoard.displayLevel;
      
      menuDivisions = null;
      if(allowQuit) {
        menuOptions = new String[] { "New Game", "Enter Password", "View Credits", "Quit" };
        menuActions = new String[] { "new", "password", "credits", "quit" };
      } else {
        menuOptions = new String[] { "New Game", "Enter Password", "View Credits" };
        menuActions = new String[] { "new", "password", "credits" };
      }
      menuSelect = 0;
    }
    
    /**
     * Replaces the backdrop with a new random demo board, releasing the old one first.
     */
    public void randomDisplayLevel() { if (menuBoard != null) { menuBoard.unlink(); menuBoard = null; } menuBoard = new randBoard(c); }
    /**
     * Same layout-and-mask method as the pause overlay, at most 2/5 of the canvas tall. The result
     * is cached in splashImage, so this runs once per sketch run.
     */
    public void reset() {
      tone.setAmp(0);
      
      if (splashImage != null) return;
      
      // The title starts at the canvas width minus 32 px; the pause overlay also starts from this
      // width.
      titleWidth = c.width - 32;  titleHeight = c.height; 

      PImage maskOut, tmp = c.get(); c.resetMatrix();
      float maxHeight = (2.0f*c.height/5.0f);

      while (titleHeight > maxHeight) {
        titleHeight = 16;

        c.background(0);
        c.background(0, 0);
        c.noStroke();
        
        c.textAlign(CENTER, TOP);
        
        c.fill(255); titleHeight += drawTextLine("BOB", titleWidth, c.width/2.0f, titleHeight); 
        c.fill(191); titleHeight += drawTextLine("AND THAT OTHER GUY", titleWidth, c.width/2.0f, titleHeight);  
        c.fill(127); titleHeight += drawTextLine("AND THE SEARCH FOR THE GREEN B's", titleWidth, c.width/2.0f, titleHeight); 
        
        if(titleHeight > maxHeight) titleWidth *= maxHeight/titleHeight;
      }
      
      maskOut = c.get();
      c.background(255);
      splashImage = c.get(); splashImage.mask(maskOut);
      
      c.resetMatrix();
      c.image(tmp, 0, 0);
    }
    
    public float drawTextLine(String text, float width, float x, float y) {   
      float size = width*2.0f/text.length();
      for (int i  = 0; i < 4; i++) { c.textSize(size); size *= width/c.textWidth(text); }
      c.textSize(size); c.text(text, x, y); 
      return size*0.77f + width/64.0f;
    }

    /**
     * Same layering as the pause overlay: backdrop, dark bands, title image, menu.
     */
    public void draw(int dTime) {
      menuBoard.draw(dTime);
       
      c.resetMatrix();
      c.rectMode(CENTER);
      c.fill(0, 92f); c.rect(c.width/2, c.height/2, titleWidth+48, c.height);
      c.fill(0, 92f); c.rect(c.width/2, c.height/2, titleWidth+32, c.height);
      c.image(splashImage, 0, 0, c.width, c.height);
      
      float currentHeight = titleHeight + titleWidth/12.0f, menuWidth = 2*titleWidth/3.0f, menuGap = titleWidth/48.0f;
      c.textAlign(CENTER, TOP);
      
      Boolean newCalc = false;
      if (menuDivisions == null) { newCalc = true; menuDivisions = new float[menuOptions.length+1]; }
      
      for (int i = 0; i < menuOptions.length; i++) {
        if (newCalc) menuDivisions[i] = currentHeight - menuGap/2.0f;
        if (!newCalc && menuSelect == i) c.fill(255);
        else c.fill(255, 127f);
        currentHeight += drawTextLine(menuOptions[i], menuWidth, c.width/2.0f, currentHeight) + menuGap;
      }
      
      if (newCalc) menuDivisions[menuDivisions.length-1] = currentHeight - menuGap/2.0f;
    }
   
    /**
     * R or HOME regenerates the backdrop. ESC is swallowed only when quitting is disabled;
     * otherwise it reaches Processing, which closes the sketch.
     */
    public void keyPressed() { 
      if (keyCode == 'P') { }
      else if (keyCode == 'G') { menuBoard.toggleGrid(); }
      else if (keyCode == 'R' || keyCode == HOME) { if (menuBoard instanceof randBoard) menuBoard.reset(); else randomDisplayLevel(); }
      else {
        if (keyCode == UP && menuSelect > 0) menuSelect--;
        else if (keyCode == UP && menuSelect == -1) menuSelect = menuOptions.length-1;
        else if (keyCode == DOWN && menuSelect < menuOptions.length-1) menuSelect++;
        
        if (keyCode == ' ' || keyCode == ENTER || keyCode == RETURN) mouseClicked();
        else if (!allowQuit && key == ESC) key = 0;
      }
    }
   
    public void keyReleased() { }
   
    public void mouseMoved() { if (menuDivisions == null) return; Boolean moveCursor = false; for (int i = 0; i+1 < menuDivisions.length; i++) if (menuDivisions != null && mouseY >= menuDivisions[i] && mouseY < menuDivisions[i+1]) {  moveCursor = true; menuSelect = i; } if (!moveCursor) { cursor(ARROW); menuSelect = -1; } else cursor(HAND); }
    /**
     * Runs the selected action. Each path restores the arrow cursor and usually releases this menu
     * before switching screens.
     */
    public void mouseClicked() {
      if (menuSelect < 0) return;
      String action = menuActions[menuSelect];
      if (action == "new") { 
        cursor(ARROW);
        
        // Over a paused real board, New Game returns to that board instead of starting over.
        if(menuBoard.paused) { 
          // The board is kept in a local because unlink nulls the field; since it is paused,
          // unlink leaves it intact.
          board menuBoard = this.menuBoard; currentBoard = menuBoard; unlink(); menuBoard.paused = true; 
        } else { 
          unlink(); level = 0; passLevel = level; lastPassword = "";
          // The first board is built now, behind the instructions page, and is shown when that
          // page is dismissed.
          bCount = new int[2]; dCount = new int[2]; currentBoard = new textBoard(g, "INSTRUCT.TXT", new board(g, levelList[level]), true); 
        } 
      }
      else if (action == "instruct") { cursor(ARROW); unlink(); currentBoard = new textBoard(g, "INSTRUCT.TXT"); }
      else if (action == "password") { cursor(ARROW); unlink(); currentBoard = new passwordScreen(g, lastPassword); }
      else if (action == "credits") { cursor(ARROW); unlink(); currentBoard = new textBoard(g, "CREDITS.TXT"); }
      else if (action == "quit") {
        if(allowQuit) exit();
        else {
          cursor(ARROW);
          // When quitting isn't allowed, a message page is shown that returns to this same menu.
          currentBoard = new textBoard(g, "**Quit?\n---\nOops, you can't quit when you're in a web browser. Try closing the window or tab...", this);
        }
      } 
    }
    
    /**
     * The backdrop is released only when not paused.
     */
    public void unlink() { if(menuBoard != null && !menuBoard.paused) menuBoard.unlink(); menuBoard = null; c = null; }
  }
  
  /**
   * Paged text screen read from a file or a literal string. Lines of "===" end a page, "---" draws
   * a rule, each leading '*' enlarges a line, and "&name;" embeds a tile icon. The page shrinks
   * its text until it fits.
   */
  class textBoard implements dScreen {
    PGraphics c;
    String[] fileLines;
    int pageLine, nextPageLine, textSize;
    ArrayList pageTiles, pageTileSizes;
    Boolean singlePage;
    dScreen rScreen;
    
    textBoard(PGraphics c, String filename) { this.c = c; fileLines = loadStrings(filename); nextPageLine = 0; pageLine = 0; textSize = 0; singlePage = false; tone.setAmp(0); rScreen = null; }
    /**
     * Skips numPages pages by counting "===" lines and shows only the page after the last one
     * found; with numPages 2 it starts after the second separator.
     */
    textBoard(PGraphics c, String filename, int numPages) { this.c = c; fileLines = loadStrings(filename); nextPageLine = 0; pageLine = 0; int pN = 0; while(pN < numPages && nextPageLine < fileLines.length) { if(fileLines[nextPageLine].startsWith("===")) { pageLine = nextPageLine+1; pN++; } nextPageLine++; } nextPageLine = pageLine; textSize = 0; singlePage = true; tone.setAmp(0); rScreen = null; }
    textBoard(PGraphics c, String lines, dScreen rScreen) { this.c = c; fileLines = lines.split("\\r?\\n"); nextPageLine = 0; pageLine = 0; textSize = 0; singlePage = false; tone.setAmp(0); this.rScreen = rScreen; }
    textBoard(PGraphics c, String lines, dScreen rScreen, boolean isFile) { this.c = c; if (isFile) fileLines = loadStrings(lines); else fileLines = lines.split("\\r?\\n"); nextPageLine = 0; pageLine = 0; textSize = 0; singlePage = false; tone.setAmp(0); this.rScreen = rScreen; }
    
    /**
     * Lays out the whole page every frame. On the first frame after a page change, it starts at
     * width/30 and redoes the layout with the size one smaller until the text fits, recording the
     * tiles during that run.
     */
    public void draw(int dTime) {
      Boolean rerun = true, initialRun = (textSize == 0);
      float maxTextWidth = 0, lineGap = 1.1f;
      String spaces = "";

      if (initialRun) textSize = floor(c.width/30.0f);

      while (rerun) {
        if (initialRun) { 
          pageTiles = new ArrayList(); pageTileSizes = new ArrayList();
        }

        c.resetMatrix();
        c.background(0);
        c.fill(255);       
        c.colorMode(RGB, 255); 
        c.textSize(textSize); c.textAlign(LEFT, TOP);
        int nextY = 20; maxTextWidth = 0;
        int maxWidth = c.width - 40;
        spaces = "";
        // pad with spaces until the gap is about one line high, leaving room for inline tiles
        for (float oldWidth = c.textWidth(spaces), newWidth = c.textWidth(spaces+" "); abs(textSize*lineGap-oldWidth) >= abs(textSize*lineGap-newWidth); oldWidth = newWidth, newWidth = c.textWidth(spaces+" ")) spaces += " ";
        for (int i = pageLine; i < fileLines.length; i++) {
          String current = fileLines[i];
          int prevTextSize = textSize;
          // Records where the next page starts.
          if(current.startsWith("===")) { nextPageLine = i+1; break; }
          if(!current.startsWith("---")) {
            // Each '*' multiplies this line's size by 4/3, rounded up: 30, then 40, then 54.
            while(current.startsWith("*")) {
              current = current.substring(1);
              c.textSize(prevTextSize = ceil(prevTextSize*4.0f/3.0f));
            }
            // Tabs are widened for measurement, so a tab character can mark where a tile goes.
            String currentForWidth = current.replace("\t", "    "); 
            ArrayList tilePos = new ArrayList();
            
            int cGet = currentForWidth.indexOf('&');            
            while (cGet >= 0) {
              // An '&' with no later ';' is left as plain text.
              int cEnd = currentForWidth.indexOf(';', cGet+1);
              if (cEnd > 0) {
                if(initialRun) {
                  tilePos.add(currentForWidth.substring(cGet+1, cEnd));
                  pageTileSizes.add(prevTextSize);
                }
                // The tile name is replaced by a tab marker plus padding about one line wide,
                // which reserves room for the icon.
                currentForWidth = currentForWidth.substring(0, cGet)+"\t"+spaces+currentForWidth.substring(cEnd+1);
              }
              
              cGet = currentForWidth.indexOf('&', cGet+1);
            }
            
            if(c.textWidth(currentForWidth) < maxWidth) {
              c.text(currentForWidth.replace("\t", ""), 20, nextY);
              
              // The tile's x is the pixel width of the text before its marker, with markers
              // removed.
              int tPos = currentForWidth.indexOf("\t"), tCount = 0;
              if (initialRun) {
                while(tPos >= 0 && tCount < tilePos.size()) {
                  pageTiles.add(createTile((String)tilePos.get(tCount), floor(c.textWidth(currentForWidth.substring(0, tPos).replace("\t", ""))), nextY, prevTextSize));
                  
                  tPos = currentForWidth.indexOf("\t", tPos+1);
                  tCount++;
                }
              }
              
              nextY += (int) (prevTextSize*lineGap);
            } else {
              // Word wrap: the line grows to the next space while it stays under maxWidth. Spaces
              // that belong to a tile's padding are skipped so an icon is never split from its
              // space. A single overlong word is drawn whole.
              int oldStart = 0, lineStart = 0, lineEnd = 0;
              
              int tPos = currentForWidth.indexOf("\t"), tCount = 0;
              
              while(oldStart < currentForWidth.length()) {
                lineStart = oldStart;
                
                while (c.textWidth(currentForWidth.substring(oldStart, lineStart)) < maxWidth) {
                   lineEnd = lineStart;
                   lineStart = currentForWidth.indexOf(' ', lineEnd+1);                   
                   while(lineStart > 0 && currentForWidth.charAt(lineStart-1) == '\t' && spaces.length() > 0)
                     lineStart = currentForWidth.indexOf(' ', lineStart+spaces.length());                
                   if(lineStart >= 0) continue;
                   if(lineEnd == oldStart || lineEnd == currentForWidth.length()) { lineStart = lineEnd = currentForWidth.length(); break; }
                   lineStart = currentForWidth.length();
                }
                if(lineEnd == oldStart) lineEnd = lineStart = currentForWidth.length(); 
                
                // The widest wrapped line feeds the refit check below.
                float lineWidth = c.textWidth(currentForWidth.substring(oldStart, lineEnd).replace("\t", ""));
                if (lineWidth > maxTextWidth)
                  maxTextWidth = lineWidth;
                
                c.text(currentForWidth.substring(oldStart, lineEnd).replace("\t", ""), 20, nextY);
                
                if (initialRun) {
                  while(tPos >= 0 && tPos < lineEnd && tCount < tilePos.size()) {
                    pageTiles.add(createTile((String)tilePos.get(tCount), floor(c.textWidth(currentForWidth.substring(oldStart, tPos).replace("\t", ""))), nextY, prevTextSize));
                    
                    tPos = currentForWidth.indexOf("\t", tPos+1);
                    tCount++;
                  }
                }
                
                oldStart = lineEnd+1;
                nextY += (int) (prevTextSize*lineGap);

              }
            }
            c.textSize(textSize);
          } else {
            // The rule is drawn through the sketch's own stroke and line calls, 0.15 line thick,
            // and advances 0.6 line.
            stroke(64);
            strokeWeight(textSize*0.15f);
            line(20, nextY+textSize*0.1f, 20+maxWidth, nextY+textSize*0.1f);
            noStroke();
            nextY = (int) (nextY + textSize*0.6f);
          }
        }
        
        // Refitting happens only during the first layout of a page.
        rerun = initialRun && (nextY > c.height-20 || maxTextWidth > maxWidth);
        if(rerun) textSize--;
      }
      
      for (int t = 0; t < pageTiles.size(); t++) {
        tile eTile = (tile) pageTiles.get(t);
        if (eTile != null) {
          int tileSize = ((Number) pageTileSizes.get(t)).intValue();
          c.resetMatrix();
          c.translate(20, 0);
          c.textSize(tileSize);
          // Each icon is scaled so one cell equals its line's text size, centred in the padding,
          // and raised 10%. Null entries from unknown names are skipped.
          c.translate((c.textWidth(spaces)-tileSize)/2.0f, -1.0f*tileSize*0.1f);
          c.translate(eTile.getX(), eTile.getY());
          c.scale(tileSize);
          eTile.draw(c, 0); 
          
        }
      }
    }
    
    public void unlink() { fileLines = null; }
    
    /**
     * ENTER, space or right arrow moves to the next page, or leaves when there is none or only one
     * page was asked for. Leaving goes to rScreen, or to a new title menu.
     */
    public void keyPressed() { if (key == ENTER || key == ' ' || (key == CODED && keyCode == RIGHT)) { if (singlePage || pageLine == nextPageLine) key = ESC; else { pageLine = nextPageLine; textSize = 0; } } if (key == ESC) { key = 0; unlink(); if (rScreen != null) currentBoard = rScreen; else currentBoard = new splash(c); return; } }
    public void keyReleased() { }
    public void mouseMoved(){ }
    /**
     * A click acts like ENTER.
     */
    public void mouseClicked(){ key = ENTER; keyPressed(); }
    
    /**
     * Tile specs: "baddie(#RRGGBB)" and "player(#RRGGBB)" give coloured faces, "letter(c)" gives a
     * glyph at the line's size, and "b" gives a green B. None is attached to a board. Unknown
     * names are printed and yield null.
     */
    public tile createTile(String info, int xCoord, int yCoord, float pTS) {
      String tClass, tInfo;
      
      int openPar = info.indexOf("(");
      if (openPar >= 0) {
        tClass = info.substring(0, openPar);
        tInfo = info.substring(openPar+1);
        if (tInfo.endsWith(")")) tInfo = tInfo.substring(0, tInfo.length()-1);
  
        tClass = tClass.trim().toLowerCase();
  
        if(tClass.equalsIgnoreCase("baddie")) 
          { basicBaddie bB = new basicBaddie(null, xCoord, yCoord, false, 0); bB.pcolor = color(Integer.parseInt(tInfo.substring(1, 3), 16), Integer.parseInt(tInfo.substring(3, 5), 16), Integer.parseInt(tInfo.substring(5, 7), 16)); return bB; }
        if(tClass.equalsIgnoreCase("player")) 
          return new player(null, xCoord, yCoord, color(Integer.parseInt(tInfo.substring(1, 3), 16), Integer.parseInt(tInfo.substring(3, 5), 16), Integer.parseInt(tInfo.substring(5, 7), 16)), new int[][] {});
        if(tClass.equalsIgnoreCase("letter"))
          return new letter(null, xCoord, yCoord, tInfo.charAt(0), pTS);
      } else {
        tClass = info;
        
        if(tClass.equalsIgnoreCase("b")) return new greenB(null, xCoord, yCoord);
      }
      
      println(info);
      return null; 
    }
  }
  
  /**
   * Self-playing demo board with no players, random contents and no ending. Its baddies wander by
   * noise.
   */
  class randBoard extends board {
    /**
     * super runs this class's reset before displayLevel is set; the empty file name is never
     * loaded.
     */
    randBoard(PGraphics c) { super(c, ""); displayLevel = true; }
    
    public void reset() {
      tone.setAmp(0);
      
      unlink();
      // Height is 12–25 rows and width follows the window's aspect: 18 rows at 1600x960 give
      // floor(18/960*1600) = 30 columns.
      bheight = ceil(random(12, 25));
      bwidth = floor((bheight/(float) height)*width);
      tiles = new tile[bwidth][bheight];
      walls = new wall[bwidth][bheight];
      for (int i = 0; i < bwidth; i++) {
        walls[i][0] = new wall(this, i, 0);
        tiles[i][0] = walls[i][0];
        
        walls[i][bheight-1] = new wall(this, i, bheight-1);
        tiles[i][bheight-1] = walls[i][bheight-1];
      }
      for (int j = 1; j < bheight-1; j++) {
        walls[0][j] = new wall(this, 0, j);
        tiles[0][j] = walls[0][j];
        
        walls[bwidth-1][j] = new wall(this, bwidth-1, j);
        tiles[bwidth-1][j] = walls[bwidth-1][j];
      }
      
      players = new ArrayList(4);
      greenBs = new ArrayList();
      baddies = new ArrayList();
      oranges = new ArrayList();
      
      // Interior walls number 5 + ceil(area/120) + up to area/60; for 30x18 (540 cells) that is 10
      // to 18.
      for (int nCount = 0, nMax = 5+ceil(bwidth*bheight/120.0f)+floor(random(bwidth*bheight/60.0f)); nCount < nMax; ) {
        int i = ceil(random(bwidth-1));
        int j = ceil(random(bheight-1));
  
        if (tiles[i][j] == null) {
          tiles[i][j] = walls[i][j] = new wall(this, i, j);
          nCount++;
        }
      }
      for (int nCount = 0, nMax = ceil(bwidth*bheight/120.0f)+floor(random(bwidth*bheight/60.0f)); nCount < nMax; ) {
        int i = ceil(random(bwidth-1));
        int j = ceil(random(bheight-1));
  
        if (tiles[i][j] == null) {
          // Red baddies use speed byte 55, one step per 56 ticks (672 ms at speed 12).
          baddies.add(tiles[i][j] = new basicBaddie(this, i, j, false, 55));
          nCount++;
        }
      }
      for (int nCount = 0, nMax = 1+floor(random(2))+floor(random(bwidth*bheight/180.0f)); nCount < nMax; ) {
        int i = ceil(random(bwidth-1));
        int j = ceil(random(bheight-1));
  
        if (tiles[i][j] == null) {
          // Yellow baddies use speed byte 15, one step per 16 ticks (192 ms).
          baddies.add(tiles[i][j] = new basicBaddie(this, i, j, true, 15));
          nCount++;
        }
      }
      for (int nCount = 0, nMax = 0; nCount < nMax; ) {
        int i = ceil(random(bwidth-1));
        int j = ceil(random(bheight-1));
  
        if (tiles[i][j] == null) {
          oranges.add(tiles[i][j] = new orangeBaddie(this, i, j, 8+4*floor(random(3)), 1+floor(random(9))));
          nCount++;
        }
      }
      for (int nCount = 0, nMax = ceil(bwidth*bheight/200.0f)+floor(random(bwidth*bheight/100.0f)); nCount < nMax; ) {
        int i = ceil(random(bwidth-1));
        int j = ceil(random(bheight-1));
  
        if (tiles[i][j] == null) {
          greenBs.add(tiles[i][j] = new greenB(this, i, j));
          nCount++;
        }
      }
      
      finished = false;
      // Unlike a level board, the demo starts unpaused.
      paused = false;
      timer = 0;

      float sx = (width - 32.0f)/bwidth;
      // No extra rows are reserved, since the label is empty.
      float sy = (height - 32.0f)/bheight;
      scaling = (sy < sx) ? sy : sx;
      xshift = (width - scaling*bwidth)/2.0f;
      yshift = (height - scaling*bheight)/2.0f;
      
      PImage tmpImage = c.get(0, 0, c.width, c.height);
      
      this.c.beginDraw();
      c.background(0);
      drawWalls(c, false);
      wallImage = c.get(0, 0, c.width, c.height);
      c.background(0);
      drawWalls(c, true);
      invisiWallImage = c.get(0, 0, c.width, c.height);
      c.background(0);
  
      c.image(tmpImage, 0, 0, c.width, c.height);
      this.c.endDraw();
    }
    
    public void draw(int dTime) {
      super.draw(dTime); 
    }
    
    public String levelText() { return ""; }
    /**
     * Both are no-ops, so the demo never ends.
     */
    public void failed() { }
    public void cleared() { }
    
    /**
     * P toggles pause, R or HOME regenerates, and space or Enter starts level 0 directly without
     * the instructions page.
     */
    public void keyPressed() { 
      if (keyCode == 'P') paused = !paused;
      else if (keyCode == 'R' || keyCode == HOME) reset();
      else if (keyCode == ' ' || keyCode == ENTER || keyCode == RETURN) { unlink(); level = 0; passLevel = level; currentBoard = new board(g, levelList[level]); }
      else return;
    }
    public void keyReleased() { }
  }
  
  /**
   * Base for moving grid tiles: cell position, a visual glide offset in cells, and dead and moved
   * flags.
   */
  class mover implements tile {
    board locBoard;
    int locX, locY;
    float sLocX, sLocY, slide;
    boolean dead, moved;
    
    public int getX() { return locX; }
    public int getY() { return locY; }
    public boolean p_impassable() { return true; }
    public boolean e_impassable() { return true; }
    public void advance(int amount) { moved = true; }
    public int layer() { return 2; }
    
    public boolean up() { return move(0, -1); }
    public boolean down() { return move(0, 1); }
    public boolean left() { return move(-1, 0); }
    public boolean right() { return move(1, 0); }
    
    public boolean move(int ax, int ay) { return moveTo(locX+ax, locY+ay); }
    public boolean moveTo(int ax, int ay) { return moveTo(ax, ay, true); }
    /**
     * A dead mover only changes position and glide and never touches the grid. Into an empty cell
     * it vacates the old cell, occupies the new one, and starts the glide one step behind. Into an
     * occupied cell it can invade, the occupant's collide decides; otherwise the move is refused.
     */
    public boolean moveTo(int ax, int ay, boolean animate) {
      int dx = ax-locX, dy = ay-locY;
      
      if(dead) { sLocX -= dx; sLocY -= dy; locX = ax; locY = ay; return true; }
      
      // Indices are not checked; the border walls keep every one-cell step inside the grid.
      tile loc = locBoard.tiles[ax][ay];
      if (loc == null) { 
        locBoard.tiles[locX][locY] = null; locX = ax; locY = ay; 
        if (animate) { sLocX -= dx; sLocY -= dy; }
        locBoard.tiles[locX][locY] = this; 
        return true; 
      } else if (canInvade(loc)) return loc.collide(this);
      else return false; 
    }
    public boolean collide(tile a) { return false; }
    
    public void draw(PGraphics c, int dTime) { }
    public void clear() { moved = false; }
    
    public void kill() { dead = true; }
    
    /**
     * By default only cells passable to both players and enemies can be entered.
     */
    public boolean canInvade(tile loc) {
      if (loc == null) return true; 
      if (!loc.p_impassable() && !loc.e_impassable()) return true;
      return false;
    }
  }
  
  /**
   * Immovable tile blocking everything, with a fixed random tilt of up to π/64 either way.
   */
  class wall implements tile {
    board locBoard;
    int locX, locY;
    float rotation;
    
    wall(board loc, int ax, int ay) { locBoard = loc; locX = ax; locY = ay; rotation = PI*random(-1/64f, 1/64f); }
    
    public int getX () { return locX; }
    public int getY () { return locY; }
    public int layer() { return 1; }
    public boolean p_impassable() { return true; }
    public boolean e_impassable() { return true; }
    public boolean collide(tile a) { return false; }
    public void advance(int amount) { }
    
    public void draw(PGraphics c, int dTime) {
      c.pushStyle();
      c.pushMatrix();
      c.translate(0.5f, 0.5f);
      
      c.noStroke();
      c.rectMode(CENTER);
      
      c.fill(96); 
      // The outer square is turned by half the tilt and the inner lighter square by the full tilt.
      c.rotate(rotation/2.0f); c.rect(0,0,1.05f,1.05f); c.fill(128); c.rotate(rotation/2.0f); c.rect(0,0,0.85f,0.85f);
      
      c.popStyle();
      c.popMatrix();
    }
    public void clear() { }
  }

  /**
   * Wall that prints a string in its cell, drawn in pixels by undoing the board's scaling; it
   * needs a board.
   */
  class mapText extends wall {
    boolean highlight = false;
    String mapString;
    
    mapText(board loc, int ax, int ay) { super(loc, ax, ay); mapString = ""; }
    mapText(board loc, int ax, int ay, String t) { super(loc, ax, ay); mapString = t;}
    public void draw(PGraphics c, int dTime) {
      c.pushMatrix();
      c.pushStyle();
      c.translate(0.2f, 0.8f);
      c.scale(1/locBoard.scaling);
      c.textAlign(LEFT);
      c.noStroke();
      if (highlight) c.fill(255);
      else c.fill(128);
      c.textSize(locBoard.scaling*0.85f);
      c.text(mapString, 0, 0);
      c.popStyle();
      c.popMatrix();
    }   
  }
  
  /**
   * Wall showing one centred character; whitespace draws nothing. With an explicit scaling, as
   * textBoard icons use, it needs no board.
   */
  class letter extends wall {
    boolean highlight = false;
    boolean scaled;
    Character lChar;
    float scaling;
    
    letter(board loc, int ax, int ay) { super(loc, ax, ay); scaled = false; lChar = new Character(' '); }
    letter(board loc, int ax, int ay, char c) { super(loc, ax, ay); scaled = false; lChar = new Character(c);}
    letter(board loc, int ax, int ay, char c, float scaling) { super(loc, ax, ay); scaled = true; lChar = new Character(c); this.scaling = scaling; }
    public void draw(PGraphics c, int dTime) {
      if (Character.isWhitespace(lChar)) return; 
      c.pushMatrix();
      c.pushStyle();
      c.translate(0.5f, 0.5f);
      if (scaled) { c.scale(1/scaling); c.textSize(this.scaling); }
      else { c.scale(1/locBoard.scaling); c.textSize(locBoard.scaling*0.85f); }
      c.textAlign(CENTER, CENTER);
      c.noStroke();
      c.fill(128);
      c.text(lChar.toString(), 0, 0);
      c.popMatrix();
      c.popStyle();
    }    
  }
  
  /**
   * Pickup that players can enter and enemies cannot. When collected it shrinks away. In rumbleB
   * mode it drifts between random colours, mostly transparent.
   */
  class greenB implements tile {
    board locBoard;
    /**
     * offset is a random phase for the wobble; cTime is milliseconds since collection.
     */
    int locX, locY, offset;
    boolean collected, isHideB = false;
    int cTime;
    int lColor = color(0, 255, 0), dColor = color(0, 51, 0), nextLColor, nextDColor;
    float colorTransition = 0;
    
    greenB(board loc, int ax, int ay) { locBoard = loc; locX = ax; locY = ay; collected = false; cTime = 0; offset = floor(random(2000));
      if (rumbleB) { lColor = color(0, 0, 0, 0); dColor = color(0, 0, 0, 0); } 
    }
    greenB(board loc, int ax, int ay, boolean isHideB) {
      locBoard = loc; locX = ax; locY = ay; collected = false; cTime = 0; offset = floor(random(2000));
      this.isHideB = isHideB;
      if (rumbleB) { 
        if (isHideB) { lColor = color(255, 0, 153); dColor = color(51, 0, 17); }
        else { lColor = color(0, 0, 0, 0); dColor = color(0, 0, 0, 0); } 
      }
    }
    
    public int getX() { return locX; }
    public int getY() { return locY; }
    public int layer() { return 1; }
    public boolean p_impassable() { return false; }
    public boolean e_impassable() { return true; }
    /**
     * The player's cell and this B's cell are emptied, the player moves in, and the chirp starts.
     * The B stays in greenBs, marked collected.
     */
    public boolean collide(tile loc) {
      if(loc instanceof player) {
        player a = (player) loc;
        locBoard.tiles[a.locX][a.locY] = null; locBoard.tiles[locX][locY] = null;
        a.moveTo(locX, locY);
        collected = true;
        locBoard.playSound("B");
        return true; 
      }
      return false;
    }
    public void advance(int amount) { }
    
    public void draw(PGraphics c, int dTime) {
      // In rumbleB mode each frame starts a new colour transition with probability dTime/1500 when
      // none is running. A decoy turns slightly translucent one time in five. A normal B gets a
      // visible colour in 5 of 15 outcomes and full transparency in the other 10.
      if (rumbleB && random(1500) < dTime && colorTransition == 0) {
        colorTransition = 1;
        if (isHideB) {
          switch (floor(random(5))) {
            case 0:
              nextLColor = color(255, 0, 153, 204);
              nextDColor = color(51, 0, 17);
            break;
            default:
              nextLColor = color(255, 0, 153);
              nextDColor = color(51, 0, 17);
          }
        } else {
          switch (floor(random(15))) {
            case 0:
              nextLColor = color(0, 0, 102);
              nextDColor = color(0, 0, 0, 153);
            break;
            case 1:
              nextLColor = color(0, 0, 255);
              nextDColor = color(0, 0, 51);
            break;
            case 2:
              nextLColor = color(0, 51, 51);
              nextDColor = color(0, 0, 0, 153);
            break;
            case 3:
              nextLColor = color(0, 204, 204);
              nextDColor = color(0, 51, 51);
            break;
            case 4:
              nextLColor = color(204, 204, 204);
              nextDColor = color(51, 51, 51);
            break;            
            default:
              nextLColor = color(0, 0, 0, 0);
              nextDColor = color(0, 0, 0, 0);
          }
        }
      } else if (!rumbleB && lColor != color(0, 255, 0) && nextLColor != color(0, 255, 0)) {
        nextLColor = color(0, 255, 0);
        nextDColor = color(0, 51, 0);
        colorTransition = 1;
      }
      
      int cLColor, cDColor;
      if (colorTransition == 0) {
        cLColor = lColor;
        cDColor = dColor;
      } else if (colorTransition < 1/100f) {
        colorTransition = 0;
        cLColor = lColor = nextLColor;
        cDColor = dColor = nextDColor;
      } else {
        colorTransition *= pow(0.2f, dTime/300f);
        
        cLColor = color(floor(colorTransition*red(lColor)+(1-colorTransition)*red(nextLColor)), floor(colorTransition*green(lColor)+(1-colorTransition)*green(nextLColor)), floor(colorTransition*blue(lColor)+(1-colorTransition)*blue(nextLColor)), floor(colorTransition*alpha(lColor)+(1-colorTransition)*alpha(nextLColor)));
        cDColor = color(floor(colorTransition*red(dColor)+(1-colorTransition)*red(nextDColor)), floor(colorTransition*green(dColor)+(1-colorTransition)*green(nextDColor)), floor(colorTransition*blue(dColor)+(1-colorTransition)*blue(nextDColor)), floor(colorTransition*alpha(dColor)+(1-colorTransition)*alpha(nextDColor)));
      }
      
      // The shrink factor 0.8^(t/10) passes 0.01 at about 206 ms, so a collected B vanishes then.
      if (cTime > 5000 || (cTime > 0 && pow(0.8f, cTime/10.0f) < 0.01f)) return;
      
      c.pushStyle();
      c.pushMatrix();
      c.translate(0.5f, 0.5f);
      
      if (collected) {
        cTime += dTime;
        c.scale(pow(0.8f, cTime/10.0f));
      }
      
      c.noStroke();
      
      c.fill(cDColor, alpha(cDColor));   c.ellipse(0,0,0.95f,0.95f);
      c.fill(cLColor, alpha(cLColor));
      // The light B shape is two bowls cut by darker arcs, rocking ±π/48 with a 3072 ms period and
      // its own phase.
      c.rotate((PI/48.0f) * cos((2*PI/3072f)*millis() + offset));
      
      c.arc(-0.28f,-0.25f,1.05f,0.55f, -PI/2,PI/2); c.arc(-0.28f,0.2f,1.25f,0.6f, -PI/2,PI/2);
      c.fill(cDColor, alpha(cDColor));
      c.arc(-0.18f,-0.25f,0.65f,0.35f, -PI/2,PI/2); c.arc(-0.18f,0.2f,0.85f,0.4f, -PI/2,PI/2);
      
      c.popStyle();
      c.popMatrix();
    }
    
    public void clear() { }
  }
  
  /**
   * keys is the shared binding array, and dTime counts milliseconds since death for the shrink.
   */
  class player extends mover {
    int pcolor;
    int[][] keys;
    int dTime;
    
    player(board loc, int ax, int ay, int pc, int[][] keys) {
      locBoard = loc; locX = ax; locY = ay; pcolor = pc; dead = false; dTime = 0;
      this.keys = keys;
      slide = 0.35f;
    }
    /**
     * Enemies may enter a player's cell, which triggers collide.
     */
    public boolean e_impassable() { return false; }
    /**
     * Mirrors basicBaddie.collide: the player dies, its cell is emptied, and the baddie moves in.
     */
    public boolean collide(tile a) { if(a instanceof basicBaddie) { basicBaddie b = (basicBaddie) a; kill(); locBoard.tiles[locX][locY] = null; b.moveTo(this.locX, this.locY); return true; } else return false; }
    public void draw(PGraphics c, int dTime) {
      // As with a collected B, the player disappears about 206 ms after death.
      if (this.dTime > 5000 || (this.dTime > 0 && pow(0.8f, this.dTime/10.0f) < 0.01f)) return;
      c.pushStyle();
      c.pushMatrix();
      c.translate(0.5f, 0.5f);
      if (dead){ this.dTime += dTime; c.scale(pow(0.8f, this.dTime/10.0f)); }
     
      c.noStroke();
      c.rectMode(CENTER);
      
      // After death the glide decays three times slower, so the player drifts into the baddie
      // while shrinking.
      if (!dead) { sLocX *= pow(slide, dTime/50.0f); sLocY *= pow(slide, dTime/50.0f); }
      else { sLocX *= pow(slide, dTime/150.0f); sLocY *= pow(slide, dTime/150.0f); }
      c.translate(sLocX, sLocY);

      
      c.fill(pcolor);   c.ellipse(0,0,1.01f,1.03f);  
      c.fill(0,128); c.ellipse(0.15f,-0.12f,0.2f,0.2f); c.ellipse(-0.15f,-0.12f,0.2f,0.2f);
      c.arc(0,0.1f,0.5f,0.5f, 0, PI);
     
      c.popStyle();
      c.popMatrix();
    }
   
    /**
     * Players can enter anything not blocked for players: empty cells, Bs and baddies.
     */
    public boolean canInvade(tile loc) {
      if (loc == null) return true; 
      if(!loc.p_impassable()) return true;
      return false;
    }
    
    /**
     * Needs a board, since it plays the death tone through it.
     */
    public void kill() { super.kill(); locBoard.playSound("die"); }
  }
  
  /**
   * Screen contract: draw receives elapsed milliseconds, unlink releases references before the
   * screen is replaced, and the rest receive input.
   */
  interface dScreen {
    public void draw(int dTime);
    public void unlink();
    public void keyPressed();
    public void keyReleased();
    public void mouseMoved();
    public void mouseClicked();
  }
  
  /**
   * Grid occupant contract. p_impassable blocks players and e_impassable blocks enemies. collide
   * runs on the occupant when a mover enters, updates the grid and reports success. advance runs
   * per tick and clear resets per-tick state. draw works in cell units from the cell's top-left
   * corner.
   */
  interface tile {
    public int getX();
    public int getY();
    public int layer();
    public boolean p_impassable(); 
    public boolean e_impassable();
    public boolean collide(tile t);
    public void draw(PGraphics c, int dTime);
    public void advance(int amount);
    public void clear();
  }
  
  static public void main(String args[]) {
    // Starts the sketch through Processing, passing a white background colour for the window.
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "BobSaga" });
  }
}
