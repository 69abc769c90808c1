// Stand-in for com.amnix.materiallockview.MaterialLockView (the MaterialLockView library, not served
// by any registry): the 3x3 unlock-pattern view of LockActivity and LockSettingActivity.
package com.amnix.materiallockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Touching a dot starts a pattern, moving over further dots adds them (a dot passed over in a
 * straight line between two chosen dots is added too), and lifting the finger ends it. The pattern
 * is reported as a string with one digit per cell: 1 2 3 for the top row, 4 5 6 for the middle
 * row, 7 8 9 for the bottom row, in the order drawn (an L from the top left down and right is
 * "14789").
 */
public class MaterialLockView extends View {

    private static final int SIZE = 3;
    private static final int COLOR_IDLE = Color.parseColor("#9e9e9e");
    private static final int COLOR_CORRECT = Color.parseColor("#2196f3");
    private static final int COLOR_WRONG = Color.parseColor("#f44336");

    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] chosen = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean patternInProgress;
    private float touchX = -1;
    private float touchY = -1;

    public MaterialLockView(Context context) {
        this(context, null);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** One dot of the grid; row and column run 0 to 2 from the top left. */
    public static final class Cell {
        final int row;
        final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** How the drawn pattern is coloured: Correct while drawing and when accepted, Wrong when refused. */
    public enum DisplayMode {
        Correct, Wrong
    }

    /** Callbacks for the pattern; every method does nothing unless overridden. */
    public abstract static class OnPatternListener {
        public void onPatternStart() {
        }

        public void onPatternCleared() {
        }

        public void onPatternCellAdded(List<Cell> pattern, String SimplePattern) {
        }

        public void onPatternDetected(List<Cell> pattern, String SimplePattern) {
        }
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        listener = onPatternListener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /** Removes the pattern from the view and goes back to the Correct mode; no callback. */
    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    /** In stealth mode the chosen dots and lines are not shown, except in the Wrong mode. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    private void resetPattern() {
        pattern.clear();
        for (boolean[] row : chosen) {
            Arrays.fill(row, false);
        }
        displayMode = DisplayMode.Correct;
        patternInProgress = false;
    }

    private String patternString() {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) {
            sb.append(cell.row * SIZE + cell.column + 1);
        }
        return sb.toString();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private float dotRadius() {
        return Math.min(cellWidth(), cellHeight()) / 10f;
    }

    /** The cell whose hit circle (a third of the cell around its centre) holds the point, or null. */
    private Cell cellAt(float x, float y) {
        float hitRadius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    /** Adds the cell under the point (and a skipped cell between it and the last one) if new. */
    private void addHit(float x, float y) {
        Cell hit = cellAt(x, y);
        if (hit == null || chosen[hit.row][hit.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = hit.row - last.row;
            int dColumn = hit.column - last.column;
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                int midRow = last.row + dRow / 2;
                int midColumn = last.column + dColumn / 2;
                if (!chosen[midRow][midColumn]) {
                    addCell(new Cell(midRow, midColumn));
                }
            }
        }
        addCell(hit);
    }

    private void addCell(Cell cell) {
        chosen[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern), patternString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                touchX = x;
                touchY = y;
                if (cellAt(x, y) != null) {
                    patternInProgress = true;
                    if (listener != null) {
                        listener.onPatternStart();
                    }
                    addHit(x, y);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                moveTo(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (patternInProgress && !pattern.isEmpty()) {
                    patternInProgress = false;
                    if (listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern), patternString());
                    }
                }
                patternInProgress = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (patternInProgress) {
                    resetPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private void moveTo(float x, float y) {
        touchX = x;
        touchY = y;
        if (!patternInProgress && cellAt(x, y) != null) {
            // A drag that began between the dots starts the pattern at the first dot it reaches.
            patternInProgress = true;
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        if (patternInProgress) {
            addHit(x, y);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (240 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec),
                resolveSize(preferred, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int pathColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        float radius = dotRadius();

        if (showPath && !pattern.isEmpty()) {
            linePaint.setColor(pathColor);
            linePaint.setAlpha(128);
            linePaint.setStrokeWidth(radius);
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1);
                Cell b = pattern.get(i);
                canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row),
                        linePaint);
            }
            if (patternInProgress) {
                Cell last = pattern.get(pattern.size() - 1);
                canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
            }
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean lit = showPath && chosen[row][column];
                dotPaint.setColor(lit ? pathColor : COLOR_IDLE);
                canvas.drawCircle(centerX(column), centerY(row), lit ? radius * 1.5f : radius, dotPaint);
            }
        }
    }
}
