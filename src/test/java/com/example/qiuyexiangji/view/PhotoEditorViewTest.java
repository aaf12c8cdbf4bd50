/*
 * Checks PhotoEditorView through its public calls and by reading pixels back. screen() reads the
 * view as displayed; getResultBitmap reads the composite at image size. Each test opens a
 * generated bitmap saved as a PNG in the cache directory, so decoding goes through a file Uri like
 * a real photo. touch, drag and twoFingers build real MotionEvents, so gestures pass through the
 * view's own touch handling. Gesture coordinates are view pixels and result coordinates are image
 * pixels, related by the fit scale in the class comment. Colours that may round are compared
 * within ±2 per channel.
 */
package com.example.qiuyexiangji.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * The view hosted in an Activity at 600×900 px. A 300×450 photo fills it at scale 2, so a view
 * point is twice the image point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorViewTest {

    /**
     * A neutral background, so any stroke, layer or filter shows up as a pixel that differs from
     * this value.
     */
    private static final int GREY = Color.rgb(120, 120, 120);

    private Activity activity;
    private PhotoEditorView view;
    /**
     * Numbers each png() file, so two photos opened in one test never share a file name.
     */
    private int files;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PhotoEditorView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(600, 900));
        // Idling the looper runs the layout pass; the width assertion checks the 600 px that all
        // of the scale arithmetic below relies on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, view.getWidth());
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor sets every pixel, alpha included, so the bitmap starts fully opaque in one
        // colour.
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void rect(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        // right and bottom are exclusive, so rect(x, 0, x + 1, …) paints a single column. The
        // default Paint has no anti-aliasing, so edges stay hard.
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
    }

    private Uri png(Bitmap bitmap) throws IOException {
        File file = new File(activity.getCacheDir(), "photo" + files++ + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // A lossless format, so the opened photo has exactly the pixels the test built.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void open(Bitmap bitmap) throws IOException {
        // false opens the Uri as a still image; opensVideoFrameAtHalfASecond passes true for a
        // video.
        assertTrue(view.setMediaUri(png(bitmap), false));
    }

    private Bitmap screen() {
        Bitmap shot = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        // Draws the whole 600×900 view, including what lies outside the photo and any on-screen
        // layer frame.
        view.draw(new Canvas(shot));
        return shot;
    }

    private int result(int x, int y) {
        // Builds a fresh composite on every call. adjustmentsRenderFromOneSource notes that this
        // ends an open adjustment session, so that test reads screen() mid-session instead.
        return view.getResultBitmap().getPixel(x, y);
    }

    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= 2
                && Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
    }

    /** Dispatches one event; each finger is an {x, y} pair in view pixels. */
    private void touch(int action, float[]... fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so finger 0 keeps id 0 across every event of a
            // gesture.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, and meta state, buttons, device, edge flags, source and
        // flags are all 0, with a precision of 1 on both axes.
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, new float[]{fromX, fromY});
        // A single MOVE means the view sees one jump, not a path. A drag with the same start and
        // end therefore acts as a tap.
        touch(MotionEvent.ACTION_MOVE, new float[]{toX, toY});
        touch(MotionEvent.ACTION_UP, new float[]{toX, toY});
    }

    /** Two fingers about (cx, cy), from span and angle to span and angle, in ten steps. */
    private void twoFingers(float cx, float cy, float span0, float span1, double angle0, double angle1) {
        float[][] fingers = new float[2][];
        for (int step = 0; step <= 10; step++) {
            // The span and angle are interpolated linearly. For example, step 5 of a 240→400 pinch
            // gives half = (240 + 80) / 2 = 160.
            float half = (span0 + (span1 - span0) * step / 10f) / 2f;
            double angle = Math.toRadians(angle0 + (angle1 - angle0) * step / 10.0);
            float dx = (float) Math.cos(angle) * half;
            float dy = (float) Math.sin(angle) * half;
            fingers[0] = new float[]{cx - dx, cy - dy};
            fingers[1] = new float[]{cx + dx, cy + dy};
            if (step == 0) {
                touch(MotionEvent.ACTION_DOWN, fingers[0]);
                // Index 1 shifted into the pointer-index bits marks the second finger as the one
                // going down: 5 | 1 << 8 = 0x105.
                touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers);
            } else {
                touch(MotionEvent.ACTION_MOVE, fingers);
            }
        }
        // The second finger lifts first, then finger 0 ends the gesture at its last position.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers);
        touch(MotionEvent.ACTION_UP, fingers[0]);
    }

    @Test
    public void opensPhotoFitCentredAndScalesLargeOnesDown() throws IOException {
        // A 300×200 photo fits the width at scale 2, giving 600×400 centred on screen at y
        // 250–650. (300, 450) is inside it, while (300, 200) lies above it and stays transparent.
        open(filled(300, 200, Color.RED));
        Bitmap shot = screen();
        assertColor(Color.RED, shot.getPixel(300, 450));
        assertEquals(0, Color.alpha(shot.getPixel(300, 200)));
        // A 2400×1200 photo comes back as 1920×960: the longer side is capped at 1920 and the
        // aspect ratio is kept.
        open(filled(2400, 1200, Color.BLUE));
        Bitmap result = view.getResultBitmap();
        assertEquals(1920, result.getWidth());
        assertEquals(960, result.getHeight());
    }

    @Test
    public void unreadablePhotoReturnsFalseAndKeepsTheShownImage() throws IOException {
        open(filled(300, 450, Color.RED));
        // Both a missing file and bytes that are not an image must be refused, and the earlier
        // photo must still be on screen.
        assertFalse(view.setMediaUri(Uri.fromFile(new File(activity.getCacheDir(), "missing.png")), false));
        File text = new File(activity.getCacheDir(), "notes.png");
        try (OutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        assertFalse(view.setMediaUri(Uri.fromFile(text), false));
        assertColor(Color.RED, screen().getPixel(300, 450));
    }

    @Test
    public void opensVideoFrameAtHalfASecond() {
        Uri video = Uri.fromFile(new File(activity.getCacheDir(), "clip.mp4"));
        // Registers a frame only at 500 000 µs, so green appears only if the view asks for the
        // frame at half a second.
        ShadowMediaMetadataRetriever.addFrame(activity, video, 500_000, filled(320, 240, Color.GREEN));
        assertTrue(view.setMediaUri(video, true));
        assertEquals(320, view.getResultBitmap().getWidth());
        assertColor(Color.GREEN, result(160, 120));
        // No frame is registered for this Uri, so opening it as a video must fail.
        assertFalse(view.setMediaUri(Uri.fromFile(new File(activity.getCacheDir(), "empty.mp4")), true));
    }

    @Test
    public void collageLaysPhotosOnWhiteInTenLayouts() throws IOException {
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
        // The unreadable middle Uri is expected to be dropped. The two readable photos then fill
        // the left and right halves of a 1400 px square, with white showing at the margin (5, 5).
        assertTrue(view.setCollage(Arrays.asList(png(filled(400, 300, Color.RED)), missing, png(filled(400, 300, Color.BLUE)))));
        Bitmap result = view.getResultBitmap();
        assertEquals(1400, result.getWidth());
        assertEquals(1400, result.getHeight());
        assertColor(Color.WHITE, result.getPixel(5, 5));
        assertColor(Color.RED, result.getPixel(350, 700));
        assertColor(Color.BLUE, result.getPixel(1050, 700));
        // Expected sizes for layouts 0–2; layouts 3–9 are expected to match layout 0 at 1400×1400.
        int[][] sizes = {{1400, 1400}, {1400, 900}, {1000, 1400}};
        for (int layout = 0; layout < 10; layout++) {
            assertTrue(view.setCollageLayout(layout));
            int[] size = sizes[layout < 3 ? layout : 0];
            result = view.getResultBitmap();
            assertEquals(size[0], result.getWidth());
            assertEquals(size[1], result.getHeight());
        }
    }

    @Test
    public void collageRefusesEmptyUnreadableAndSinglePhotoLayouts() throws IOException {
        // An empty list, a list with only an unreadable Uri, and a layout change on a single
        // opened photo must all return false.
        assertFalse(view.setCollage(Collections.emptyList()));
        assertFalse(view.setCollage(Collections.singletonList(Uri.fromFile(new File(activity.getCacheDir(), "none.png")))));
        open(filled(300, 450, Color.RED));
        assertFalse(view.setCollageLayout(1));
    }

    @Test
    public void doodleDrawsInBrushColourWithWidthFromSize() throws IOException {
        // 1200×1800 at scale 0.5: an image point is twice the view point.
        open(filled(1200, 1800, GREY));
        view.setMode(PhotoEditorView.Mode.DOODLE);
        view.setBrushColor(Color.GREEN);
        // A horizontal drag at view y 200 lands on image row 400. At size 100 the stroke still
        // covers row 406, so it is more than 12 image pixels thick. At size 0 the row-1200 stroke
        // is drawn but misses row 1206.
        view.setBrushSize(100);
        drag(50, 200, 550, 200);
        view.setBrushSize(0);
        drag(50, 600, 550, 600);
        Bitmap result = view.getResultBitmap();
        assertColor(Color.GREEN, result.getPixel(600, 400));
        assertColor(Color.GREEN, result.getPixel(600, 406));
        assertColor(Color.GREEN, result.getPixel(600, 1200));
        assertColor(GREY, result.getPixel(600, 1206));
    }

    @Test
    public void touchOutsideTheImageDrawsNothing() throws IOException {
        // The 300×200 photo fills view y 250–650, so a drag along y 100–150 never touches it and
        // records no history entry.
        open(filled(300, 200, GREY));
        view.setMode(PhotoEditorView.Mode.DOODLE);
        drag(100, 100, 500, 150);
        assertFalse(view.undo());
    }

    @Test
    public void mosaicPixelatesWhereTouched() throws IOException {
        Bitmap stripes = filled(300, 450, Color.WHITE);
        // One-pixel black columns at even x alternate with white at odd x, so neighbouring pixels
        // differ until mosaic merges them.
        for (int x = 0; x < 300; x += 2) rect(stripes, x, 0, x + 1, 450, Color.BLACK);
        open(stripes);
        view.setMode(PhotoEditorView.Mode.MOSAIC);
        // A tap at view (300, 300) is image (150, 150). Columns 148 and 149 must match there,
        // while at row 400, far from the tap, the stripes must still differ.
        drag(300, 300, 300, 300);
        Bitmap result = view.getResultBitmap();
        assertEquals(result.getPixel(148, 150), result.getPixel(149, 150));
        assertNotEquals(result.getPixel(148, 400), result.getPixel(149, 400));
    }

    @Test
    public void eraserClearsStrokesAndHealsWithBlur() throws IOException {
        Bitmap halves = filled(300, 450, Color.BLACK);
        rect(halves, 150, 0, 300, 450, Color.WHITE);
        open(halves);
        view.setMode(PhotoEditorView.Mode.DOODLE);
        view.setBrushColor(Color.GREEN);
        // A green stroke along image row 200, from x 50 to 250, crosses the black–white boundary
        // at x = 150.
        drag(100, 400, 500, 400);
        view.setMode(PhotoEditorView.Mode.ERASER);
        // After erasing the same path, (146, 200) near the boundary must be a neutral grey
        // strictly between 10 and 245, with red equal to green so no green is left. (146, 100),
        // off the path, must stay black.
        drag(100, 400, 500, 400);
        Bitmap result = view.getResultBitmap();
        int healed = result.getPixel(146, 200);
        assertEquals(Color.red(healed), Color.green(healed));
        assertTrue(Color.red(healed) > 10 && Color.red(healed) < 245);
        assertColor(Color.BLACK, result.getPixel(146, 100));
    }

    @Test
    public void adjustmentsRenderFromOneSourceAndUndoAsOneStep() throws IOException {
        int colour = Color.rgb(100, 150, 200);
        open(filled(300, 450, colour));
        // Read from the screen: getResultBitmap would end the session.
        view.beginAdjustment();
        // Brightness 130 adds 30 to each channel, turning (100, 150, 200) into (130, 180, 230). At
        // 150 the expected value is +50, not +80, so each value is measured from the source rather
        // than stacked.
        view.applyAdjustment("brightness", 130);
        assertColor(Color.rgb(130, 180, 230), screen().getPixel(20, 20));
        view.applyAdjustment("brightness", 150);
        assertColor(Color.rgb(150, 200, 250), screen().getPixel(20, 20));
        // The expected value is the source stretched 1.5 times about 128, with no brightness
        // offset: 100 → 128 − 28·1.5 = 86, 150 → 161, 200 → 236.
        view.applyAdjustment("contrast", 150);
        assertColor(Color.rgb(86, 161, 236), screen().getPixel(20, 20));
        view.applyAdjustment("saturation", 0);
        int grey = screen().getPixel(20, 20);
        assertEquals(Color.red(grey), Color.blue(grey));
        view.finishAdjustment();
        // The whole session undoes as one step back to the source. The second undo fails because
        // opening a photo records no entry.
        assertTrue(view.undo());
        assertColor(colour, result(10, 10));
        assertFalse(view.undo());
    }

    @Test
    public void filtersChangeColoursAndZeroReturnsToSource() throws IOException {
        int colour = Color.rgb(100, 150, 200);
        open(filled(300, 450, colour));
        view.beginFilterSelection();
        // Every index from 1 to 5 must change the colour. applyFilter(0) then restores it exactly,
        // so filters are applied to the source rather than layered.
        for (int index = 1; index <= 5; index++) {
            view.applyFilter(index);
            assertNotEquals(colour, result(10, 10));
        }
        view.applyFilter(0);
        assertColor(colour, result(10, 10));
        // Starting after index 0, the expected labels give the order applyNextFilter walks, with
        // the third call moving on to a different label.
        assertEquals("奶油暖调", view.applyNextFilter());
        int warm = result(10, 10);
        assertNotEquals(colour, warm);
        assertEquals("轻胶片", view.applyNextFilter());
        assertNotEquals(warm, result(10, 10));
        assertEquals("原图", view.applyNextFilter());
    }

    @Test
    public void filterIndexOutsideRangeIsClamped() throws IOException {
        open(filled(300, 450, Color.rgb(100, 150, 200)));
        // Index 5 is the last valid filter. −3 is expected to clamp to 0 and restore the source,
        // and 99 to clamp to 5 and give exactly the pixel index 5 gave.
        view.applyFilter(5);
        int last = result(10, 10);
        view.applyFilter(-3);
        assertColor(Color.rgb(100, 150, 200), result(10, 10));
        view.applyFilter(99);
        assertEquals(last, result(10, 10));
    }

    @Test
    public void beautyMakesColoursWarmerAndBrighter() throws IOException {
        open(filled(300, 450, GREY));
        view.applyBeauty();
        int beauty = result(10, 10);
        // Starting from grey 120, blue above 120 shows brightening, and red > green > blue shows
        // warming.
        assertTrue(Color.blue(beauty) > 120);
        assertTrue(Color.red(beauty) > Color.green(beauty) && Color.green(beauty) > Color.blue(beauty));
    }

    @Test
    public void beautyWithoutImageDoesNothing() {
        view.applyBeauty();
        // With no image, beauty must leave no result and no history entry.
        assertNull(view.getResultBitmap());
        assertFalse(view.undo());
    }

    @Test
    public void claritySharpensEdgesAndLeavesTheBorder() throws IOException {
        // Grey 63 is almost a fixed point of the clarity colour matrix.
        Bitmap photo = filled(300, 450, Color.rgb(63, 63, 63));
        // A one-pixel white column at x = 150 on grey gives the sharpening a single edge.
        rect(photo, 150, 0, 151, 450, Color.WHITE);
        open(photo);
        view.applyClarity();
        Bitmap result = view.getResultBitmap();
        // The pixel beside the line must drop below 20, an overshoot that only edge sharpening
        // produces, while row 0 must keep its grey.
        assertTrue(Color.red(result.getPixel(149, 200)) < 20);
        assertColor(Color.rgb(63, 63, 63), result.getPixel(149, 0));
    }

    @Test
    public void cutoutClearsBackgroundSoftensEdgesAndTakesAColour() throws IOException {
        Bitmap photo = filled(300, 450, Color.WHITE);
        // A red block at x 100–199, y 150–299 on a white background.
        rect(photo, 100, 150, 200, 300, Color.RED);
        open(photo);
        view.applyCutout();
        // The white background must turn transparent while the red subject stays opaque.
        assertEquals(0, Color.alpha(result(10, 10)));
        assertColor(Color.RED, result(150, 200));
        view.softenCutoutEdges();
        // Softening must lower alpha only in the outermost subject column, x = 100, leaving column
        // 101 fully opaque.
        assertTrue(Color.alpha(result(100, 200)) <= 150);
        assertEquals(255, Color.alpha(result(101, 200)));
        // The chosen colour must fill the cleared background behind the red subject.
        view.applyBackgroundColor(Color.BLUE);
        assertColor(Color.BLUE, result(10, 10));
        assertColor(Color.RED, result(150, 200));
    }

    @Test
    public void addTextPutsAnOutlinedLayerNearTheBottom() throws IOException {
        open(filled(300, 450, GREY));
        // The text is expected in image rows 280–329 as exact black fill plus exact white outline
        // pixels, with the upper image untouched. The undo shows the text was recorded as a step.
        view.addText("Hello", Color.BLACK);
        Bitmap result = view.getResultBitmap();
        boolean black = false;
        boolean white = false;
        for (int x = 0; x < 300; x++) {
            for (int y = 280; y < 330; y++) {
                black |= result.getPixel(x, y) == Color.BLACK;
                white |= result.getPixel(x, y) == Color.WHITE;
            }
        }
        assertTrue(black && white);
        assertColor(GREY, result.getPixel(150, 100));
        assertTrue(view.undo());
    }

    @Test
    public void blankTextAddsNothing() throws IOException {
        open(filled(300, 450, GREY));
        // Whitespace-only text must add no layer and no history entry.
        view.addText("   ", Color.BLACK);
        assertFalse(view.undo());
    }

    @Test
    public void stickerShowsInExportAndEachTypeDrawsItsOwnPicture() throws IOException {
        open(filled(300, 450, GREY));
        Bitmap[] stickers = new Bitmap[5];
        for (int type = 0; type < 5; type++) {
            view.addSticker(type);
            Bitmap result = view.getResultBitmap();
            // The 220 px sticker centres at 68% across and 28% down.
            stickers[type] = Bitmap.createBitmap(result, 94, 16, 206, 220);
            assertNotEquals(GREY, result.getPixel(204, 126));
            // Each type must differ from every earlier type; undo removes it so the next sticker
            // is alone.
            for (int other = 0; other < type; other++) assertFalse(stickers[type].sameAs(stickers[other]));
            assertTrue(view.undo());
        }
        // drawSticker reduces 7 with floorMod to 2, so this must match the type-2 crop exactly.
        view.addSticker(7);
        assertTrue(Bitmap.createBitmap(view.getResultBitmap(), 94, 16, 206, 220).sameAs(stickers[2]));
    }

    @Test
    public void layerMovesTurnsScalesAndDuplicates() throws IOException {
        open(filled(300, 450, GREY));
        view.addSticker(4);
        int ribbon = result(204, 126);
        Bitmap shot = screen();
        // Image (94, 16) is view (188, 32), the top-left of the sticker box. These screen pixels
        // show a frame around the selected layer, which export leaves out.
        assertColor(Color.rgb(255, 113, 141), shot.getPixel(300, 32));
        assertColor(Color.WHITE, shot.getPixel(188, 32));
        // Drag the ribbon from image (204, 126) to (154, 176).
        drag(408, 252, 308, 352);
        // After the move, the band, which runs ±size sideways, must reach 60 px right of the new
        // centre, and the old centre must be grey again.
        assertColor(ribbon, result(154 + 60, 176));
        assertColor(GREY, result(204, 126));
        // A quarter turn, then a pinch out.
        twoFingers(308, 352, 240, 240, 0, 90);
        twoFingers(308, 352, 240, 400, 90, 90);
        // After the quarter turn the band runs vertically, so it is found below the centre and no
        // longer to the right. The 240 → 400 pinch scales it by 5/3, so it also reaches 90 px
        // down.
        assertColor(ribbon, result(154, 176 + 60));
        assertColor(GREY, result(154 + 60, 176));
        assertColor(ribbon, result(154, 176 + 90));
        // The two undos succeed, one for the copy and one for an earlier layer step.
        assertTrue(view.duplicateLastLayer());
        assertTrue(view.undo());
        assertTrue(view.undo());
    }

    @Test
    public void duplicateWithNothingSelectedFails() throws IOException {
        // Both calls fail: the first has no image, and the second has an image but no layer.
        assertFalse(view.duplicateLastLayer());
        open(filled(300, 450, GREY));
        assertFalse(view.duplicateLastLayer());
    }

    @Test
    public void cropKeepsLayersInPlaceAndRotationTurnsThem() throws IOException {
        open(filled(300, 450, GREY));
        view.setMode(PhotoEditorView.Mode.DOODLE);
        // View y 600 is image row 300, so the stroke runs across image x 50–250.
        drag(100, 600, 500, 600);
        view.setMode(PhotoEditorView.Mode.NONE);
        view.addSticker(0);
        Bitmap before = view.getResultBitmap();
        // A ratio of 0.5 on 300×450 keeps the full height and width 450 · 0.5 = 225. It is centred
        // at x (300 − 225) / 2 = 37.5, truncated to 37. The result must equal that region of the
        // earlier composite, so the stroke and sticker stay in image position.
        assertTrue(view.cropToAspect(0.5f));
        Bitmap cropped = view.getResultBitmap();
        assertTrue(cropped.sameAs(Bitmap.createBitmap(before, 37, 0, 225, 450)));
        // Rotation turns the 225×450 composite into 450×225, with layers turning with it.
        view.rotateClockwise();
        Bitmap turned = view.getResultBitmap();
        assertEquals(450, turned.getWidth());
        assertEquals(225, turned.getHeight());
        // Pixel (x, y) turns to (449 - y, x): the heart's centre, then the stroke.
        assertColor(cropped.getPixel(167, 126), turned.getPixel(323, 167));
        assertColor(cropped.getPixel(100, 300), turned.getPixel(149, 100));
        assertNotEquals(GREY, turned.getPixel(149, 100));
        // On the 450×225 image, a square crop keeps the 225 px side.
        view.cropSquare();
        assertEquals(225, view.getResultBitmap().getWidth());
    }

    @Test
    public void cropThatChangesNothingOrHasNoRatioFails() throws IOException {
        open(filled(300, 300, GREY));
        // On a square image a ratio of 1 changes nothing, and 0 or a negative ratio is refused.
        // None of them records an undo step.
        assertFalse(view.cropToAspect(1f));
        assertFalse(view.cropToAspect(0f));
        assertFalse(view.cropToAspect(-2f));
        assertFalse(view.undo());
    }

    @Test
    public void pinchZoomsUpToFourTimesAndDragPans() throws IOException {
        Bitmap photo = filled(300, 450, Color.RED);
        rect(photo, 120, 195, 180, 255, Color.BLUE);
        open(photo);
        // A sticker moved below the square, then a tap on empty space, leaves no layer selected.
        view.addSticker(0);
        // Moves the sticker from its centre by view (100, 500), below the blue square. The tap
        // that follows on empty space then leaves no layer selected, so the pinch zooms the view
        // instead.
        drag(408, 252, 508, 752);
        Bitmap withSticker = view.getResultBitmap();
        drag(100, 100, 100, 100);
        // The blue square is 120 px on screen at 1×; a fivefold pinch stops at 4×, 480 px.
        twoFingers(300, 450, 240, 2400, 90, 90);
        Bitmap shot = screen();
        assertColor(Color.BLUE, shot.getPixel(300, 220));
        assertColor(Color.RED, shot.getPixel(300, 180));
        assertColor(Color.BLUE, shot.getPixel(80, 450));
        // Panning 100 px right moves the square to x 160–640, so (80, 450) turns red and (580,
        // 450) is blue.
        drag(300, 450, 400, 450);
        shot = screen();
        assertColor(Color.RED, shot.getPixel(80, 450));
        assertColor(Color.BLUE, shot.getPixel(580, 450));
        // Zoom and pan change only the display; the export must be identical to the one taken
        // before them.
        assertTrue(view.getResultBitmap().sameAs(withSticker));
    }

    @Test
    public void compareShowsTheOriginalWhileHeld() throws IOException {
        open(filled(300, 450, GREY));
        view.applyFilter(4);
        int edited = screen().getPixel(300, 450);
        // While it is held, the screen shows the source without the filter; releasing it must
        // restore the exact edited pixel.
        view.setShowingOriginal(true);
        assertColor(GREY, screen().getPixel(300, 450));
        view.setShowingOriginal(false);
        assertEquals(edited, screen().getPixel(300, 450));
    }

    @Test
    public void undoStepsBackAndResetIsUndoable() throws IOException {
        assertFalse(view.undo());
        open(filled(300, 450, GREY));
        view.setMode(PhotoEditorView.Mode.DOODLE);
        view.setBrushColor(Color.GREEN);
        // The drag at view y 100 is image row 50, so the stroke covers (150, 50).
        drag(100, 100, 500, 100);
        assertColor(Color.GREEN, result(150, 50));
        view.applyBeauty();
        // The reset clears everything back to the source and is itself an undo step. The undos
        // then step back to the beauty result, then to the stroke alone, then to grey, and then
        // fail.
        view.resetEdits();
        assertColor(GREY, result(150, 50));
        assertTrue(view.undo());
        assertNotEquals(GREY, result(10, 10));
        assertTrue(view.undo());
        assertColor(Color.GREEN, result(150, 50));
        assertTrue(view.undo());
        assertColor(GREY, result(150, 50));
        assertFalse(view.undo());
    }

    @Test
    public void historyKeepsThirtyEntriesAndFiveFullSnapshots() throws IOException {
        open(filled(300, 450, GREY));
        view.addSticker(0);
        // Each tap on the layer records a layer entry: 32 entries in all.
        for (int i = 0; i < 31; i++) drag(408, 252, 408, 252);
        int undone = 0;
        while (view.undo()) undone++;
        assertEquals(30, undone);
        // Opening a new photo starts over. Of seven beauty passes only five undo, and the image is
        // still not grey afterward, so the two oldest whole-image steps are gone.
        open(filled(300, 450, GREY));
        for (int i = 0; i < 7; i++) view.applyBeauty();
        for (int i = 0; i < 5; i++) assertTrue(view.undo());
        assertFalse(view.undo());
        assertNotEquals(GREY, result(10, 10));
    }

    @Test
    public void exportCompositesAtImageSizeWithoutTheFrame() throws IOException {
        assertNull(view.getResultBitmap());
        open(filled(300, 450, GREY));
        view.addSticker(1);
        Bitmap result = view.getResultBitmap();
        // Export is at image size, not the 600×900 view. The box corner (94, 16) must stay grey,
        // so no selection frame is drawn into it.
        assertEquals(300, result.getWidth());
        assertEquals(450, result.getHeight());
        assertColor(Color.rgb(242, 184, 75), result.getPixel(204, 126));
        assertColor(GREY, result.getPixel(94, 16));
    }

    @Test
    public void emptyViewShowsPinkPanelWithPurpleCircle() {
        // With no image loaded, the view draws a panel in one colour with a circle in another at
        // its centre.
        Bitmap shot = screen();
        assertColor(Color.rgb(255, 231, 236), shot.getPixel(60, 60));
        assertColor(Color.rgb(142, 119, 232), shot.getPixel(300, 450));
    }
}
