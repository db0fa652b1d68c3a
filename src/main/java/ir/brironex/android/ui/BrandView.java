/*
 * Draws the brand mark as a custom view. When powered, it layers a pulsing radial glow, a filled
 * and outlined face shape, a spinning arc while busy and a fading ring while connected. The logo
 * bitmap is always drawn on top. The public fields are read on every onDraw, so a change shows on
 * the next draw. onTouchEvent adds press scaling.
 */
package ir.brironex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import ir.brironex.android.R;

public final class BrandView extends View {
    private final Bitmap logo;
    /**
     * One Paint serves every layer, so each step sets its own style, shader, colour and width
     * first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean power;
    public boolean motion = true;
    public boolean busy;
    public boolean connected;
    public int accent = 0xffffb52e;
    public int surface = 0xff211b14;
    public int ink = 0xfff2ece1;
    public String geometry = "circle";

    public BrandView(Context context, boolean power) {
        super(context);
        this.power = power;
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.brironex_mark);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        // Example: a 200x300 view gives cx 100, cy 150 and radius 80, so the 1.24-radius glow
        // (99.2) still fits the 100 px half-width.
        float radius = Math.min(cx, cy) * .80F;
        long time = SystemClock.uptimeMillis();
        // Maps the sine of uptime to 0..1, one cycle about every 5.3 s (2π·850 ms); with motion
        // off it is fixed at .35.
        float pulse = motion ? (float) ((Math.sin(time / 850D) + 1D) / 2D) : .35F;
        int glowColor = connected ? 0xff83d3a0 : accent;
        if (power) {
            paint.setStyle(Paint.Style.FILL);
            // Glow alpha runs from 18 at pulse 0 to 38 at pulse 1, fading to transparent at the
            // circle's edge.
            paint.setShader(new RadialGradient(cx, cy, radius * 1.24F, new int[]{
                    (Math.round((.07F + pulse * .08F) * 255F) << 24) | (glowColor & 0x00ffffff),
                    0
            }, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius * 1.24F, paint);
            // Cleared so the face fill below uses the surface colour instead of the gradient.
            paint.setShader(null);
            Path geometryPath = face(cx, cy, radius);
            paint.setColor(surface);
            canvas.drawPath(geometryPath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * .018F);
            paint.setColor((glowColor & 0x00ffffff) | 0x80000000);
            canvas.drawPath(geometryPath, paint);
            if (busy) {
                paint.setStrokeWidth(radius * .036F);
                paint.setColor(glowColor);
                // (time % 1800) / 5 spans 0 to 359.8 degrees, so the fixed 95-degree arc makes one
                // turn every 1.8 s.
                canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius,
                        (time % 1800L) / 5F, 95F, false, paint);
            }
            if (connected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2F);
                // As pulse rises, the ring grows from 1.03 to 1.20 radii while its alpha falls
                // from 80 to 0.
                int alpha = Math.round((1F - pulse) * 80F) << 24;
                paint.setColor(alpha | (glowColor & 0x00ffffff));
                canvas.drawCircle(cx, cy, radius * (1.03F + pulse * .17F), paint);
            }
        }
        // Reset because the outline and arc steps leave the paint in STROKE; the opaque colour
        // keeps the bitmap at full alpha.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        // Powered, the logo is .84 radius wide (67.2 px in the example); unpowered, it is .83 of
        // the shorter side (166 px).
        float mark = power ? radius * .84F : Math.min(getWidth(), getHeight()) * .83F;
        canvas.drawBitmap(logo, null, new RectF(cx - mark / 2F, cy - mark / 2F,
                cx + mark / 2F, cy + mark / 2F), paint);

        // Each frame schedules the next, every 24 ms while busy and every 48 ms otherwise. The
        // chain stops once power or motion is off or the view is hidden, and a later invalidate
        // restarts it.
        if (power && motion && isShown() && getWindowVisibility() == VISIBLE) {
            postInvalidateDelayed(busy ? 24L : 48L);
        }
    }

    private Path face(float cx, float cy, float radius) {
        Path path = new Path();
        switch (geometry) {
            case "rounded": {
                float corner = radius * .30F;
                path.addRoundRect(cx - radius, cy - radius, cx + radius, cy + radius,
                        corner, corner, Path.Direction.CW);
                break;
            }
            case "hexagon":
                for (int i = 0; i < 6; i++) {
                    // Starting at -90 degrees puts the first vertex at the top; each step turns 60
                    // degrees.
                    double angle = Math.PI / 3D * i - Math.PI / 2D;
                    float x = cx + radius * (float) Math.cos(angle);
                    float y = cy + radius * (float) Math.sin(angle);
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.close();
                break;
            case "shield":
                path.moveTo(cx, cy - radius);
                path.lineTo(cx + radius, cy - radius * .60F);
                path.lineTo(cx + radius * .85F, cy + radius * .35F);
                path.quadTo(cx + radius * .60F, cy + radius * .80F, cx, cy + radius);
                path.quadTo(cx - radius * .60F, cy + radius * .80F, cx - radius * .85F, cy + radius * .35F);
                path.lineTo(cx - radius, cy - radius * .60F);
                path.close();
                break;
            default:
                path.addCircle(cx, cy, radius, Path.Direction.CW);
                break;
        }
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (power && motion) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Shrinks to 94% in 100 ms on touch-down; release or cancel springs back in 230 ms
                // with overshoot.
                animate().scaleX(.94F).scaleY(.94F).setDuration(100).start();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                animate().scaleX(1F).scaleY(1F).setDuration(230)
                        .setInterpolator(new OvershootInterpolator()).start();
            }
        }
        return super.onTouchEvent(event);
    }
}
