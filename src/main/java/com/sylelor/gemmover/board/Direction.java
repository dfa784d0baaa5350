package com.sylelor.gemmover.board;

/**
 * Enumerate the available move directions.
 *
 */
enum Direction {
    /**
     * One-cell push direction that Gem.startMove uses to pick the target cell.
     */
    LEFT, UP, RIGHT, DOWN
}
