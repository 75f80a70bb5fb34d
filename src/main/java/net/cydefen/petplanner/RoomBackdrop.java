/*
 * Paints a night sky as a Drawable, sizing every shape as a fraction of the current bounds so it
 * scales to any view. onBoundsChange builds the four-stop diagonal gradient once per size. draw
 * uses that gradient, then adds two translucent glows, a crescent and twenty stars. Nothing is
 * drawn until non-empty bounds have produced the gradient.
 */
package net.cydefen.petplanner;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Night-sky backdrop: gradient, soft glows, a crescent moon and scattered stars,
// drawn as vectors at any size.
final class RoomBackdrop extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    Shader sky;

    @Override protected void onBoundsChange(Rect bounds) {
        if (bounds.width() > 0 && bounds.height() > 0) {
            // Zero-width or zero-height bounds keep the previous shader; the stops sit at 0, 30%,
            // 66% and 100% of the diagonal.
            sky = new LinearGradient(0, 0, bounds.width(), bounds.height(),
                    new int[]{0xFF32244F, 0xFF57437D, 0xFF886AA2, 0xFFC599B3},
                    new float[]{0f, .3f, .66f, 1f}, Shader.TileMode.CLAMP);
        }
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (sky == null) return; // no bounds yet — nothing sensible to draw
        float w = bounds.width(), h = bounds.height();
        paint.setShader(sky);
        canvas.drawRect(bounds, paint);
        paint.setShader(null);

        // Soft glows.
        paint.setColor(0x33F7B9DD);
        canvas.drawCircle(w * .84f, h * .21f, w * .18f, paint);
        paint.setColor(0x447E6EB9);
        // This glow's radius is 59% of the width and it is centred near the left edge, so much of
        // it falls outside the bounds.
        canvas.drawCircle(w * .06f, h * .62f, w * .59f, paint);

        // Crescent moon: a light disc partly covered by a darker one.
        paint.setColor(0xFFFBE0BC);
        canvas.drawCircle(w * .85f, h * .085f, w * .065f, paint);
        paint.setColor(0xFF4B396D);
        canvas.drawCircle(w * .878f, h * .068f, w * .058f, paint);

        // Stars: a fixed scatter, every fifth one larger and brighter.
        for (int i = 0; i < 20; i++) {
            // Fixed multipliers taken modulo 100 and 94 give the same scatter on every draw: i = 1
            // gives x at 60% of the width and y at 37% of the height, and y never goes past 93%.
            float sx = (i * 43 + 17) % 100 * w / 100f, sy = (i * 31 + 6) % 94 * h / 100f;
            // Stars 0, 5, 10 and 15 get a size of 1.1% of the width; the others get 0.4%.
            float size = (i % 5 == 0 ? .011f : .004f) * w;
            paint.setColor(i % 5 == 0 ? 0xFFF8DCAD : 0x9FFCE7FF);
            path.reset();
            // Eight vertices alternate between tips and slightly uneven inner points to make a
            // four-pointed star.
            path.moveTo(sx, sy - size); path.lineTo(sx + size * .38f, sy - size * .32f); path.lineTo(sx + size, sy);
            path.lineTo(sx + size * .38f, sy + size * .25f); path.lineTo(sx, sy + size); path.lineTo(sx - size * .28f, sy + size * .29f);
            path.lineTo(sx - size, sy); path.lineTo(sx - size * .32f, sy - size * .28f); path.close();
            canvas.drawPath(path, paint);
        }
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    /**
     * The opaque gradient rectangle covers the whole bounds, so the drawable reports itself as
     * opaque.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
