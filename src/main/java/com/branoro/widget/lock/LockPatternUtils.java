package com.branoro.widget.lock;

import java.util.List;

/**
 * Turns a drawn pattern into its stored form.
 */
public class LockPatternUtils {

    /**
     * The cells as digits of their index in the 3x3 grid (row * 3 + column), in drawing order:
     * an L from the top left down and across gives "0367".
     */
    public static String convertToSequence(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sequence = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            sequence.append(cell.getRow() * 3 + cell.getColumn());
        }
        return sequence.toString();
    }
}
