/*
 * A decorative View draws a line-art icon for a device category or a UI action, chosen by the type
 * string. The icon is stroked with one shared paint. onDraw maps a 24×24 design grid onto a
 * centered square covering 57% of the view's shorter side. The line, box and circle helpers then
 * draw in those grid units. Unlisted types, including "other" and "auto", get a generic
 * sheet-with-lines icon.
 */
package bg.fentaro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class DeviceIcon extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String type;

    DeviceIcon(Context c, String type, int color) {
        super(c);
        this.type = type;
        paint.setColor(color);
        // The width is in grid units because onDraw scales the canvas before drawing, so the
        // stroke thickens as the view grows.
        paint.setStrokeWidth(1.7f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Hidden from accessibility services because the icon is decorative.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Takes coordinates as x,y pairs and needs an even count of at least two values. It joins them
     * into one open polyline; a closed outline must repeat its first point, as the "tool" case
     * does.
     */
    void line(Canvas canvas, float... p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        canvas.drawPath(path, paint);
    }

    void box(Canvas canvas, float l, float t, float r, float b, float radius) {
        canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
    }

    void circle(Canvas canvas, float cx, float cy, float radius) {
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Worked example: a 100×80 view gives side = 45.6, a translation of (27.2, 17.2) and a
        // scale s = 1.9.
        float side = Math.min(getWidth(), getHeight()) * 0.57f;
        // Saving here lets the matching restore undo the translate and scale, so they don't leak
        // into later drawing on this canvas.
        canvas.save();
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        float s = side / 24f;
        canvas.scale(s, s);

        switch (type) {
            case "phone": box(canvas, 6, 2, 18, 22, 2.4f); line(canvas, 10, 18.3f, 14, 18.3f); break;
            case "tv": box(canvas, 2, 5, 22, 18, 2); line(canvas, 9, 22, 11, 18, 13, 18, 15, 22); break;
            case "laundry": box(canvas, 4, 2, 20, 22, 3); line(canvas, 4, 7, 20, 7); circle(canvas, 12, 14, 4.4f); line(canvas, 6.6f, 4.6f, 9, 4.6f); circle(canvas, 17, 4.6f, .45f); break;
            case "kitchen": box(canvas, 5, 2, 19, 22, 2.5f); line(canvas, 5, 10, 19, 10); line(canvas, 8, 6, 8, 8); line(canvas, 8, 13, 8, 16); break;
            case "climate": box(canvas, 2, 4, 22, 14, 3); line(canvas, 5, 11, 19, 11); line(canvas, 6, 17, 6, 20); line(canvas, 12, 17, 12, 22); line(canvas, 18, 17, 18, 20); break;
            case "tool": line(canvas, 3, 18, 11, 10, 10, 6, 13, 3, 13, 7, 17, 7, 20, 4, 21, 9, 18, 13, 14, 13, 6, 21, 3, 18); break;
            case "home": line(canvas, 2, 11, 12, 3, 22, 11); line(canvas, 5, 9, 5, 21, 19, 21, 19, 9); line(canvas, 10, 21, 10, 14, 14, 14, 14, 21); break;
            case "computer": box(canvas, 4, 4, 20, 15, 2); line(canvas, 4, 15, 1, 19, 23, 19, 20, 15); break;
            case "game": box(canvas, 2, 6, 22, 18, 4); line(canvas, 6, 12, 10, 12); line(canvas, 8, 10, 8, 14); circle(canvas, 16, 11, .65f); circle(canvas, 19, 14, .65f); break;
            case "camera": box(canvas, 2, 6, 22, 20, 3); line(canvas, 7, 6, 9, 3, 15, 3, 17, 6); circle(canvas, 12, 13, 3.8f); break;
            // Starting at 180° and sweeping 180° draws the upper half-circle as a headband, with
            // false leaving it open instead of closing it to the center.
            case "audio": canvas.drawArc(3, 3, 21, 21, 180, 180, false, paint); box(canvas, 3, 12, 7, 20, 1.8f); box(canvas, 17, 12, 21, 20, 1.8f); break;
            case "search": circle(canvas, 10.5f, 10.5f, 5.5f); line(canvas, 14.4f, 14.4f, 20.2f, 20.2f); break;
            case "settings":
                circle(canvas, 12, 12, 5.8f); circle(canvas, 12, 12, 2.2f);
                // Eight ticks 45° apart are drawn by rotating one tick about the center (12,12).
                // Each save/restore pair undoes its rotation so the angles don't add up.
                for (int i = 0; i < 8; i++) {
                    canvas.save(); canvas.rotate(i * 45, 12, 12); line(canvas, 12, 2.5f, 12, 5.6f); canvas.restore();
                }
                break;
            case "scan": line(canvas, 3, 9, 3, 3, 9, 3); line(canvas, 15, 3, 21, 3, 21, 9); line(canvas, 21, 15, 21, 21, 15, 21); line(canvas, 9, 21, 3, 21, 3, 15); line(canvas, 7, 12, 17, 12); break;
            case "chevron": line(canvas, 9, 6, 15, 12, 9, 18); break;
            // Fallback for every type not listed above.
            default: box(canvas, 5, 2, 19, 22, 2.4f); line(canvas, 8, 8, 16, 8); line(canvas, 8, 12, 16, 12); line(canvas, 8, 16, 14, 16); break;
        }
        canvas.restore();
    }
}
