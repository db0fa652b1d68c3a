/*
 * Draws one of a fixed set of line icons, chosen by a type string, in a single colour. Shapes are
 * given on a 24-unit grid that onDraw scales and centres inside the view. Unknown types draw a
 * chevron.
 */
package ir.brironex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class IconView extends View {
    private final String type;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public IconView(Context context, String type, int color) {
        super(context);
        this.type = type;
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 24-unit grid spans 49% of the shorter side, centred: a 100x100 view gives scale 49,
        // a 25.5 px offset and about 2.04 px per unit.
        float scale = Math.min(getWidth(), getHeight()) * .49F;
        canvas.save();
        canvas.translate((getWidth() - scale) / 2F, (getHeight() - scale) / 2F);
        canvas.scale(scale / 24F, scale / 24F);
        paint.setColor(color);
        // This width is in grid units, so strokes thicken with the view after canvas.scale.
        paint.setStrokeWidth(1.8F);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        // type must not be null, because switching on a null String throws NullPointerException.
        switch (type) {
            case "home":
                path.moveTo(2, 11);
                path.lineTo(12, 3);
                path.lineTo(22, 11);
                path.moveTo(5, 10);
                path.lineTo(5, 21);
                path.lineTo(19, 21);
                path.lineTo(19, 10);
                canvas.drawPath(path, paint);
                break;
            case "qr":
                canvas.drawRect(2, 2, 9, 9, paint);
                canvas.drawRect(15, 2, 22, 9, paint);
                canvas.drawRect(2, 15, 9, 22, paint);
                canvas.drawLine(15, 15, 18, 15, paint);
                canvas.drawLine(18, 15, 18, 22, paint);
                canvas.drawLine(22, 18, 22, 22, paint);
                canvas.drawLine(15, 22, 18, 22, paint);
                break;
            case "clipboard":
                canvas.drawRoundRect(5, 4, 20, 22, 2, 2, paint);
                // FILL applies only to this draw, since the next onDraw sets STROKE again before
                // the switch.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(9, 1, 15, 7, 2, 2, paint);
                break;
            case "settings":
                canvas.drawCircle(12, 12, 4, paint);
                canvas.drawCircle(12, 12, 9, paint);
                for (int i = 0; i < 8; i++) {
                    canvas.save();
                    // Each of the eight ticks is the same 0..3 segment rotated in 45-degree steps
                    // about the centre. The save/restore pair keeps the rotations from adding up.
                    // Each tick ends at y 3, where the radius-9 circle begins.
                    canvas.rotate(i * 45, 12, 12);
                    canvas.drawLine(12, 0, 12, 3, paint);
                    canvas.restore();
                }
                break;
            case "refresh":
                // A 285-degree open arc starting at 40 degrees, with an arrowhead corner at the
                // top right.
                canvas.drawArc(3, 3, 21, 21, 40, 285, false, paint);
                path.moveTo(21, 3);
                path.lineTo(21, 9);
                path.lineTo(15, 9);
                canvas.drawPath(path, paint);
                break;
            case "plus":
                canvas.drawLine(12, 4, 12, 20, paint);
                canvas.drawLine(4, 12, 20, 12, paint);
                break;
            case "servers":
                canvas.drawRoundRect(3, 3, 21, 10, 2, 2, paint);
                canvas.drawRoundRect(3, 14, 21, 21, 2, 2, paint);
                canvas.drawCircle(7, 6.5F, .6F, paint);
                canvas.drawCircle(7, 17.5F, .6F, paint);
                break;
            case "bolt":
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(14, 1);
                path.lineTo(5, 14);
                path.lineTo(11, 14);
                path.lineTo(9, 23);
                path.lineTo(20, 9);
                path.lineTo(13, 9);
                path.close();
                canvas.drawPath(path, paint);
                break;
            default:
                canvas.drawLine(7, 4, 16, 12, paint);
                canvas.drawLine(16, 12, 7, 20, paint);
                break;
        }
        // Undoes the translate and scale, so the grid transform does not reach anything drawn
        // after this view.
        canvas.restore();
    }
}
