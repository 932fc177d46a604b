/*
 * Draws one named line icon ("back", "chevron", "check", "people", "info") with Canvas paths in a
 * single colour, scaled to the view's padded area.
 */
package com.dorlanix.tftpatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class UiIconView extends View {
    private final String name;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    UiIconView(Context context, String name, int color) {
        super(context);
        this.name = name;
        // Every icon is drawn as a stroke with round caps and joins, so a shape stays an outline
        // and never fills.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // Takes the smaller of the padded width and height, so the icon stays square and sits at
        // the top-left of the padded area.
        float size = Math.min(getWidth() - left - getPaddingRight(), getHeight() - top - getPaddingBottom());
        if (size <= 0) return;
        canvas.save();
        canvas.translate(left, top);
        // Path coordinates are on a 24 by 24 grid; the scale maps that grid to the size, and the
        // stroke scales too, so at 48 pixels a 2-unit stroke is 4 pixels wide.
        canvas.scale(size / 24f, size / 24f);
        paint.setStrokeWidth(2f);
        Path path = new Path();
        switch (name) {
            case "back":
                path.moveTo(15, 5); path.lineTo(8, 12); path.lineTo(15, 19);
                break;
            case "chevron":
                path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19);
                break;
            case "check":
                path.moveTo(5, 12.5f); path.lineTo(10, 17.5f); path.lineTo(19, 7);
                break;
            case "people":
                // Circles are drawn straight to the canvas with the same paint; the path holds
                // only the lines and curves.
                canvas.drawCircle(9, 8, 3.5f, paint);
                canvas.drawCircle(17, 9, 2.5f, paint);
                path.moveTo(3, 20); path.quadTo(9, 11, 15, 20);
                path.moveTo(15.5f, 14.5f); path.quadTo(19.5f, 14, 21, 19);
                break;
            case "info":
                canvas.drawCircle(12, 12, 9, paint);
                path.moveTo(12, 11); path.lineTo(12, 17);
                // A 0.1-unit segment with round caps draws the dot of the info mark.
                path.moveTo(12, 7.5f); path.lineTo(12, 7.6f);
                break;
            default:
                // An unknown name leaves the path empty, so nothing is drawn.
                break;
        }
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
