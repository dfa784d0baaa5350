/*
 * Exercises the game board screen under Robolectric. Play opens a level by storing it in
 * preferences, building the activity and sizing its surface to 800 by 600. Tests then drive taps,
 * drags, long presses, panel clicks and dialog buttons. Assertions read the board's private grid,
 * offsets, players and thread by reflection. Frames are checked as the shadow canvas's text
 * description by counting drawable names in it. Clears and pushes are animated, so tests draw
 * frames with short real sleeps until isAnimating turns false before checking the grid.
 */
package com.sylelor.gemmover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import com.sylelor.gemmover.board.Gem;
import com.sylelor.gemmover.board.GemBoard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameBoardActivityTest {

  @Before
  public void setUp() {
    // Gives every media source an empty MediaInfo so the shadow MediaPlayer accepts the theme and
    // sound resources and can report playing and looping state.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
  }

  /**
   * Indexes Play.CELLS, which lists the eight panel slots row by row: slot 0 is cell_0_0 and slot
   * 7 is cell_3_1.
   */
  private static TextView cell(GameBoardActivity game, int slot) {
    return game.findViewById(Play.CELLS[slot]);
  }

  private static int background(TextView cell) {
    // A cell with no background reads as 0, so an unselected slot compares equal to 0. The cast
    // assumes any background set is a ColorDrawable, such as the 0xaaaaaaaa selection colour.
    return cell.getBackground() == null ? 0 : ((ColorDrawable) cell.getBackground()).getColor();
  }

  private static CharSequence latestTitle() {
    // Title of the most recently shown AlertDialog, used to tell which gem or game-done dialog
    // appeared.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
  }

  @Test
  public void levelOneOpensWithItsPanelDialogAndMusic() {
    // Level 1 is three rows high with -3 at row 1, column 0 (grid is indexed [row][col]). Slot 0
    // shows a stock of 1 with a top icon and the selection colour, while slot 7 is blank, iconless
    // and disabled.
    GameBoardActivity game = Play.open(1);
    assertEquals(3, Play.grid(game).length);
    assertEquals(-3, Play.grid(game)[1][0]);
    TextView first = cell(game, 0);
    assertEquals("1", first.getText().toString());
    assertNotNull(first.getCompoundDrawables()[1]);
    assertEquals(0xaaaaaaaa, background(first));
    TextView unused = cell(game, 7);
    assertEquals("", unused.getText().toString());
    assertNull(unused.getCompoundDrawables()[1]);
    assertFalse(unused.isEnabled());
    assertEquals("Green gem", latestTitle());
    MediaPlayer theme = (MediaPlayer) Play.field(game, "themePlayer");
    assertTrue(theme.isPlaying());
    assertTrue(theme.isLooping());
  }

  @Test
  public void placingAndTakingBackFollowTheStockAndTheSelection() {
    GameBoardActivity game = Play.open(4);
    GemBoard board = Play.board(game);
    // With slot 0 selected, tapping the empty cell at column 0, row 4 places a 2 there and drops
    // the slot's stock from 1 to 0.
    Play.tap(game, 0, 4);
    assertEquals(2, Play.grid(game)[4][0]);
    assertEquals("0", cell(game, 0).getText().toString());
    assertTrue(((MediaPlayer) Play.field(board, "putSound")).isPlaying());
    // With the stock at 0, a tap on another empty cell places nothing.
    Play.tap(game, 1, 4);
    assertEquals(0, Play.grid(game)[4][1]);
    // Tapping the placed gem again takes it back, emptying the cell and returning the stock to 1.
    Play.tap(game, 0, 4);
    assertEquals(0, Play.grid(game)[4][0]);
    assertEquals("1", cell(game, 0).getText().toString());
    // A raw pixel tap at (1, 1) rather than a cell centre leaves the stock unchanged.
    Play.tapAt(game, 1, 1);
    assertEquals("1", cell(game, 0).getText().toString());

    // Clicking slot 1 moves the highlight off slot 0. Tapping the -3 cell at (1, 1) then changes
    // neither that cell nor slot 1's stock.
    cell(game, 1).performClick();
    assertEquals(0xaaaaaaaa, background(cell(game, 1)));
    assertEquals(0, background(cell(game, 0)));
    Play.tap(game, 1, 1);
    assertEquals(-3, Play.grid(game)[1][1]);
    assertEquals("1", cell(game, 1).getText().toString());
  }

  @Test
  public void soundsOffPlacesSilently() {
    // The preference is written before the activity is built, so the board sees sounds off from
    // the start. Placing still works, but putSound stays silent.
    Play.prefs().edit().putBoolean("key.enable.sounds", false).commit();
    GameBoardActivity game = Play.open(4);
    Play.tap(game, 0, 4);
    assertEquals(2, Play.grid(game)[4][0]);
    assertFalse(((MediaPlayer) Play.field(Play.board(game), "putSound")).isPlaying());
  }

  @Test
  public void runClearsAndPushesANeighbourIntoAnotherRun() throws Exception {
    GameBoardActivity game = Play.open(4);
    GemBoard board = Play.board(game);
    // On level 4, placing at column 1, row 2 starts a clear, and the first frame plays the blast
    // sound.
    Play.tap(game, 1, 2);
    Play.frame(board);
    assertTrue(((MediaPlayer) Play.field(board, "blastSound")).isPlaying());
    Play.settle(board);
    // Settled result: every positive gem is gone and only the two -3 cells in column 1 remain,
    // matching a neighbour pushed into a second run.
    int[][] left = {{0, 0, 0, 0, 0}, {0, -3, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, -3, 0, 0, 0},
        {0, 0, 0, 0, 0}};
    // deepToString compares contents and prints both grids on failure, whereas assertEquals on
    // int[][] would compare references.
    assertEquals(java.util.Arrays.deepToString(left), java.util.Arrays.deepToString(Play.grid(game)));
  }

  @Test
  public void squareClearsAndPushesOutward() throws Exception {
    // On level 22 a tap at (2, 2) completes a square. After settling, columns 0 to 3 are empty in
    // every row and a -6 is left at row 0, column 4.
    GameBoardActivity game = Play.open(22);
    Play.tap(game, 2, 2);
    Play.settle(Play.board(game));
    for (int[] row : Play.grid(game)) {
      for (int col = 0; col < 4; col++) {
        assertEquals(0, row[col]);
      }
    }
    assertEquals(-6, Play.grid(game)[0][4]);
  }

  @Test
  public void purpleNeedsFourAndGoldFive() throws Exception {
    GameBoardActivity game = Play.open(33);
    // Each move string is "slot,col,row": on level 33 one move leaves 4 at column 5, row 7, and on
    // level 34 one move leaves 8 at column 6, row 7.
    Play.play(game, "1,5,7");
    assertEquals(4, Play.grid(game)[7][5]);
    game = Play.open(34);
    Play.play(game, "1,6,7");
    assertEquals(8, Play.grid(game)[7][6]);
  }

  @Test
  public void framesDrawTheBoardFadingAndMovingGemsOnlyWhileSomethingChanges() throws Exception {
    GameBoardActivity game = Play.open(4);
    GemBoard board = Play.board(game);
    // At rest on level 4 a frame draws the background bitmap first, then 25 blank tiles for the 5
    // by 5 grid, five green and two red gems, and no scroll arrows. The board does not keep
    // animating.
    String frame = Play.frame(board);
    assertTrue(frame.startsWith("Bitmap for resource:com.sylelor.gemmover:drawable/background"));
    assertEquals(25, Play.count(frame, "blank_tile"));
    assertEquals(5, Play.count(frame, "green_gem"));
    assertEquals(2, Play.count(frame, "red_gem"));
    assertFalse(frame.contains("arrow"));
    assertFalse(board.isAnimating());

    // The tap starts animation, and by the second frame after it a third red gem is drawn.
    Play.tap(game, 1, 2);
    assertTrue(board.isAnimating());
    Play.frame(board);
    assertEquals(3, Play.count(Play.frame(board), "red_gem"));
    boolean moved = false;
    // Draws frames until animation ends. On the first frame taken while the board's falling flag
    // is set, all five green gems must still be drawn.
    while (board.isAnimating()) {
      boolean falling = (Boolean) Play.field(board, "falling");
      frame = Play.frame(board);
      if (falling && !moved) {
        assertEquals(5, Play.count(frame, "green_gem"));
        moved = true;
      }
      // The sleep lets time-based animation advance between frames.
      Thread.sleep(5);
    }
    assertTrue(moved);

    // Once the host's surfaceDestroyed returns, the render thread has ended.
    BoardSurfaceView view = game.findViewById(R.id.board);
    // surfaceCreated is called directly so the render thread exists. The thread must be dead as
    // soon as surfaceDestroyed returns.
    view.surfaceCreated(view.getHolder());
    Thread thread = (Thread) Play.field(view, "gameThread");
    view.surfaceDestroyed(view.getHolder());
    assertFalse(thread.isAlive());
  }

  @Test
  public void dragScrollsALargeBoardWithinOneTilePastEachEdge() {
    // Level 37 is wider than 300 pixels. The surface is widened by the panel's measured width to
    // leave a 300 by 300 board area, so the left scroll arrow is drawn.
    GameBoardActivity game = Play.open(37);
    int panel = game.findViewById(R.id.gems_panel).getMeasuredWidth();
    Play.resize(game, 300 + panel, 300);
    GemBoard board = Play.board(game);
    assertTrue(Play.frame(board).contains("arrow_left"));
    int startX = (Integer) Play.field(board, "offsetX");
    // A 100 pixel drag left moves offsetX by exactly -100 and sets the board animating so it
    // redraws.
    drag(game, -100, 0);
    assertEquals(startX - 100, Play.field(board, "offsetX"));
    assertTrue(board.isAnimating());
    // Dragging far past the edge clamps the offsets one tile beyond the far edge. With 11 columns
    // and 10 rows this gives offsetX = 300 - 12 tiles and offsetY = 300 - 11 tiles.
    drag(game, -1000, -1000);
    assertEquals(300 - 11 * Gem.tileSize - Gem.tileSize, Play.field(board, "offsetX"));
    assertEquals(300 - 10 * Gem.tileSize - Gem.tileSize, Play.field(board, "offsetY"));
    // Dragging far the other way clamps both offsets to one tile, and all four arrows are then
    // drawn.
    drag(game, 1000, 1000);
    assertEquals(Gem.tileSize, Play.field(board, "offsetX"));
    assertEquals(Gem.tileSize, Play.field(board, "offsetY"));
    String frame = Play.frame(board);
    for (String arrow : new String[] {"arrow_left", "arrow_up", "arrow_right", "arrow_down"}) {
      assertTrue(arrow, frame.contains(arrow));
    }
  }

  private static void drag(GameBoardActivity game, float dx, float dy) {
    // All three events share one down time, so the view treats them as a single gesture starting
    // at (150, 150).
    long down = SystemClock.uptimeMillis();
    Play.touch(game, down, MotionEvent.ACTION_DOWN, 150, 150);
    Play.touch(game, down, MotionEvent.ACTION_MOVE, 150 + dx, 150 + dy);
    Play.touch(game, down, MotionEvent.ACTION_UP, 150 + dx, 150 + dy);
  }

  @Test
  public void longPressOnBoardOrPanelShowsTheGemsDialog() {
    GameBoardActivity game = Play.open(31);
    // Play.longPress holds the touch for two seconds of main-looper time before lifting. On level
    // 31 the cell at (6, 0) gives the Green gem dialog and (0, 1) the Gold gem dialog with the
    // gold icon.
    Play.longPress(game, 6, 0);
    assertEquals("Green gem", latestTitle());
    Play.longPress(game, 0, 1);
    assertEquals("Gold gem", latestTitle());
    assertEquals(R.drawable.gold_gem, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());
    Play.click(DialogInterface.BUTTON_POSITIVE);
    // After the dialog is dismissed, a long click on panel slot 0 also shows the Gold gem dialog.
    cell(game, 0).performLongClick();
    assertEquals("Gold gem", latestTitle());
  }

  @Test
  public void finishingALevelUnlocksAndOpensTheNext() throws Exception {
    GameBoardActivity game = Play.open(2);
    Object first = game.findViewById(R.id.board);
    // Level 2's recorded moves finish it. The last and current levels rise to 3, the Red gem
    // dialog opens, and a new board view replaces the old one with fresh stock.
    Play.play(game, Play.solution(2));
    assertEquals(3, Play.prefs().getInt("key.last.level", 1));
    assertEquals(3, Play.prefs().getInt("key.current.level", 1));
    assertEquals("Red gem", latestTitle());
    assertNotSame(first, game.findViewById(R.id.board));
    assertEquals("1", cell(game, 0).getText().toString());
    // A freshly built menu reflects the unlock: row 2, Level 3, is enabled.
    MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    assertTrue(Play.row(menu, 2).isEnabled());
  }

  @Test
  public void finishingTheLastLevelShowsGameDoneAndRateOpensTheMarket() throws Exception {
    GameBoardActivity game = Play.open(37);
    // Finishing level 37 shows Well done!. Its negative button starts an ACTION_VIEW market URI
    // for the package and finishes the activity.
    Play.play(game, Play.solution(37));
    assertEquals("Well done!", latestTitle());
    Play.click(DialogInterface.BUTTON_NEGATIVE);
    Intent market = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.sylelor.gemmover", market.getDataString());
    assertTrue(game.isFinishing());
  }

  @Test
  public void gameDoneExitBackAndRateWithoutMarketCloseTheBoard() {
    // checkActivities(true) makes startActivity fail when nothing resolves the intent, so rating
    // cannot reach a market app here.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // Positive, negative (rate) and 0 marking a cancel. Each case must finish the activity and
    // start nothing.
    int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0};
    for (int button : buttons) {
      GameBoardActivity game = Play.open(1);
      game.showGameDoneDialog();
      if (button == 0) {
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Dialog cancel delivers its listener through the main looper, which is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
      } else {
        Play.click(button);
      }
      assertTrue(game.isFinishing());
      assertNull(shadowOf(game).getNextStartedActivity());
    }
  }

  @Test
  public void menuAndBackOfferReplayAndExit() {
    GameBoardActivity game = Play.open(4);
    Play.tap(game, 0, 4);
    // Menu item 1 replays the level: the placed gem at (0, 4) is removed and slot 0's stock
    // returns to 1.
    shadowOf(game).clickMenuItem(1);
    assertEquals(0, Play.grid(game)[4][0]);
    assertEquals("1", cell(game, 0).getText().toString());

    Play.resize(game, 800, 600);
    // Back opens a dialog whose neutral Replay level button resets the grid without finishing the
    // activity.
    Play.tap(game, 0, 4);
    game.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Replay level", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    Play.click(DialogInterface.BUTTON_NEUTRAL);
    assertEquals(0, Play.grid(game)[4][0]);
    assertFalse(game.isFinishing());

    // A second back press shows the dialog again, and its positive Exit button finishes the
    // activity.
    game.onBackPressed();
    assertEquals("Exit", ShadowAlertDialog.getLatestAlertDialog()
        .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    Play.click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(game.isFinishing());
  }

  @Test
  public void menuExitClosesTheBoard() {
    GameBoardActivity game = Play.open(4);
    // Menu item 2 closes the board directly.
    shadowOf(game).clickMenuItem(2);
    assertTrue(game.isFinishing());
  }
}
