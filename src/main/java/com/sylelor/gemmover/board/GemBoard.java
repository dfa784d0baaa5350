package com.sylelor.gemmover.board;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sylelor.gemmover.GameBoardActivity;
import com.sylelor.gemmover.R;
import com.sylelor.gemmover.data.Callback;
import com.sylelor.gemmover.data.LevelLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The game board rendering and logic.
 *
 */
public class GemBoard implements View.OnClickListener, View.OnLongClickListener {

    /** Reference back to the context. */
    private final Context context;

    /** Background bitmap. */
    private Bitmap background;
    /** Background bounds. */
    private Rect backgroundRect;

    /** Blank tile. */
    private Bitmap blankTile;

    /** Gem bitmaps. */
    private Bitmap[] gemBitmaps;

    /** Screen scroll arrows images and state. */
    private Bitmap arrowLeft;
    private Bitmap arrowUp;
    private Bitmap arrowRight;
    private Bitmap arrowDown;
    private boolean canScrollHorizontally;
    private boolean canScrollVertically;

    /** Types of gems available in the board. */
    private int[] gemTypes;
    /** Count of each gems available. */
    private int[] gemCounts;
    /** Grid state, 0 for empty, otherwise the absolute value is the gem type. */
    private int[][] grid;
    /** The current level. */
    private int level;
    /** Listener for level change event. */
    private Callback levelListener;

    /** The board dimensions in tiles. */
    private int rows;
    private int columns;

    /** The size of the tile in pixels. */
    private int tileSize;

    /** Board displacement. */
    private int offsetX;
    private int offsetY;

    /** View dimensions. */
    private int viewWidth;
    private int viewHeight;
    /** Where to draw in the screen. */
    private Rect viewRect;
    /** Clipping rectangle for display. */
    private Rect clipRect;
    
    /** Info view of gems. */
    private TextView[] cellViews;
    /** Selected cell. */
    private TextView selectedView;
    private int selectedType = 0;

    /** List of blocks to clear. */
    private List toClear;
    /** List of blocks falling. */
    private List toFall;
    /** Lock for synchronizing clear and fall list. */
    private Object lock;

    /** Paint object for animation. */
    private Paint paint;

    /** Gem blast sound. */
    private final MediaPlayer blastSound;

    /** Gem put sound. */
    private final MediaPlayer putSound;

    /** Sound setting from the preferences. */
    private boolean soundEnabled;

    /** Animation control variables. */
    private boolean dirty;
    private boolean clearing;
    private long clearStartTime;
    private boolean falling;
    private long fallStartTime;

    /*
     * Constructor.
     */
    public GemBoard(Context context) {
        // Load all resources.
        this.context = context;
        // Get the background image.
        background = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);
        backgroundRect = new Rect(0, 0, background.getWidth(), background.getHeight());

        // Get the empty cell tile.
        blankTile = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_tile);
        tileSize = blankTile.getWidth();
        // Gem reads this static size to turn board cells into pixels, so it must be set before any
        // gem starts moving.
        Gem.tileSize = tileSize;

        // Load the sound effects.
        blastSound = MediaPlayer.create(context, R.raw.blast);
        putSound = MediaPlayer.create(context, R.raw.put);

        // Store gem bitmaps.
        gemBitmaps = new Bitmap[8];
        // The index is the gem type minus one: grid value 1 draws gemBitmaps[0] and value 8 draws
        // gemBitmaps[7].
        gemBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_gem);
        gemBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_gem);
        gemBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_gem);
        gemBitmaps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.purple_gem);
        gemBitmaps[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_gem_quad);
        gemBitmaps[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_gem_quad);
        gemBitmaps[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_gem_quad);
        gemBitmaps[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.gold_gem);

        // Get the scroll arrows.
        arrowLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_left);
        arrowUp = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_up);
        arrowRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_right);
        arrowDown = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down);

        // Setup the aux lists.
        toClear = new ArrayList();
        // Both lists are shared between the input path (queueClear) and draw(), and are only
        // changed while holding lock.
        toFall = new ArrayList();
        lock = new Object();
        
        // Initialize the graphics object.
        paint = new Paint();

        // Set the dirty flag.
        dirty = true;

        // Load the level.
        loadLevel();
    }

    /*
     * Load the sound setting and the current level stored in the preferences.
     */
    private void loadLevel() {
        // Same preferences file and level key that checkLevelComplete writes when a level is
        // finished.
        final SharedPreferences prefs = context.getSharedPreferences("key.level", Context.MODE_PRIVATE);
        soundEnabled = prefs.getBoolean("key.enable.sounds", true);

        // Get the currrent level.
        level = prefs.getInt("key.current.level", 1);

        // Load the level.
        final LevelLoader loader = new LevelLoader(context.getResources(), 1, level);
        // If loading fails, this is only logged; grid, gemTypes and gemCounts keep their old
        // values, and rows and columns stay at their old values, 0 on first load.
        if (loader.getTable() == null || loader.getGemTypes() == null || loader.getCounts() == null) {
            Log.e("Board", "Level MUST be, level=" + level);
        } else {
            // Initialize game structures.
            grid = loader.getTable();
            gemTypes = loader.getGemTypes();
            gemCounts = loader.getCounts();

            // Compute the board dimensions.
            rows = grid.length;
            // The grid is treated as rectangular, with its width taken from the first row.
            columns = grid[0].length;
        }
    }

    /*
     * Layout the board and get rendering information. This should be called every time viewport changes.
     */
    public void layout(int width, int height, int surfaceWidth, int surfaceHeight) {
        // Get dimensions.
        this.viewWidth = width;
        this.viewHeight = height;

        // Setup the view rectangle used by the background.
        viewRect = new Rect(0, 0, surfaceWidth, surfaceHeight);

        // Check if we need to scroll.
        canScrollHorizontally = canScrollVertically = false;
        // Scrolling is enabled on an axis only when the board is larger than the view along it.
        if (this.viewHeight < (tileSize * rows)) {
            canScrollVertically = true;
        }
        if (this.viewWidth < (tileSize * columns)) {
            canScrollHorizontally = true;
        }

        // Center the board.
        offsetX = (width - (columns * tileSize)) / 2;
        offsetY = (height - (rows * tileSize)) / 2;

        // Setup the clipping rectangle.
        clipRect = new Rect(0, 0, width, height);
    }

    /*
     * Set the level completion listener.
     */
    public void setLevelListener(Callback levelListener) {
        this.levelListener = levelListener;
    }

    /*
     * Release the sound players once the board is discarded.
     */
    public void release() {
        blastSound.release();
        putSound.release();
    }

    /*
     * Create and bind table cells and translate board data to text views.
     */
    public void bindCells(View view) {
        // Create cell objects in an array.
        cellViews = new TextView[8];
        // Slot j matches gemTypes[j] and gemCounts[j], so both arrays need at least 8 entries.
        cellViews[0] = view.findViewById(R.id.cell_0_0);
        cellViews[1] = view.findViewById(R.id.cell_0_1);
        cellViews[2] = view.findViewById(R.id.cell_1_0);
        cellViews[3] = view.findViewById(R.id.cell_1_1);
        cellViews[4] = view.findViewById(R.id.cell_2_0);
        cellViews[5] = view.findViewById(R.id.cell_2_1);
        cellViews[6] = view.findViewById(R.id.cell_3_0);
        cellViews[7] = view.findViewById(R.id.cell_3_1);

        // Bind and load each one.
        for (int j = 0; j < cellViews.length; j++) {
            // Setup click listeners.
            cellViews[j].setOnClickListener(this);
            cellViews[j].setOnLongClickListener(this);
            // Store drawable resource.
            int drawable = 0;
            // Only cells with a gem type are filled, the others are disabled.
            if (gemTypes[j] != 0) {
                // Set drawable.
                switch (gemTypes[j]) {
                    // Same type order as gemBitmaps, with type n using gemBitmaps[n - 1].
                    case 1:
                        drawable = R.drawable.blue_gem;
                        break;
                    case 2:
                        drawable = R.drawable.red_gem;
                        break;
                    case 3:
                        drawable = R.drawable.green_gem;
                        break;
                    case 4:
                        drawable = R.drawable.purple_gem;
                        break;
                    case 5:
                        drawable = R.drawable.blue_gem_quad;
                        break;
                    case 6:
                        drawable = R.drawable.red_gem_quad;
                        break;
                    case 7:
                        drawable = R.drawable.green_gem_quad;
                        break;
                    case 8:
                        drawable = R.drawable.gold_gem;
                        break;
                    default:
                        // This MUST NOT happen!
                        break;
                }

                // Setup drawable.
                cellViews[j].setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
                // Set quantity.
                cellViews[j].setText(String.valueOf(gemCounts[j]));
            } else {
                // A slot whose type is 0 is left blank and disabled.
                cellViews[j].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                cellViews[j].setText("");
                cellViews[j].setEnabled(false);
            }
        }
        
        // Select the first item.
        selectedType = gemTypes[0];
        selectedView = cellViews[0];
        // Highlight colour for the selected slot; onClick sets the same colour and clears the old
        // slot with Color.TRANSPARENT.
        selectedView.setBackgroundColor(0xaaaaaaaa);
    }

    /*
     * Check if the object is animating
     */
    public boolean isAnimating() {
        // True while a redraw is still needed or a clear or fall animation is running.
        return this.dirty || clearing || falling;
    }

    /*
     * Draw the board to the view canvas.
     */
    public void draw(Canvas canvas) {
        // Clear the dirty flag.
        dirty = false;

        // Get drawing structures from view and board.
        final int hoffset = offsetX;
        final int voffset = offsetY;

        // Check the view rectangle.
        if (viewRect == null) {
            // Drawing before layout has no view rectangle, so the board stays dirty and another
            // frame is asked for.
            dirty = true;
            return;
        }

        // Draw background.
        canvas.drawBitmap(background, backgroundRect, viewRect, null);

        // Clip board.
        canvas.save();
        // The clip is saved here and undone by the restore at the end of draw.
        canvas.clipRect(clipRect);
        // Draw the grid.
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                canvas.drawBitmap(blankTile, (column * tileSize) + hoffset, (row * tileSize) + voffset, null);
                // Draw the gem if not empty.
                if (grid[row][column] != 0) {
                    // A cell's gem type is the absolute value of its grid entry, so negative
                    // entries draw the same bitmap.
                    canvas.drawBitmap(gemBitmaps[Math.abs(grid[row][column]) - 1], (column * tileSize) + hoffset, (row * tileSize) + voffset, null);
                }
            }
        }

        // Clear the matches.
        if (!toClear.isEmpty()) {
            // Synchronize access to clear list.
            synchronized (lock) {
                // Check if its the first time we are clearing.
                if (!clearing) {
                    // Only the first frame of a clear records the start time and plays the blast
                    // sound.
                    clearStartTime = System.currentTimeMillis();
                    clearing = true;
                    // Play the clear sound.
                    if (soundEnabled) {
                        blastSound.seekTo(0);
                        blastSound.start();
                    }
                }
                // Get duration time and set alpha, fading out over 500 ms.
                final long duration = System.currentTimeMillis() - clearStartTime;
                // Linear fade. At 250 ms, alpha = 255 - (int)(255 * 250 / 500) = 255 - 127 = 128;
                // from 500 ms on it is 0.
                int alpha = 0;
                if (duration < 500L) {
                    alpha = 255 - (int)((255f * duration) / 500f);
                }
                if (alpha < 0) {
                    alpha = 0;
                }
                paint.setAlpha(alpha);

                // Draw the chain.
                for (Iterator iterator = toClear.iterator(); iterator.hasNext();) {
                    // Empty the space and draw the fading tile.
                    final Gem gem = (Gem)iterator.next();
                    // The cell is emptied in the grid right away, but the gem is still drawn
                    // fading, using its own type.
                    grid[gem.getRow()][gem.getCol()] = 0;
                    canvas.drawBitmap(gemBitmaps[Math.abs(gem.getType())  - 1], (gem.getCol() * tileSize) + hoffset, (gem.getRow() * tileSize) + voffset, paint);
                    // Check end condition.
                    if (alpha == 0) {
                        // When the fade reaches 0, clearing ends and dirty asks for one more
                        // frame, in which falling can start.
                        clearing = false;
                        dirty = true;
                    }
                }

                // Check if we are done with animation.
                if (!clearing) {
                    // Clear the list.
                    toClear.clear();
                    // Check level completion.
                    checkLevelComplete();
                }
            }
        }

        // Start gem falling
        if (!toFall.isEmpty() && clearing == false) {
            // Synchronize access to fall list.
            synchronized (lock) {
                // Check if its the first time we are falling.
                if (!falling) {
                    // Falls start only after a clear has finished. The first frame only starts the
                    // moves and empties the origin cells; the gems are drawn from the next frame.
                    falling = true;
                    fallStartTime = System.currentTimeMillis();
                    // Start the animation.
                    for (Iterator iterator = toFall.iterator(); iterator.hasNext();) {
                        final Gem gem = (Gem)iterator.next();
                        // Every queued gem has a direction set by collectRun or collectBlocks,
                        // which startMove needs.
                        gem.startMove();
                        // Empty the space.
                        grid[gem.getRow()][gem.getCol()] = 0;
                    }
                } else {
                    // Move the gems and draw them.
                    for (Iterator iterator = toFall.iterator(); iterator.hasNext();) {
                        // All gems share one start time and one duration, so they all reach their
                        // targets on the same frame.
                        final Gem gem = (Gem)iterator.next();
                        // Advance the gem.
                        gem.advance(System.currentTimeMillis() - fallStartTime);
                        // Draw it.
                        canvas.drawBitmap(gemBitmaps[Math.abs(gem.getType())  - 1], hoffset + gem.getX(), voffset + gem.getY(), null);
                    }

                    // Check if its time to stop.
                    if (!((Gem)toFall.get(0)).isAnimating()) {
                        // Checking the first gem is enough because all gems finish together. The
                        // list is copied because checkCell can queue new gems into toFall while
                        // these are processed; the lock is reentrant.
                        falling = false;
                        dirty = true;
                        // Copy list.
                        final List fell = new ArrayList(toFall);
                        // Clear for new use.
                        toFall.clear();
                        // Process all gems that fell.
                        for (Iterator iterator = fell.iterator(); iterator.hasNext();) {
                            final Gem gem = (Gem)iterator.next();
                            final int col = gem.getCol();
                            final int row = gem.getRow();
                            // Once the move is finished, getCol and getRow return the target cell,
                            // and the gem's type is written there.
                            grid[row][col] = gem.getType();
                            // This is a chain reaction, not a user move, so no put sound is
                            // played.
                            checkCell(col, row, false);
                        }
                    }
                }
            }
        }

        // Draw the position arrows for scroll availability.
        if (canScrollHorizontally) {
            // Arrows are drawn last so they sit on top of the board, centred on each edge.
            canvas.drawBitmap(arrowLeft, 0, (viewHeight - arrowLeft.getHeight()) / 2, null);
            canvas.drawBitmap(arrowRight, viewWidth - arrowRight.getWidth(), (viewHeight - arrowRight.getHeight()) / 2, null);
        }
        if (canScrollVertically) {
            canvas.drawBitmap(arrowUp, (viewWidth - arrowUp.getWidth()) / 2, 0, null);
            canvas.drawBitmap(arrowDown, (viewWidth - arrowDown.getWidth()) / 2, viewHeight - arrowDown.getHeight(), null);
        }

        // Restore canvas.
        canvas.restore();
    }

    /*
     * Process the tap event from activity and show gem info in dialog.
     * This metod receives screen coordinates.
     */
    public void onTap(float x, float y) {
        // If we are falling or clearing block.
        if (clearing || falling) {
            // Taps are ignored while gems are clearing or falling.
            return;
        }
        // If the tap is outside the board bounds ignore it.
        final int hoffset = offsetX;
        final int voffset = offsetY;
        // The tap must be strictly inside the board; a tap exactly on the left or top edge is
        // ignored.
        if (hoffset >= x || (hoffset + (columns * tileSize)) <= x
                || voffset >= y || (voffset + (rows * tileSize)) <= y) {
            return;
        }

        // Get the tapped position.
        final int col = (int)((x - hoffset) / tileSize);
        final int row = (int)((y - voffset) / tileSize);

        // Get the bitmap under the coordinates.
        if (Math.abs(grid[row][col]) > 0) {
            // Only non-empty cells open the info dialog.
            showGemInfo(Math.abs(grid[row][col]));
        }
    }

    /*
     * Place the selected gem to its spot and update accounts.
     * This metod receives screen coordinates.
     */
    public void placeSelected(float x, float y) {
        // If we are falling or clearing block, or there is no selected gem ignore it.
        if (clearing || falling || selectedType == 0) {
            // selectedType 0 means no usable slot is selected.
            return;
        }

        // If the tap is outside the board bounds ignore it.
        final int hoffset = offsetX;
        final int voffset = offsetY;
        if (hoffset >= x || (hoffset + (columns * tileSize)) <= x
                || voffset >= y || (voffset + (rows * tileSize)) <= y) {
            return;
        }
        
        // From now on, board will be updated.
        dirty = true;

        // Get the tapped position.
        final int col = (int)((x - hoffset) / tileSize);
        final int row = (int)((y - voffset) / tileSize);

        // Fetch the current amount.
        int count = 0;
        // If several slots hold the selected type, the count comes from the last one.
        for (int j = 0; j < gemTypes.length; j++) {
            if (gemTypes[j] == selectedType) {
                count  = gemCounts[j];
            }
        }

        // Update the cell.
        boolean moved = false;
        // Tapping a cell that holds exactly the selected type takes that gem back into stock.
        if (grid[row][col] == selectedType) {
            grid[row][col] = 0;
            count++;
        } else if (grid[row][col] == 0 && count > 0){
            // A gem is placed only on an empty cell and only while stock is left.
            grid[row][col] = selectedType;
            count--;
            moved = true;
        }

        // Update gem counts.
        for (int j = 0; j < gemTypes.length; j++) {
            // Every slot with the selected type gets the new count and label.
            if (gemTypes[j] == selectedType) {
                gemCounts[j] = count;
                cellViews[j].setText(String.valueOf(gemCounts[j]));
            }
        }

        // Check cell.
        if (moved) {
            // Only a placement checks for matches; taking a gem back does not.
            checkCell(col, row, true);
        }
    }

    /*
     * Scroll the board by the distance dragged since the last scroll event.
     */
    public void scrollBoard(float distanceX, float distanceY) {
        // Check horizontal scrolling.
        if (canScrollHorizontally) {
            // Set new location.
            int x = (int)(offsetX - distanceX);
            // Check limits.
            if (x > tileSize) {
                // The offset moves against the distance and is clamped to [viewWidth - boardWidth
                // - tileSize, tileSize], so the board can move at most one tile past either edge.
                // For example, a 480 px view with 10 columns of 64 px allows -224 to 64.
                x = tileSize;
            }
            if (x < viewWidth - (columns * tileSize) - tileSize) {
                x = viewWidth - (columns * tileSize) - tileSize;
            }
            offsetX = x;
            // Mark board as dirty.
            dirty = true;
        }
        // Check vertical scrolling.
        if (canScrollVertically) {
            // Set new location.
            int y = (int)(offsetY - distanceY);
            // Check limits.
            if (y > tileSize) {
                // Same clamp on the vertical axis, using viewHeight and rows.
                y = tileSize;
            }
            if (y < viewHeight - (rows * tileSize) - tileSize) {
                y = viewHeight - (rows * tileSize) - tileSize;
            }
            offsetY = y;
            // Mark board as dirty.
            dirty = true;
        }
    }

    /*
     * Compute all possible moves given the cell at (col, row) has changed.
     * This metod receives board coordinates.
     */
    private void checkCell(int col, int row, boolean userMove) {
        final int type = Math.abs(grid[row][col]);
        boolean moved = false;
        // Types 1 to 3 match in runs of 3, type 4 in runs of 4 and type 8 in runs of 5. Types 5 to
        // 7 match as 2x2 squares; any other value matches nothing.
        switch (type) {
            case 1:
            case 2:
            case 3:
                // Go for chains at row
                moved = collectRun(col, row, 3, type);
                break;
            case 4:
                // Go for chains at row
                moved = collectRun(col, row, 4, type);
                break;
            case 5:
            case 6:
            case 7:
                // Go for squares.
                moved = collectBlocks(type);
                break;
            case 8:
                // Go for chains at row
                moved = collectRun(col, row, 5, type);
                break;
        }

        // Play the put sound if no movements were detected.
        if (userMove && !moved && soundEnabled) {
            // The put sound plays only for a user placement that matched nothing.
            putSound.seekTo(0);
            putSound.start();
        }

        // Check level completion.
        checkLevelComplete();
    }

    /*
     * Collect the chain(s) in which (col, row) gem belongs.
     */
    private boolean collectRun(int col, int row, int length, int type) {
        // Create list with matched gems.
        final List matched = new ArrayList();
        // Scans the whole of row "row" and column "col", not only the chain holding the new gem.
        final List pushed = new ArrayList();
        // Start of the current chain, -1 when none.
        int chainStart = -1;

        // Scan the row to find chains.
        for (int j = 1; j <= columns; j++) {
            // Find the start of the chain.
            if (j != columns && grid[row][j] != 0 && Math.abs(grid[row][j]) == type && Math.abs(grid[row][j]) == Math.abs(grid[row][j - 1])) {
                // Mark the chain start if it is the first element.
                if (chainStart == -1) {
                    // j goes up to columns so that a chain ending in the last cell is closed when
                    // j == columns; the j != columns test keeps the read inside the row.
                    chainStart = j - 1;
                }
            } else if (chainStart != -1) {
                // The chain has ended.
                int chainEnd = j - 1;
                // chainEnd is the last cell that matched its left neighbour.
                final int chainLength = chainEnd - chainStart +1;
                Log.d("GemMoverBoard", "chainLength=" + chainLength);
                // If it is big enough, construct the move lists.
                if (chainLength >= length) {
                    // Add the chain to the move list.
                    for (int k = chainStart; k <= chainEnd; k++) {
                        // Matched gems are recorded with positive types, so they compare equal in
                        // queueClear.
                        matched.add(new Gem(Math.abs(grid[row][k]), k, row));
                    }
                    // Check if there is a chain extension to the left or right.
                    if (chainStart > 1 && chainStart != col && grid[row][chainStart - 1] != 0 && grid[row][chainStart - 2] == 0) {
                        // A non-empty cell just left of the chain, with an empty cell beyond it,
                        // is pushed one cell left; chainStart > 1 keeps chainStart - 2 in bounds.
                        // This is skipped when the chain starts at column col.
                        final Gem gem = new Gem(Math.abs(grid[row][chainStart - 1]), chainStart - 1, row);
                        gem.setDirection(Direction.LEFT);
                        pushed.add(gem);
                        chainStart--;
                    }
                    if (chainEnd < columns - 2 && chainEnd != col && grid[row][chainEnd + 1] != 0 && grid[row][chainEnd + 2] == 0) {
                        // The same push to the right; chainEnd < columns - 2 keeps chainEnd + 2 in
                        // bounds.
                        final Gem gem = new Gem(Math.abs(grid[row][chainEnd + 1]), chainEnd + 1, row);
                        gem.setDirection(Direction.RIGHT);
                        pushed.add(gem);
                        chainEnd++;
                    }
                }
                // Reset search for next chain.
                chainStart = -1;
            }
        }

        // Scan the column to find chains.
        for (int j = 1; j <= rows; j++) {
            // Find the start of the chain.
            if (j != rows && grid[j][col] != 0 && Math.abs(grid[j][col]) == type && Math.abs(grid[j][col]) == Math.abs(grid[j - 1][col])) {
                // Mark the chain start if it is the first element.
                if (chainStart == -1) {
                    // chainStart is -1 again here, because the last step of the row scan always
                    // closes an open chain.
                    chainStart = j - 1;
                }
            } else if (chainStart != -1) {
                // The chain has ended.
                int chainEnd = j - 1;
                // Calculate the chain length.
                final int chainLength = chainEnd - chainStart + 1;
                Log.d("GemMoverBoard", "chainLength=" + chainLength);
                // If it is big enough, construct the move lists.
                if (chainLength >= length) {
                    // Add the chain to the move list.
                    for (int k = chainStart; k <= chainEnd; k++) {
                        matched.add(new Gem(Math.abs(grid[k][col]), col, k));
                    }
                    // Check if there is a chain extension above or below.
                    if (chainStart > 1 && chainStart != row && grid[chainStart - 1][col] != 0 && grid[chainStart - 2][col] == 0) {
                        // The push upward, with the same bound and empty-cell rules as the row
                        // scan.
                        final Gem gem = new Gem(Math.abs(grid[chainStart - 1][col]), col, chainStart - 1);
                        gem.setDirection(Direction.UP);
                        pushed.add(gem);
                        chainStart--;
                    }
                    if (chainEnd < rows - 2 && chainEnd != row && grid[chainEnd + 1][col] != 0 && grid[chainEnd + 2][col] == 0) {
                        // The push downward, with the same rules.
                        final Gem gem = new Gem(Math.abs(grid[chainEnd + 1][col]), col, chainEnd + 1);
                        gem.setDirection(Direction.DOWN);
                        pushed.add(gem);
                        chainEnd++;
                    }
                }
                // Reset search for next chain.
                chainStart = -1;
            }
        }

        // If needed queue the movements.
        return queueClear(matched, pushed);
    }

    /*
     * Collect the squares of the given gem type.
     */
    private boolean collectBlocks(int gemType) {
        // Create list with matched gems.
        boolean moved = false;
        // cache holds one Gem per cell of this type, so neighbour links always point to a shared
        // instance.
        final List cache = new ArrayList();
        final List matched = new ArrayList();
        final List pushed = new ArrayList();
        
        // Process all the gems looking for neighbors.
        for (int row = 0; row < rows; row++) {
            // Scans the whole board, not only around the placed gem.
            for (int col = 0; col < columns; col++) {
                // If gem matches the one being tested, merge with existing or create a new one.
                if (Math.abs(grid[row][col]) == gemType) {
                    // Reuse gem if one exists.
                    final Gem gem = obtainGem(gemType, col, row, cache);

                    // Left.
                    if (col > 0 && Math.abs(grid[row][col - 1]) == gemType) {
                        // A link is set only once, and the neighbour gets the matching back link.
                        if (gem.left == null) {
                            gem.left = obtainGem(gemType, col - 1, row, cache);
                            gem.left.right = gem;
                        }
                    }

                    // Right.
                    if (col < columns - 1 && Math.abs(grid[row][col + 1]) == gemType) {
                        if (gem.right == null) {
                            gem.right = obtainGem(gemType, col + 1, row, cache);
                            gem.right.left = gem;
                        }
                    }

                    // Up.
                    if (row > 0 && Math.abs(grid[row - 1][col]) == gemType) {
                        if (gem.up == null) {
                            gem.up = obtainGem(gemType, col, row - 1, cache);
                            gem.up.down = gem;
                        }
                    }

                    // Down.
                    if (row < rows - 1 && Math.abs(grid[row + 1][col]) == gemType) {
                        if (gem.down == null) {
                            gem.down = obtainGem(gemType, col, row + 1, cache);
                            gem.down.up = gem;
                        }
                    }
                }
            }
        }

        // Check if we have enough cached gems to form a square.
        if (cache.size() >= 4) {
            // Iterate each gem on the list looking for a square.
            for (Iterator iterator = cache.iterator(); iterator.hasNext();) {
                // Fewer than 4 gems of this type cannot form a square.
                final Gem gem = (Gem)iterator.next();
                if (hasSquare(gem)) {
                    // Add to the list if it does not exist yet.
                    if (!matched.contains(gem)) {
                        // contains uses Gem.equals, so overlapping squares do not add the same
                        // cell twice.
                        matched.add(gem);
                    }
                    if (!matched.contains(gem.right)) {
                       matched.add(gem.right);
                    }
                    if (!matched.contains(gem.right.down)) {
                        matched.add(gem.right.down);
                    }
                    if (!matched.contains(gem.right.down.left)) {
                        matched.add(gem.right.down.left);
                    }
                }
            }
        }

        // Check if a square has at least four blocks.
        if (matched.size() >= 4) {
            // Check each one and make it fall towards its location if its free.
            for (Iterator iterator = matched.iterator(); iterator.hasNext();) {
                // On each side with no matched gem, a non-empty neighbour with an empty cell
                // beyond it is pushed one cell outward. The bounds (>= 2, <= size - 3) keep the
                // cell two away inside the grid.
                final Gem gem = (Gem)iterator.next();

                // Left.
                if ((gem.left == null || !matched.contains(gem.left))
                        && gem.getCol() >= 2 && grid[gem.getRow()][gem.getCol() - 1] != 0 && grid[gem.getRow()][gem.getCol() - 2] == 0) {
                    // Add the gem to the table.
                    final Gem newBlock = new Gem(Math.abs(grid[gem.getRow()][gem.getCol() - 1]), gem.getCol() - 1, gem.getRow());
                    newBlock.setDirection(Direction.LEFT);
                    pushed.add(newBlock);
                }

                // Right.
                if ((gem.right == null || !matched.contains(gem.right))
                        && gem.getCol() <= (columns - 3) && grid[gem.getRow()][gem.getCol() + 1] != 0 && grid[gem.getRow()][gem.getCol() + 2] == 0) {
                    // Add the gem to the table.
                    final Gem newBlock = new Gem(Math.abs(grid[gem.getRow()][gem.getCol() + 1]), gem.getCol() + 1, gem.getRow());
                    newBlock.setDirection(Direction.RIGHT);
                    pushed.add(newBlock);
                }

                // Up.
                if ((gem.up == null || !matched.contains(gem.up))
                        && gem.getRow() >= 2 && grid[gem.getRow() - 1][gem.getCol()] != 0 && grid[gem.getRow() - 2][gem.getCol()] == 0) {
                    // Add the gem to the table.
                    final Gem newBlock = new Gem(Math.abs(grid[gem.getRow() - 1][gem.getCol()]), gem.getCol(), gem.getRow() - 1);
                    newBlock.setDirection(Direction.UP);
                    pushed.add(newBlock);
                }

                // Down.
                if ((gem.down == null || !matched.contains(gem.down))
                        && gem.getRow() <= (rows - 3) && grid[gem.getRow() + 1][gem.getCol()] != 0 && grid[gem.getRow() + 2][gem.getCol()] == 0) {
                    // Add the gem to the table.
                    final Gem newBlock = new Gem(Math.abs(grid[gem.getRow() + 1][gem.getCol()]), gem.getCol(), gem.getRow() + 1);
                    newBlock.setDirection(Direction.DOWN);
                    pushed.add(newBlock);
                }
            }
            // If needed queue the movements.
            moved = queueClear(matched, pushed);
        }
        // True only when at least one square was found and queued.
        return moved;
    }

    /*
     * Search for a gem in a cache list or create a new one.
     */
    private Gem obtainGem(int type, int col, int row, List cache) {
        // Create new gem.
        Gem gem = new Gem(type, col, row);
        // Check if gem exists and reuse it.
        final int index = cache.indexOf(gem);
        // Gems are equal when type, column and row are equal, so an existing gem for the cell is
        // returned instead of the new one.
        if (index >= 0) {
            gem = (Gem)cache.get(index);
        } else {
            cache.add(gem);
        }
        // Return gem.
        return gem;
    }

    /*
     * Check the gem for square membership.
     */
    private boolean hasSquare(Gem gem) {
        // The gem is treated as the top-left corner. A gem at column 2, row 3 needs links to
        // (3,3), then (3,4), then (2,4).
        return gem.right != null && gem.right.down != null && gem.right.down.left != null;
    }

    /*
     * Setup the gems that will be cleared and those that will fall.
     */
    private boolean queueClear(List matched, List pushed) {
        // Do not add empty lists.
        boolean moved = false;
        // Nothing is queued when no gems matched.
        if (!matched.isEmpty()) {
            // Add them to the lists with synchronization. The drawing code uses these lists too.
            synchronized (lock) {
                // Add the gems to the clear list.
                toClear.addAll(matched);
                // Remove existing gems from their current position.
                toFall.removeAll(toClear);
                // A gem that is being cleared is dropped from the falling and pushed lists,
                // matched by type and position.
                pushed.removeAll(toClear);
                // Add the pushed gems to the fall list.
                if (!pushed.isEmpty()) {
                    toFall.addAll(pushed);
                }
            }
            // True as soon as gems are queued; the grid itself changes later in draw.
            moved = true;
        }
        return moved;
    }

    /*
     * Check board for a complete level.
     */
    private void checkLevelComplete() {
        // If we captured every block on the screen
        boolean isLevelComplete = true;
        // The level is complete only when every grid cell is 0. While matched gems still wait for
        // draw, their cells are non-zero.
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                if (grid[row][col] != 0) {
                    isLevelComplete = false;
                    // This leaves only the inner loop; the outer loop keeps scanning but the
                    // result stays the same.
                    break;
                }
            }
        }
        
        Log.d("GemMoverBoard", "isLevelCompleted=" + isLevelComplete);

        // Check for level completion
        if (isLevelComplete) {
            // Set the next level and save.
            final SharedPreferences.Editor editor = context.getSharedPreferences("key.level", Context.MODE_PRIVATE).edit();
            // Stores the next level before notifying, so the next load of the level starts there.
            editor.putInt("key.current.level", ++level);
            // setLevelListener must have been called before a move can empty the board.
            editor.commit();
            // Notify sequence.
            levelListener.run();
        }
    }

    /*
     * On click listener for gem info.
     */
    @Override
    public void onClick(View view) {
        if (cellViews != null) {
            for (int j = 0; j < cellViews.length; j++) {
                if (view == cellViews[j]) {
                    // Clicking the slot type that is already selected does nothing.
                    if (selectedType != gemTypes[j]) {
                        selectedType = gemTypes[j];
                        cellViews[j].setBackgroundColor(0xaaaaaaaa);
                        // The old highlight is cleared only when a different view gets the
                        // selection.
                        if (selectedView != null && selectedView != view) {
                            selectedView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        selectedView = cellViews[j];
                    }
                }
            }
        }
    }

    /*
     * On long click listener for gem info.
     */
    @Override
    public boolean onLongClick(View view) {
        if (cellViews != null) {
            for (int j = 0; j < cellViews.length; j++) {
               if (view == cellViews[j] && gemTypes[j] > 0) {
                   showGemInfo(gemTypes[j]);
               }
            }
            // Returning false leaves the long press unconsumed, so the click listener can still
            // fire on release.
            return false;
        }
        return false;
    }

    /*
     * Show gem info dialog.
     */
    private void showGemInfo(int type) {
        // Determine kind of gem.
        int index = 0;
        // Maps a gem type to a row of LEVEL_TABLE. Types 5 to 7 share row 4, type 8 uses row 5, and
        // any other value uses row 1.
        switch (type) {
            case 1:
                index = 2;
                break;
            case 2:
                index = 1;
                break;
            case 3:
                index = 0;
                break;
            case 4:
                index = 3;
                break;
            case 5:
            case 6:
            case 7:
                index = 4;
                break;
            case 8:
                index = 5;
                break;
            default:
                index = 1;
                break;
        }

        // Show dialog with item info: name, description and icon.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Columns 1, 2 and 3 of the row give the title, the message and the icon.
        builder.setTitle(GameBoardActivity.LEVEL_TABLE[index][1]);
        builder.setMessage(GameBoardActivity.LEVEL_TABLE[index][2]);
        builder.setIcon(GameBoardActivity.LEVEL_TABLE[index][3]);
        // The OK button only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, new DismissListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
}
