/*
 * Checks the shipped level data. Each level 1 to 37 loads through LevelLoader as a rectangle of
 * empty or negative cells with eight panel slots, and level 38 leaves the loader's table, types
 * and counts null. Each level chosen from the menu must be finished by its recorded solution,
 * advancing the current level by one.
 */
package com.sylelor.gemmover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import com.sylelor.gemmover.data.LevelLoader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

  /** The first level that offers each gem type, by GameBoardActivity.LEVEL_TABLE. */
  private static final int[] INTRODUCED = {0, 6, 3, 1, 14, 21, 21, 21, 31};

  @Before
  public void setUp() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
  }

  @Test
  public void everyLevelLoadsAsARectangleWithEightSlotsOfIntroducedGems() {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    for (int level = 1; level <= 37; level++) {
      // The second argument is 1 throughout; only the level varies.
      LevelLoader loader = new LevelLoader(resources, 1, level);
      int[][] table = loader.getTable();
      assertEquals(8, loader.getGemTypes().length);
      assertEquals(8, loader.getCounts().length);
      for (int[] row : table) {
        assertEquals("level " + level, table[0].length, row.length);
        for (int cell : row) {
          // Cells must be 0 or negative, with -cell indexing INTRODUCED as a gem type. A -3 cell
          // passes on level 1 because INTRODUCED[3] is 1, while a positive cell fails.
          assertTrue("level " + level, cell <= 0 && INTRODUCED[-cell] <= level);
        }
      }
      for (int type : loader.getGemTypes()) {
        // Panel types are checked the same way, so type 0 passes on every level.
        assertTrue("level " + level, INTRODUCED[type] <= level);
      }
    }
  }

  @Test
  public void aMissingLevelLeavesTheLoaderEmpty() {
    LevelLoader loader = new LevelLoader(RuntimeEnvironment.getApplication().getResources(), 1, 38);
    assertNull(loader.getTable());
    assertNull(loader.getGemTypes());
    assertNull(loader.getCounts());
  }

  @Test
  public void everyLevelChosenInTheMenuCanBeFinishedByTaps() throws Exception {
    // Storing 37 as the last level unlocks every menu row before the loop clicks them.
    Play.prefs().edit().putInt("key.last.level", 37).commit();
    MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    ListView list = menu.findViewById(R.id.listView1);
    for (int level = 1; level <= 37; level++) {
      list.performItemClick(Play.row(menu, level - 1), level - 1, level - 1);
      Intent chosen = shadowOf(menu).getNextStartedActivity();
      // The board is built from the exact intent the menu started, then finished by its solution.
      // After level 37 the current level is 38.
      GameBoardActivity game = Robolectric.buildActivity(GameBoardActivity.class, chosen).setup().get();
      Play.resize(game, 800, 600);
      Play.play(game, Play.solution(level));
      assertEquals("level " + level, level + 1, Play.prefs().getInt("key.current.level", 0));
    }
  }
}
