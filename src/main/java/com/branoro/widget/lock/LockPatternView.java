/*
 * Tracks a finger across a 3x3 grid of dots, collects the dots it passes as an ordered pattern and
 * draws that pattern. onTouchEvent starts a pattern on down. On each move detectCell finds the dot
 * under the finger, and addCell and appendCell add it along with any middle dot it jumped over.
 * The listener hears of every added cell, then gets one call on up or cancel. mPattern holds the
 * drawing order and mPatternDrawLookup holds the same cells as a grid of flags; both must change
 * together, because detectCell and onDraw read only the flags. The display mode only picks the
 * colour: setDisplayMode and setPattern set it, and clearPattern resets it to Correct.
 */
package com.branoro.widget.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The 3x3 dot grid on which a lock pattern is drawn by sliding over the dots. The listener hears
 * the start, each added cell, the finished pattern and a clear; the display mode colours the
 * drawn pattern as right or wrong.
 */
public class LockPatternView extends View {

    /**
     * Only Wrong changes the drawing; onDraw colours Correct and Animate alike.
     */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    /**
     * Called from onTouchEvent in this order: start, one cell-added call per cell, then detected
     * on up (cleared if no dot was hit) or cleared on cancel.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        /**
         * Receives a read-only copy of the pattern so far, so a kept list does not change as later
         * cells are added.
         */
        void onPatternCellAdded(List<Cell> pattern);

        /**
         * Receives a modifiable copy of the finished pattern, which is never empty here.
         */
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * One dot of the grid.
     */
    public static class Cell {
        private final int row;
        private final int column;

        /**
         * Nine shared instances built once, so of() with the same row and column always returns
         * the same object.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * Row and column must each be 0 to 2; any other value indexes outside CELLS and throws.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    private static final int COLOR_NORMAL = Color.parseColor("#cccccc");
    private static final int COLOR_CORRECT = Color.parseColor("#3399ff");
    private static final int COLOR_WRONG = Color.parseColor("#ff4444");

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * True exactly for the cells in mPattern; it keeps a cell from being picked twice and tells
     * onDraw which dots to colour.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[3][3];
    private OnPatternListener mOnPatternListener;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    private boolean mPatternInProgress = false;
    private boolean mEnableHapticFeedback = true;
    /**
     * Last finger position, used as the loose end of the line while a pattern is in progress; -1
     * before the first touch.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        invalidate();
    }

    /**
     * Shows the given pattern, e.g. on a small preview grid.
     */
    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        // Replaces the pattern without any listener call and leaves the in-progress state as it
        // is; the list must not be null.
        mPattern.clear();
        mPattern.addAll(pattern);
        clearPatternDrawLookup();
        for (Cell cell : pattern) {
            mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
        }
        setDisplayMode(displayMode);
    }

    public void clearPattern() {
        mPattern.clear();
        clearPatternDrawLookup();
        // Resetting the mode means a Wrong colouring lasts only until the next touch starts a new
        // pattern.
        mPatternDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private void clearPatternDrawLookup() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
    }

    /**
     * With 300 px of width and no padding, a cell is 100 px wide and column 1 centres at 100 + 50
     * = 150.
     */
    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerXForColumn(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerYForRow(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /**
     * The cell whose dot lies under the point (within a third of the cell around its centre), or
     * null.
     */
    private Cell detectCell(float x, float y) {
        // A third of the smaller cell side, so for 100 x 120 px cells a touch within 33.3 px of a
        // centre counts; that is twice the dot radius used in onDraw.
        float hitRadius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerXForColumn(column);
                float dy = y - centerYForRow(row);
                // Dots already in the pattern are skipped, so each cell joins at most once and a
                // finger resting on the last dot adds nothing.
                if (dx * dx + dy * dy <= hitRadius * hitRadius && !mPatternDrawLookup[row][column]) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        // A dot skipped over on the straight line between two picked dots is picked as well.
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // Only jumps of 0 or 2 rows and 0 or 2 columns can pass over a dot; a jump with a step
            // of 1 in it, such as 2 rows and 1 column, has no middle dot.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                // From (0,0) to (2,2) this gives the middle cell (1,1), which is added before
                // (2,2) unless it is already drawn.
                int middleRow = last.getRow() + dRow / 2;
                int middleColumn = last.getColumn() + dColumn / 2;
                if ((dRow % 2 == 0) && (dColumn % 2 == 0) && !mPatternDrawLookup[middleRow][middleColumn]) {
                    appendCell(Cell.of(middleRow, middleColumn));
                }
            }
        }
        appendCell(cell);
    }

    /**
     * Each added cell, whether picked or filled in, sets its flag, vibrates if enabled and
     * notifies the listener.
     */
    private void appendCell(Cell cell) {
        mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
        mPattern.add(cell);
        if (mEnableHapticFeedback) {
            // FLAG_IGNORE_GLOBAL_SETTING lets the view's own switch decide rather than the system
            // haptic setting.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(Collections.unmodifiableList(new ArrayList<Cell>(mPattern)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch always discards the old pattern and its colouring first.
                clearPattern();
                mPatternInProgress = true;
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternStart();
                }
                Cell first = detectCell(x, y);
                if (first != null) {
                    addCell(first);
                }
                mInProgressX = x;
                mInProgressY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves after a cancel, or without a preceding down, are consumed but ignored.
                if (mPatternInProgress) {
                    Cell cell = detectCell(x, y);
                    if (cell != null) {
                        addCell(cell);
                    }
                    mInProgressX = x;
                    mInProgressY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        if (mPattern.isEmpty()) {
                            mOnPatternListener.onPatternCleared();
                        } else {
                            // After up the pattern stays on screen, without the line to the
                            // finger, until clearPattern or the next down.
                            mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                        }
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    // Unlike up, a cancel drops the pattern before reporting it cleared.
                    clearPattern();
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternCleared();
                    }
                }
                return true;
            default:
                // Other actions are not handled, so the view returns false for them.
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dot radius is a sixth of the smaller cell side (16.7 px for 100 px cells), and the
        // line is half that wide.
        float radius = Math.min(cellWidth(), cellHeight()) / 6f;
        int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (!mPattern.isEmpty()) {
            mPathPaint.setColor(activeColor);
            mPathPaint.setStrokeWidth(radius / 2f);
            Path path = new Path();
            // The path joins cell centres in pattern order.
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                float cx = centerXForColumn(cell.getColumn());
                float cy = centerYForRow(cell.getRow());
                if (i == 0) {
                    path.moveTo(cx, cy);
                } else {
                    path.lineTo(cx, cy);
                }
            }
            // While drawing is in progress, the path runs on to the finger.
            if (mPatternInProgress) {
                path.lineTo(mInProgressX, mInProgressY);
            }
            canvas.drawPath(path, mPathPaint);
        }

        // Dots are drawn after the path so they sit on top of it.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                mDotPaint.setColor(mPatternDrawLookup[row][column] ? activeColor : COLOR_NORMAL);
                canvas.drawCircle(centerXForColumn(column), centerYForRow(row), radius, mDotPaint);
            }
        }
    }
}
