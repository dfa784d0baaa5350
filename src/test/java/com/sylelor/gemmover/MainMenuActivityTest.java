/*
 * Tests the main menu under Robolectric. It lists 37 level rows, greying and disabling those past
 * the last unlocked level, and its looping music follows the music preference and stops on pause.
 * Options item 0 opens a settings checklist, item 1 help and item 2 about. Preferences are written
 * through Play.prefs before the activity is built, since the menu reads them when it starts.
 * Option dialogs are fetched as the latest AlertDialog after idling the main looper.
 */
package com.sylelor.gemmover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

  @Before
  public void setUp() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
  }

  private static ActivityController<MainMenuActivity> start() {
    // setup() runs the activity through create, start, resume and visible, so the music is already
    // playing when tests check it.
    return Robolectric.buildActivity(MainMenuActivity.class).setup();
  }

  private static AlertDialog clickMenu(MainMenuActivity menu, int item) {
    shadowOf(menu).clickMenuItem(item);
    // Idles the main looper so any posted work ends before the latest dialog is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void clickOk(AlertDialog dialog) {
    Play.click(DialogInterface.BUTTON_POSITIVE);
    // Each dialog must close on its positive button.
    assertFalse(dialog.isShowing());
  }

  @Test
  public void startListsLevelsLocksAfterTheFirstAndLoopsMusicUntilPaused() {
    ActivityController<MainMenuActivity> controller = start();
    MainMenuActivity menu = controller.get();
    ListView list = menu.findViewById(R.id.listView1);
    assertEquals(37, list.getAdapter().getCount());
    assertEquals("Level 1", Play.row(menu, 0).getText().toString());
    assertEquals("Level 37", Play.row(menu, 36).getText().toString());
    // With no stored progress only row 0 is enabled, and locked rows use grey 0xFF999999 text.
    assertTrue(Play.row(menu, 0).isEnabled());
    assertFalse(Play.row(menu, 1).isEnabled());
    assertEquals(0xFF999999, Play.row(menu, 1).getCurrentTextColor());
    assertTrue(menu.menuPlayer.isPlaying());
    assertTrue(menu.menuPlayer.isLooping());
    // Pausing stops the menu music.
    controller.pause();
    assertFalse(menu.menuPlayer.isPlaying());
  }

  @Test
  public void unlockedRowStoresTheLevelAndOpensTheBoardLockedRowDoesNothing() {
    Play.prefs().edit().putInt("key.last.level", 5).commit();
    MainMenuActivity menu = start().get();
    ListView list = menu.findViewById(R.id.listView1);
    // With last level 5, position 5 (Level 6) is locked and starts nothing. Position 4 (Level 5)
    // stores 5 as the current level and starts GameBoardActivity.
    list.performItemClick(Play.row(menu, 5), 5, 5);
    assertNull(shadowOf(menu).getNextStartedActivity());
    list.performItemClick(Play.row(menu, 4), 4, 4);
    assertEquals(5, Play.prefs().getInt("key.current.level", 0));
    Intent started = shadowOf(menu).getNextStartedActivity();
    assertEquals(GameBoardActivity.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void settingsShowStoredValuesAndSaveEachTap() {
    Play.prefs().edit().putBoolean("key.enable.sounds", false).commit();
    MainMenuActivity menu = start().get();
    // Settings item 0 is music and item 1 is sounds. Sounds was stored off, and music with no
    // stored value shows as on.
    AlertDialog dialog = clickMenu(menu, 0);
    assertTrue(dialog.getListView().isItemChecked(0));
    assertFalse(dialog.getListView().isItemChecked(1));

    // Each tap saves its preference at once. Music off stops the player and on restarts it, and
    // sounds goes from false to true.
    shadowOf(dialog).clickOnItem(0);
    assertFalse(Play.prefs().getBoolean("key.enable.music", true));
    assertFalse(menu.menuPlayer.isPlaying());
    shadowOf(dialog).clickOnItem(0);
    assertTrue(Play.prefs().getBoolean("key.enable.music", false));
    assertTrue(menu.menuPlayer.isPlaying());
    shadowOf(dialog).clickOnItem(1);
    assertTrue(Play.prefs().getBoolean("key.enable.sounds", false));
    clickOk(dialog);
  }

  @Test
  public void musicOffStaysSilent() {
    Play.prefs().edit().putBoolean("key.enable.music", false).commit();
    // With music stored off, the player is not playing after launch.
    assertFalse(start().get().menuPlayer.isPlaying());
  }

  @Test
  public void helpShowsTheHelpText() {
    MainMenuActivity menu = start().get();
    // Item 1 shows the help string unchanged.
    AlertDialog dialog = clickMenu(menu, 1);
    assertEquals(menu.getString(R.string.help_message), shadowOf(dialog).getMessage().toString());
    clickOk(dialog);
  }

  @Test
  public void aboutShowsNameVersionAndCentredText() {
    MainMenuActivity menu = start().get();
    // Item 2 titles the dialog with the name and version. Its message's first alignment span is
    // centred and ends at the message's end.
    AlertDialog dialog = clickMenu(menu, 2);
    assertEquals("Gem Mover 1.0", shadowOf(dialog).getTitle().toString());
    Spanned message = (Spanned) shadowOf(dialog).getMessage();
    assertEquals(menu.getString(R.string.about_message), message.toString());
    AlignmentSpan[] spans = message.getSpans(0, message.length(), AlignmentSpan.class);
    assertEquals(Layout.Alignment.ALIGN_CENTER, spans[0].getAlignment());
    assertEquals(message.length(), message.getSpanEnd(spans[0]));
    clickOk(dialog);
  }
}
