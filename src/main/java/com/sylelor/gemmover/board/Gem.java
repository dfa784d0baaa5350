package com.sylelor.gemmover.board;

/**
 * Gem element in board.
 * 
 */
public class Gem {

    /** Gem type. */
    private int type;

    /** Gem tile position in the board. */
    private int col;
    /**
     * The board cell; it moves to the target only when the animation finishes.
     */
    private int row;

    /** Gem destination in the board. Only set when moving. */
    private int targetCol;
    private int targetRow;

    /** Gem position in the screen. */
    private float curX;
    private float curY;
    
    /** Animation duration and start and target positions in the screen. */
    private long moveDuration;
    private float startX;
    private float startY;
    private float targetX;
    private float targetY;

    /** Gem size in pixels. */
    public static int tileSize;

    /** Animation duration. */
    public static int durationMs = 500;

    /** Links to the matching neighbour gems. */
    public Gem left;
    /**
     * Set only by GemBoard.collectBlocks, always in pairs, so a.right == b implies b.left == a.
     */
    public Gem up;
    public Gem right;
    public Gem down;

    /** Move direction. */
    private Direction dir;

    /** Animating flag. */
    private boolean animating;

    /**
     * Gems created here start with no direction; setDirection must come before startMove.
     */
    public Gem(int type, int col, int row) {
        this.type = type;
        this.col = col;
        this.row = row;
    }

    public void startMove() {
        // Compute new target position.
        targetCol = col;
        targetRow = row;
        // A switch on a null direction throws NullPointerException.
        switch (dir) {
            case LEFT:
                targetCol = col -1;
                break;
            case UP:
                targetRow = row -1;
                break;
            case RIGHT:
                targetCol = col + 1;
                break;
            case DOWN:
                targetRow = row + 1;
                break;
        }

        // Start animation.
        animating = true;
        moveDuration = durationMs;
        startX = col * tileSize;
        startY = row * tileSize;
        targetX = targetCol * tileSize;
        targetY = targetRow * tileSize;
    }

    /**
     * Update the screen position for the elapsed time.
     */
    public void advance(long elapsed) {
        if (animating) {
            if (elapsed < moveDuration) {
                // Advance.
                float progress = (float)elapsed / moveDuration;
                curX = startX + (progress * (targetX - startX));
                curY = startY + (progress * (targetY - startY));
            } else {
                // Stop.
                animating = false;
                curX = targetX;
                curY = targetY;
                // Set final position.
                col = targetCol;
                row = targetRow;
            }
        } else {
            // When not moving, the gem's screen position comes straight from its cell.
            curX = col * tileSize;
            curY = row * tileSize;
        }
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * @return Returns the col.
     */
    public int getCol() {
        return col;
    }

    /**
     * @return Returns the row.
     */
    public int getRow() {
        return row;
    }

    /**
     * @return Returns the animating.
     */
    public boolean isAnimating() {
        return animating;
    }

    /**
     * @return Returns the curX.
     */
    public float getX() {
        return curX;
    }

    /**
     * @return Returns the curY.
     */
    public float getY() {
        return curY;
    }

    /**
     * @param dir the dir to set
     */
    public void setDirection(Direction dir) {
        this.dir = dir;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses type, column and row and ignores links and animation state. hashCode packs
        // the same fields: type 3, col 2, row 1 give 3 + 512 + 65536 = 66051.
        boolean isEqual  = false;
        if (obj != null && obj instanceof Gem) {
            final Gem gem = (Gem)obj;
            // We assume only one gem per tile.
            if  (gem.type == this.type && gem.col == this.col && gem.row == this.row) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Encode data in hashcode.
        return type + (col << 8) + (row << 16);
    }

}
