package com.sylelor.gemmover;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sylelor.gemmover.board.Gem;
import com.sylelor.gemmover.board.GemBoard;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the board as its player and its host do: surface size, touches, panel clicks, frames. */
final class Play {

  static final int[] CELLS = {R.id.cell_0_0, R.id.cell_0_1, R.id.cell_1_0, R.id.cell_1_1,
      R.id.cell_2_0, R.id.cell_2_1, R.id.cell_3_0, R.id.cell_3_1};

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("key.level", Context.MODE_PRIVATE);
  }

  /** The menu's row for a level position, as its list shows it. */
  static TextView row(MainMenuActivity menu, int position) {
    ListView list = menu.findViewById(R.id.listView1);
    return (TextView) list.getAdapter().getView(position, null, list);
  }

  /** Opens the board on the given level, as the menu leaves it in the preferences. */
  static GameBoardActivity open(int level) {
    prefs().edit().putInt("key.current.level", level).commit();
    GameBoardActivity game = Robolectric.buildActivity(GameBoardActivity.class).setup().get();
    resize(game, 800, 600);
    return game;
  }

  /** The host sizes the surface of the board the activity shows now. */
  static void resize(GameBoardActivity game, int width, int height) {
    shadowOf(Looper.getMainLooper()).idle();
    SurfaceView view = game.findViewById(R.id.board);
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
  }

  static GemBoard board(GameBoardActivity game) {
    return (GemBoard) field(game.findViewById(R.id.board), "mRenderer");
  }

  static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int[][] grid(GameBoardActivity game) {
    return (int[][]) field(board(game), "grid");
  }

  /** Screen point of the centre of a board cell. */
  static float x(GameBoardActivity game, int col) {
    return (Integer) field(board(game), "offsetX") + col * Gem.tileSize + Gem.tileSize / 2f;
  }

  static float y(GameBoardActivity game, int row) {
    return (Integer) field(board(game), "offsetY") + row * Gem.tileSize + Gem.tileSize / 2f;
  }

  static void touch(GameBoardActivity game, long downTime, int action, float x, float y) {
    View view = game.findViewById(R.id.board);
    view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  static void tapAt(GameBoardActivity game, float x, float y) {
    long down = SystemClock.uptimeMillis();
    touch(game, down, MotionEvent.ACTION_DOWN, x, y);
    touch(game, down, MotionEvent.ACTION_UP, x, y);
  }

  static void tap(GameBoardActivity game, int col, int row) {
    tapAt(game, x(game, col), y(game, row));
  }

  static void longPress(GameBoardActivity game, int col, int row) {
    long down = SystemClock.uptimeMillis();
    touch(game, down, MotionEvent.ACTION_DOWN, x(game, col), y(game, row));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    touch(game, down, MotionEvent.ACTION_UP, x(game, col), y(game, row));
  }

  /** Clicks a button of the latest dialog and lets its handler run. */
  static void click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** One frame of the render thread, returned as the list of what it drew. */
  static String frame(GemBoard board) {
    Canvas canvas = new Canvas();
    board.draw(canvas);
    return shadowOf(canvas).getDescription();
  }

  /** Draws frames until the board has nothing left to animate. */
  static void settle(GemBoard board) throws InterruptedException {
    for (int i = 0; i < 5000 && board.isAnimating(); i++) {
      frame(board);
      Thread.sleep(5);
    }
    assertFalse(board.isAnimating());
  }

  /** Plays "slot,col,row" moves: a click on the panel slot, then a tap on the cell. */
  static void play(GameBoardActivity game, String moves) throws InterruptedException {
    for (String move : moves.trim().split(" ")) {
      String[] part = move.split(",");
      game.findViewById(CELLS[Integer.parseInt(part[0])]).performClick();
      GemBoard board = board(game);
      tap(game, Integer.parseInt(part[1]), Integer.parseInt(part[2]));
      settle(board);
    }
  }

  /** The moves that finish a shipped level, from the test data. */
  static String solution(int level) throws Exception {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        Play.class.getResourceAsStream("/solutions.txt")))) {
      return in.lines().skip(level - 1).findFirst().get();
    }
  }

  static int count(String text, String part) {
    return text.split(part, -1).length - 1;
  }
}
