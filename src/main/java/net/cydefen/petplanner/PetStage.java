/*
 * Builds a stage panel from three stacked children: a full-size painted scene, a 142 dp pet view
 * anchored bottom-centre, and a text bubble near the top. The room index is passed to both the
 * scene and the pet, and the scene picks its sky colours from it. The bubble text comes from the
 * static PetCue state. The cue runnable is registered with PetCue.add while the view is attached
 * and removed on detach, and refresh reads PetCue.words each time it runs.
 */
package net.cydefen.petplanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

// Scenery behind the pet, with a speech bubble on top showing the latest reply.
final class PetStage extends FrameLayout {
    final PetView pet;
    final TextView bubble;
    /**
     * The cue is stored once so that the object passed to PetCue.add is the same one later passed
     * to PetCue.remove; a fresh method reference each time is not guaranteed to be equal.
     */
    final Runnable cue = this::refresh;

    PetStage(Context context, int room) {
        super(context);
        // Let the pet draw outside its own bounds.
        setClipChildren(false);
        // -1 is MATCH_PARENT, so the scenery fills the stage; being added first, it is drawn
        // beneath the pet and the bubble.
        addView(new Scenery(context, room), new LayoutParams(-1, -1));
        pet = new PetView(context, room);
        LayoutParams petLayout = new LayoutParams(dp(142), dp(142), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        petLayout.bottomMargin = dp(15);
        addView(pet, petLayout);
        bubble = new TextView(context);
        bubble.setTextColor(0xFF3C2B59);
        bubble.setTextSize(13f);
        bubble.setGravity(Gravity.CENTER);
        bubble.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // A polite live region lets accessibility services announce new bubble text without
        // interrupting the current speech.
        bubble.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        bubble.setMaxLines(3);
        bubble.setEllipsize(TextUtils.TruncateAt.END);
        bubble.setMaxWidth(dp(270));
        bubble.setPadding(dp(14), dp(7), dp(14), dp(7));
        bubble.setBackground(pill(context, 0xFFFDF9FF, 14, 0xFFE7D9FA));
        // -2 is WRAP_CONTENT, so the bubble sizes to its text, up to the 270 dp maximum width and
        // three lines; added last, it sits above the pet.
        LayoutParams sayLayout = new LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        sayLayout.topMargin = dp(9);
        sayLayout.leftMargin = dp(12);
        sayLayout.rightMargin = dp(12);
        addView(bubble, sayLayout);
    }

    void refresh() {
        String reply = PetCue.words;
        // An empty reply shows a fixed prompt; otherwise the reply passes through
        // PetCue.shortReply, and the TextView still ellipsizes anything past three lines.
        bubble.setText(reply.isEmpty() ? "叫我聊聊今天的安排" : PetCue.shortReply(reply));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the remove in onDetachedFromWindow, so the cue is registered only between
        // attach and detach.
        PetCue.add(cue);
    }

    @Override
    protected void onDetachedFromWindow() {
        PetCue.remove(cue);
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to whole pixels by screen density, rounding to nearest: at density 2.75, dp(15)
     * is 41.25 and becomes 41 px.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    static GradientDrawable pill(Context context, int fill, int radius, int stroke) {
        // The border is one density unit wide, rounded and never below 1 px: at density 1.5 it
        // rounds to 2 px.
        int width = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // The radius argument is in dp and is scaled to pixels without rounding; a stroke colour
        // of 0 means no border.
        drawable.setCornerRadius(radius * context.getResources().getDisplayMetrics().density);
        if (stroke != 0) drawable.setStroke(width, stroke);
        return drawable;
    }

    // Night scene drawn in a 320x204 coordinate space and scaled to the view.
    static final class Scenery extends View {
        int h;
        int w;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int room;
        final Path path = new Path();

        Scenery(Context context, int room) {
            super(context);
            this.room = room;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Maps the fixed 320x204 design space onto the view, stretching unevenly if the aspect
            // ratio differs; this save is matched by the restore at the end.
            canvas.scale(getWidth() / 320f, getHeight() / 204f);
            path.reset();
            // The rounded clip of radius 22 trims every later shape, including ovals that extend
            // past the edges.
            path.addRoundRect(0, 0, 320, 204, 22, 22, Path.Direction.CW);
            canvas.clipPath(path);
            // Rooms 0 and 1 have their own sky colour pair; any other value falls back to the
            // third pair.
            int top = room == 0 ? 0xFF3E3266 : room == 1 ? 0xFF675079 : 0xFF4B527B;
            int bottom = room == 0 ? 0xFF9271AF : room == 1 ? 0xFFC48C9C : 0xFFA08FAC;
            // The gradient runs diagonally from the top-left; the shader is cleared right after,
            // because later shapes use plain colours on the same paint.
            paint.setShader(new LinearGradient(0, 0, 300, 220, top, bottom, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 320, 204, paint);
            paint.setShader(null);
            // A faint halo oval and then a radial glow centred at (260,54) sit behind the moon.
            oval(canvas, 225, 18, 302, 94, 0x33FFCFBA);
            paint.setShader(new RadialGradient(260, 54, 39, new int[] {0x65FFD4AE, 0x00FFD4AE}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(260, 54, 39, paint);
            paint.setShader(null);
            path.reset();
            // Three cubic curves outline the crescent, starting and ending at (273,31).
            path.moveTo(273, 31);
            path.cubicTo(244, 29, 236, 64, 259, 74);
            path.cubicTo(271, 80, 285, 72, 288, 61);
            path.cubicTo(269, 70, 257, 50, 273, 31);
            path.close();
            paint.setColor(0xFFFFDDAE);
            canvas.drawPath(path, paint);

            // Each row is x, y and radius in design units.
            int[][] stars = {
                    {29, 34, 2}, {53, 77, 4}, {79, 48, 2}, {109, 21, 3}, {31, 105, 2},
                    {118, 72, 3}, {201, 41, 3}, {293, 35, 2}, {310, 90, 4}, {225, 87, 2},
                    {253, 111, 3}, {177, 22, 2}, {15, 69, 2}
            };
            for (int[] item : stars) star(canvas, item[0], item[1], item[2], 0xD8FFDFB7);

            // Hills are drawn back to front, so later ovals cover earlier ones; the first four run
            // below the bottom edge, so only their tops show.
            oval(canvas, -47, 149, 204, 242, 0xFF795D9F);
            oval(canvas, 120, 154, 354, 246, 0xFFA280B5);
            oval(canvas, -24, 170, 341, 256, 0xFFC5A2C4);
            oval(canvas, 74, 155, 241, 206, 0xFFDFBBCF);
            oval(canvas, 79, 159, 241, 195, 0xFFE7CADE);
            oval(canvas, 100, 166, 220, 193, 0xFFE4BED7);

            // The same cluster of shapes on the left, then mirrored on the right.
            for (int side = 0; side < 2; side++) {
                canvas.save();
                // For the second pass, translate and then scale(-1,1) map a design x to 320 - x
                // and shift everything 4 units down, so x = 11 lands at 309.
                if (side == 1) { canvas.translate(320, 4); canvas.scale(-1, 1); }
                oval(canvas, 11, 177, 77, 204, 0xFF9B72A5);
                oval(canvas, 17, 143, 32, 197, 0xFF86619B);
                oval(canvas, 23, 154, 40, 192, 0xFF6B518F);
                oval(canvas, 38, 156, 55, 196, 0xFFA577AA);
                oval(canvas, 45, 166, 62, 202, 0xFFB588BC);
                star(canvas, 25, 146, 4.4f, 0xFFFFCEB0);
                star(canvas, 49, 159, 4, 0xFFF5CAE3);
                star(canvas, 67, 176, 3, 0xFFE4BBEC);
                canvas.restore();
            }
            canvas.restore();
        }

        /**
         * Sets the colour on the shared paint each call, so the paint's shader must already be
         * null.
         */
        void oval(Canvas canvas, float left, float top, float right, float bottom, int color) {
            paint.setColor(color);
            canvas.drawOval(left, top, right, bottom, paint);
        }

        /**
         * Draws a four-pointed sparkle with tips one radius out on each axis. Quadratic curves
         * with control points about a quarter radius from the centre join the tips and pinch the
         * sides inward. It resets the shared path, so any path built in onDraw must be drawn
         * before this is called.
         */
        void star(Canvas canvas, float x, float y, float radius, int color) {
            path.reset();
            path.moveTo(x, y - radius);
            path.quadTo(x + radius * .22f, y - radius * .21f, x + radius, y);
            path.quadTo(x + radius * .23f, y + radius * .23f, x, y + radius);
            path.quadTo(x - radius * .23f, y + radius * .23f, x - radius, y);
            path.quadTo(x - radius * .23f, y - radius * .23f, x, y - radius);
            path.close();
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }
    }
}
