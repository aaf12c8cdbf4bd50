/*
 * Draws five vector sticker pictures straight onto a caller's Canvas, each centred on (cx, cy) and
 * sized by one half-extent value, size. drawSticker is the only entry point. It reduces the type
 * with floorMod, so any int, negative ones included, picks one of the five. It then either fills a
 * Path built by createHeart or createStar, or hands off to a helper that draws circles, lines or a
 * rounded band. Every call makes its own anti-aliased Paint, so no state is shared between calls
 * or kept between them.
 */
package com.example.qiuyexiangji.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The sticker art that PhotoEditorView draws into a sticker layer: five pictures, picked by type.
 */
public final class StickerAssetView {

    /**
     * Draws sticker {@code type} centred on (cx, cy); types outside 0–4 wrap round.
     */
    static void drawSticker(Canvas canvas, int type, float cx, float cy, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // floorMod keeps the result in 0–4 even for negative input. For example, 7 gives 2 and −3
        // also gives 2, where the % operator would give −3 and fall through to default.
        switch (Math.floorMod(type, 5)) {
            case 0:
                paint.setColor(Color.rgb(255, 113, 141));
                canvas.drawPath(createHeart(cx, cy, size), paint);
                break;
            case 1:
                paint.setColor(Color.rgb(242, 184, 75));
                // The inner radius is 45% of the outer one, which sets how deep the notches
                // between the star's points are cut.
                canvas.drawPath(createStar(cx, cy, size, size * 0.45f), paint);
                break;
            case 2:
                drawFlower(canvas, cx, cy, size);
                break;
            case 3:
                drawSparkles(canvas, cx, cy, size);
                break;
            // Only a result of 4 reaches this branch, because floorMod never yields anything
            // outside 0–4.
            default:
                drawRibbon(canvas, cx, cy, size);
                break;
        }
    }

    private static void drawRibbon(Canvas canvas, float cx, float cy, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(142, 119, 232));
        // The band is 2·size wide and 0.7·size tall, with corners rounded at a radius of
        // 0.25·size.
        RectF band = new RectF(cx - size, cy - size * 0.35f, cx + size, cy + size * 0.35f);
        canvas.drawRoundRect(band, size * 0.25f, size * 0.25f, paint);
        Path path = new Path();
        // Each tail is a separate open subpath started by moveTo. The default FILL style closes it
        // back to its start when filling. The tails reach 1.45·size from the centre, so the ribbon
        // sticks out 0.45·size past each end of the band.
        path.moveTo(cx - size, cy);
        path.lineTo(cx - size * 1.45f, cy + size * 0.72f);
        path.lineTo(cx - size * 0.45f, cy + size * 0.35f);
        path.moveTo(cx + size, cy);
        path.lineTo(cx + size * 1.45f, cy + size * 0.72f);
        path.lineTo(cx + size * 0.45f, cy + size * 0.35f);
        canvas.drawPath(path, paint);
    }

    private static void drawSparkles(Canvas canvas, float cx, float cy, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(84, 199, 174));
        // The stroke is 16% of size. Round caps add half that width beyond each line end, so the
        // plus arms reach size + 0.08·size.
        paint.setStrokeWidth(size * 0.16f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(cx - size, cy, cx + size, cy, paint);
        canvas.drawLine(cx, cy - size, cx, cy + size, paint);
        // The diagonals are drawn second in a new colour, so they cover the plus where the two
        // cross at the centre. Each diagonal end sits 0.55·size along both axes, about 0.78·size
        // from the centre.
        paint.setColor(Color.rgb(242, 184, 75));
        canvas.drawLine(cx - size * 0.55f, cy - size * 0.55f, cx + size * 0.55f, cy + size * 0.55f, paint);
        canvas.drawLine(cx + size * 0.55f, cy - size * 0.55f, cx - size * 0.55f, cy + size * 0.55f, paint);
    }

    private static void drawFlower(Canvas canvas, float cx, float cy, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 175, 196));
        // Six petals 60° apart around the centre.
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI * i / 3.0;
            // Petal centres sit 0.52·size out and each petal has radius 0.42·size, so each reaches
            // from 0.10·size to 0.94·size from the centre.
            canvas.drawCircle((float) Math.cos(angle) * size * 0.52f + cx, (float) Math.sin(angle) * size * 0.52f + cy,
                    size * 0.42f, paint);
        }
        paint.setColor(Color.rgb(242, 184, 75));
        // The centre disc is drawn after the petals, so it covers their inner ends out to
        // 0.38·size.
        canvas.drawCircle(cx, cy, size * 0.38f, paint);
    }

    private static Path createHeart(float cx, float cy, float size) {
        Path path = new Path();
        // The outline starts at the bottom tip, 0.9·size below the centre. The first curve rises
        // up the left lobe to the notch 0.35·size above the centre, and the second mirrors it back
        // down the right.
        path.moveTo(cx, cy + size * 0.9f);
        path.cubicTo(cx - size * 1.4f, cy + size * 0.05f, cx - size * 0.85f, cy - size, cx, cy - size * 0.35f);
        path.cubicTo(cx + size * 0.85f, cy - size, cx + size * 1.4f, cy + size * 0.05f, cx, cy + size * 0.9f);
        path.close();
        return path;
    }

    private static Path createStar(float cx, float cy, float outer, float inner) {
        Path path = new Path();
        for (int i = 0; i < 10; i++) {
            // Ten vertices 36° apart, alternating outer and inner radius, starting at the top.
            double angle = -Math.PI / 2.0 + i * Math.PI / 5.0;
            float radius = i % 2 == 0 ? outer : inner;
            float x = (float) Math.cos(angle) * radius + cx;
            float y = (float) Math.sin(angle) * radius + cy;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // close joins the tenth vertex, an inner one, back to the first.
        path.close();
        return path;
    }
}
