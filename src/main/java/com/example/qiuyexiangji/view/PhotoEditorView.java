/*
 * Implements an Android photo-editing view that holds the loaded image as a mutable base bitmap, a
 * same-sized transparent overlay for brush strokes, and a list of movable bitmap layers for text
 * and stickers, each placed by its own matrix in image coordinates. Touches are mapped through the
 * inverse of the fit-and-zoom draw matrix into image pixels. In paint modes they draw into the
 * overlay or base; otherwise they select, drag, rotate or pinch-scale a layer, or pan the zoomed
 * viewport. Edits typically snapshot state onto a bounded undo stack first, then install a new
 * base through replaceBase, which also rebuilds the mosaic and healing textures. getResultBitmap
 * flattens base, overlay and layers at full image resolution.
 */
package com.example.qiuyexiangji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class PhotoEditorView extends View {

    /**
     * NONE sends touches to layer selection and viewport gestures; DOODLE, MOSAIC and ERASER paint
     * through drawStroke.
     */
    public enum Mode {NONE, DOODLE, MOSAIC, ERASER}

    /**
     * Upper bound on undo entries of either kind; trimHistory separately keeps at most five
     * entries that hold full bitmaps.
     */
    private static final int MAX_HISTORY = 30;
    /**
     * Longest side in pixels allowed for loaded media; larger images and video frames are scaled
     * down proportionally.
     */
    private static final int MAX_IMAGE_SIDE = 1920;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps base-image pixels to view pixels: fit-centre scale, then viewport zoom about the view
     * centre, then pan; updateDrawMatrix keeps inverseMatrix as its inverse for touch mapping.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Fits originalBitmap separately, since crops and rotations can leave the base with a
     * different size than the original.
     */
    private final Matrix originalDrawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Scratch matrix reused on every frame to chain each layer's matrix with drawMatrix without
     * allocating in onDraw.
     */
    private final Matrix layerDrawMatrix = new Matrix();
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path selectionPath = new Path();
    /**
     * Four x,y corner pairs of the selected layer, mapped in place from layer pixels to view
     * pixels when the outline is drawn.
     */
    private final float[] selectionCorners = new float[8];
    /**
     * Newest entry at the head; entries with null base and overlay record only the layer list.
     */
    private final Deque<EditState> history = new ArrayDeque<>();
    /**
     * Owned ARGB copies of the decoded collage images, kept so another layout can be rendered
     * without decoding again.
     */
    private final List<Bitmap> collageSources = new ArrayList<>();
    /**
     * Drawn in list order, so the last element is on top; hit testing scans from the end for the
     * same reason.
     */
    private final List<TransformLayer> transformLayers = new ArrayList<>();

    private Bitmap baseBitmap;
    /**
     * Immutable copy of the image as loaded, used for the compare view and for resetEdits.
     */
    private Bitmap originalBitmap;
    /**
     * Transparent bitmap matching the base size that holds doodle strokes, mosaic dabs and
     * flattened layers.
     */
    private Bitmap overlayBitmap;
    /**
     * Blocky and blurred versions of the base at the same size, used as shaders by the mosaic and
     * eraser brushes; rebuilt whenever the base changes.
     */
    private Bitmap pixelatedBitmap;
    private Bitmap healingBitmap;
    private Bitmap lastLayerBitmap;
    /**
     * Unmodified snapshots that slider adjustments and filters are rendered from, so repeated
     * applications replace each other instead of stacking.
     */
    private Bitmap adjustmentSource;
    private Bitmap filterSource;
    private Mode mode = Mode.NONE;
    private int brushColor = Color.rgb(255, 113, 141);
    /**
     * Ranges from 0.12 to 1.07 through setBrushSize.
     */
    private float brushScale = 0.42f;
    /**
     * Previous stroke point in image pixels, the start of the next stroke segment.
     */
    private float lastBitmapX;
    private float lastBitmapY;
    /**
     * Previous touch point in view pixels, used only to compute pan deltas.
     */
    private float lastViewX;
    private float lastViewY;
    /**
     * Zoom kept between 1 and 4; pan is in view pixels and applied after the zoom.
     */
    private float viewportScale = 1f;
    private float viewportPanX;
    private float viewportPanY;
    private int filterIndex;
    /**
     * True from scale begin to scale end; single-finger handling is skipped while it is set so a
     * pinch never paints or drags.
     */
    private boolean scaling;
    private boolean showingOriginal;
    /**
     * draggingLayer means the current touch began on a layer; rotatingLayer means a two-finger
     * rotation baseline exists. Both are reset on finger up.
     */
    private boolean draggingLayer;
    private boolean rotatingLayer;
    private TransformLayer selectedLayer;
    /**
     * Angle in degrees of the line between the first two pointers at the previous rotation event.
     */
    private float lastRotationAngle;
    private float lastLayerX;
    private float lastLayerY;
    private final ScaleGestureDetector scaleDetector;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoEditorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // A pinch scales the selected layer about its own centre; with no selection it zooms the
        // viewport instead and recomputes the draw matrix.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (selectedLayer != null) {
                    float[] center = selectedLayer.centerInImage();
                    // Each event's factor is capped, so a single jump reporting 1.5 grows the
                    // layer by only 22% on that event.
                    float factor = clamp(detector.getScaleFactor(), 0.82f, 1.22f);
                    selectedLayer.matrix.postScale(factor, factor, center[0], center[1]);
                } else {
                    // Zoom accumulates and is clamped: 3.8 times a factor of 1.1 gives 4.18,
                    // stored as 4.
                    viewportScale = clamp(viewportScale * detector.getScaleFactor(), 1f, 4f);
                    updateDrawMatrix();
                }
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
    }

    /**
     * Loads an image, or a frame of a video, as the new source; any I/O or runtime failure during
     * decoding returns false and the current image stays. Collage sources are discarded first in
     * either case.
     */
    public boolean setMediaUri(Uri uri, boolean video) {
        clearCollageSources();
        try {
            Bitmap bitmap = video ? loadVideoFrame(uri) : loadBitmap(uri, MAX_IMAGE_SIDE);
            if (bitmap == null) return false;
            setSourceBitmap(bitmap);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Decodes each uri with a longest side of 650 pixels; an IOException from one uri skips it,
     * and false is returned only when none decoded. The collage starts in layout 0.
     */
    public boolean setCollage(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return false;
        clearCollageSources();
        for (Uri uri : uris) {
            try {
                Bitmap bitmap = loadBitmap(uri, 650);
                if (bitmap != null) {
                    // The list keeps its own ARGB copy, so the decoded bitmap can be released at
                    // once.
                    collageSources.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                    bitmap.recycle();
                }
            } catch (IOException ignored) {
            }
        }
        if (collageSources.isEmpty()) return false;
        setSourceBitmap(createCollage(collageSources, 0));
        return true;
    }

    /**
     * Re-renders the collage from the stored sources in another layout; the history push comes
     * first so undo restores the previous arrangement.
     */
    public boolean setCollageLayout(int layoutIndex) {
        if (collageSources.isEmpty()) return false;
        pushHistory();
        replaceBase(createCollage(collageSources, layoutIndex));
        recycleBitmap(overlayBitmap);
        // A new blank overlay is needed because layouts 1 and 2 change the output size, and old
        // strokes would no longer line up with the images.
        overlayBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        lastLayerBitmap = null;
        clearTransformLayers();
        updateDrawMatrix();
        invalidate();
        return true;
    }

    /**
     * Ends any adjustment session, then composites at base resolution; layers are drawn with their
     * image-space matrices only, without zoom or pan. Returns null when no image is loaded.
     */
    public Bitmap getResultBitmap() {
        finishAdjustment();
        if (baseBitmap == null) return null;
        Bitmap output = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
        if (overlayBitmap != null) canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
        for (TransformLayer layer : transformLayers) canvas.drawBitmap(layer.bitmap, layer.matrix, bitmapPaint);
        return output;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale and offsets depend on the view size, so the draw and inverse matrices must
        // be recomputed.
        updateDrawMatrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Placeholder when nothing is loaded: a rounded panel inset 20 pixels with corner radius
        // 44, and a centred circle of 12% of the shorter side.
        if (baseBitmap == null) {
            Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
            empty.setColor(Color.rgb(255, 231, 236));
            canvas.drawRoundRect(new RectF(20, 20, getWidth() - 20, getHeight() - 20), 44, 44, empty);
            empty.setColor(Color.rgb(142, 119, 232));
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, Math.min(getWidth(), getHeight()) * 0.12f, empty);
            return;
        }
        // The compare view shows only the original image, without overlay or layers, fitted
        // through its own matrix.
        if (showingOriginal && originalBitmap != null) {
            updateOriginalDrawMatrix();
            canvas.drawBitmap(originalBitmap, originalDrawMatrix, bitmapPaint);
        } else {
            canvas.drawBitmap(baseBitmap, drawMatrix, bitmapPaint);
            canvas.drawBitmap(overlayBitmap, drawMatrix, bitmapPaint);
            for (TransformLayer layer : transformLayers) {
                // preConcat applies the layer matrix first, so each layer pixel goes layer space
                // to image space to view space.
                layerDrawMatrix.set(drawMatrix);
                layerDrawMatrix.preConcat(layer.matrix);
                canvas.drawBitmap(layer.bitmap, layerDrawMatrix, bitmapPaint);
            }
            drawSelectedLayer(canvas);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is fed every event first so its scaling flag is current before the event is
        // routed.
        scaleDetector.onTouchEvent(event);
        if (baseBitmap == null) return true;
        if (mode == Mode.NONE) {
            // Two-finger rotation of the selected layer. The first event of the gesture, or a
            // newly added pointer, only records the baseline angle so the layer does not jump;
            // later moves rotate it by the change about its centre.
            if (event.getPointerCount() > 1 && selectedLayer != null) {
                float angle = rotationAngle(event);
                if (!rotatingLayer || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    lastRotationAngle = angle;
                    rotatingLayer = true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Example: a baseline of 30 degrees and a current angle of 35 rotate the layer
                    // by 5 degrees.
                    float delta = angle - lastRotationAngle;
                    float[] center = selectedLayer.centerInImage();
                    selectedLayer.matrix.postRotate(delta, center[0], center[1]);
                    lastRotationAngle = angle;
                    invalidate();
                }
                return true;
            }
            // Other multi-finger input and pinches in progress are consumed without action in this
            // mode.
            if (event.getPointerCount() > 1 || scaling) return true;
            float[] imagePoint = {event.getX(), event.getY()};
            // Converts the view touch point into base-image pixel coordinates.
            inverseMatrix.mapPoints(imagePoint);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touching a layer snapshots the layer list, selects it and moves it to the end of
                // the list so it draws on top and wins later hit tests.
                TransformLayer hit = findLayerAt(imagePoint[0], imagePoint[1]);
                if (hit != null) {
                    pushLayerHistory();
                    selectedLayer = hit;
                    transformLayers.remove(hit);
                    transformLayers.add(hit);
                    draggingLayer = true;
                    lastLayerX = imagePoint[0];
                    lastLayerY = imagePoint[1];
                    invalidate();
                    return true;
                }
                // A touch on empty image area records the view point for panning; the selection is
                // cleared on finger up.
                draggingLayer = false;
                lastViewX = event.getX();
                lastViewY = event.getY();
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (draggingLayer && selectedLayer != null) {
                    // The delta is measured in image pixels from mapped points, so the layer
                    // follows the finger at any zoom.
                    selectedLayer.matrix.postTranslate(imagePoint[0] - lastLayerX, imagePoint[1] - lastLayerY);
                    lastLayerX = imagePoint[0];
                    lastLayerY = imagePoint[1];
                    invalidate();
                    return true;
                }
                // Panning works only when zoomed in and no layer is selected, so a selected layer
                // blocks panning until it is deselected.
                if (viewportScale > 1f && selectedLayer == null) {
                    viewportPanX += event.getX() - lastViewX;
                    viewportPanY += event.getY() - lastViewY;
                    lastViewX = event.getX();
                    lastViewY = event.getY();
                    updateDrawMatrix();
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A one-finger touch that began off every layer clears the selection.
                if (!draggingLayer && !rotatingLayer) {
                    selectedLayer = null;
                    invalidate();
                }
                draggingLayer = false;
                rotatingLayer = false;
                performClick();
            }
            return true;
        }
        // Paint modes: multi-touch and pinches only zoom, never paint.
        if (event.getPointerCount() > 1 || scaling) return true;
        float[] point = {event.getX(), event.getY()};
        inverseMatrix.mapPoints(point);
        float x = point[0];
        float y = point[1];
        // Points outside the base are dropped, so a stroke starting outside pushes no history;
        // after re-entering, the next segment starts from the last point recorded inside.
        if (x < 0 || y < 0 || x >= baseBitmap.getWidth() || y >= baseBitmap.getHeight()) return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // One undo snapshot per stroke, taken before the first dab.
            pushHistory();
            lastBitmapX = x;
            lastBitmapY = y;
            // A zero-length segment makes a plain tap leave a round dot or mosaic circle.
            drawStroke(x, y, x, y);
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            drawStroke(lastBitmapX, lastBitmapY, x, y);
            lastBitmapX = x;
            lastBitmapY = y;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /**
     * Changing mode closes open adjustment and filter sessions, so their snapshots are released;
     * null becomes NONE.
     */
    public void setMode(Mode mode) {
        finishAdjustment();
        finishFilterSelection();
        this.mode = mode == null ? Mode.NONE : mode;
    }

    public void setBrushColor(int color) {
        this.brushColor = color;
    }

    public void setBrushSize(int progress) {
        // Maps progress 0 to 100 onto a brush scale of 0.12 to 1.07; for example 50 gives 0.12 +
        // 0.5 * 0.95 = 0.595.
        brushScale = 0.12f + clamp(progress, 0, 100) / 100f * 0.95f;
    }

    public void setShowingOriginal(boolean showOriginal) {
        showingOriginal = showOriginal;
        invalidate();
    }

    /**
     * Pops the newest entry. A full snapshot replaces base and overlay; a layer-only entry keeps
     * them. The layer list is always replaced by the saved copies and the topmost one is selected.
     * Returns false when the stack is empty.
     */
    public boolean undo() {
        finishAdjustment();
        finishFilterSelection();
        if (history.isEmpty()) return false;
        EditState state = history.pop();
        if (state.base != null) {
            recycleBitmap(baseBitmap);
            baseBitmap = state.base;
        }
        if (state.overlay != null) {
            recycleBitmap(overlayBitmap);
            overlayBitmap = state.overlay;
        }
        clearTransformLayers();
        transformLayers.addAll(state.layers);
        // The restored layers now belong to the view; emptying the entry's list leaves it holding
        // none of them.
        state.layers.clear();
        selectedLayer = transformLayers.isEmpty() ? null : transformLayers.get(transformLayers.size() - 1);
        lastLayerBitmap = null;
        // The mosaic and healing textures must match the restored base.
        rebuildPixelatedBitmap();
        updateDrawMatrix();
        invalidate();
        return true;
    }

    /**
     * Opens a slider session: one undo snapshot, plus an unmodified copy that every following
     * applyAdjustment renders from.
     */
    public void beginAdjustment() {
        if (baseBitmap == null) return;
        finishAdjustment();
        pushHistory();
        adjustmentSource = baseBitmap.copy(Bitmap.Config.ARGB_8888, false);
        mode = Mode.NONE;
    }

    /**
     * For "saturation", progress / 100 is the saturation, so 100 is unchanged. For "brightness",
     * progress - 100 is added to each colour channel, so 130 adds 30. Any other type scales
     * channels about mid-grey.
     */
    public void applyAdjustment(String type, int progress) {
        if (baseBitmap == null) return;
        // Without beginAdjustment the snapshot is taken here, but no undo entry is pushed.
        if (adjustmentSource == null) adjustmentSource = baseBitmap.copy(Bitmap.Config.ARGB_8888, false);
        ColorMatrix matrix = new ColorMatrix();
        if ("saturation".equals(type)) {
            matrix.setSaturation(progress / 100f);
        } else if ("brightness".equals(type)) {
            float value = progress - 100f;
            matrix.set(new float[]{
                    1, 0, 0, 0, value,
                    0, 1, 0, 0, value,
                    0, 0, 1, 0, value,
                    0, 0, 0, 1, 0
            });
        } else {
            // Scale is progress / 100 with a floor of 0.2; the offset keeps 128 fixed. Progress
            // 150 gives scale 1.5 and offset -64, so 128 stays 128 and 200 becomes 236.
            float value = Math.max(0.2f, progress / 100f);
            float offset = 128f * (1f - value);
            matrix.set(new float[]{
                    value, 0, 0, 0, offset,
                    0, value, 0, 0, offset,
                    0, 0, value, 0, offset,
                    0, 0, 0, 1, 0
            });
        }
        // Rendered from the snapshot rather than the current base, so dragging the slider back
        // returns to the starting look.
        replaceBase(applyMatrix(adjustmentSource, matrix));
        invalidate();
    }

    /**
     * Releases the session snapshot; the last rendered base stays as the result.
     */
    public void finishAdjustment() {
        if (adjustmentSource != null && !adjustmentSource.isRecycled()) adjustmentSource.recycle();
        adjustmentSource = null;
    }

    /**
     * Opens a filter session with one undo snapshot and an unfiltered copy that applyFilter
     * renders from.
     */
    public void beginFilterSelection() {
        if (baseBitmap == null) return;
        finishAdjustment();
        finishFilterSelection();
        pushHistory();
        filterSource = baseBitmap.copy(Bitmap.Config.ARGB_8888, false);
        mode = Mode.NONE;
    }

    /**
     * Cycles filterIndex through 0, 1 and 2 and returns the matching entry of names. Each call
     * restarts the filter session, so it also pushes a history snapshot.
     */
    public String applyNextFilter() {
        filterIndex = (filterIndex + 1) % 3;
        String[] names = {"原图", "奶油暖调", "轻胶片"};
        beginFilterSelection();
        applyFilter(filterIndex);
        return names[filterIndex];
    }

    public void applyFilter(int index) {
        if (baseBitmap == null) return;
        // Starts a session on demand; the second check covers a base that could not be copied.
        if (filterSource == null) beginFilterSelection();
        if (filterSource == null) return;
        // Indices are clamped to 0 to 5; index 0 keeps the identity matrix, which restores the
        // unfiltered snapshot.
        index = Math.max(0, Math.min(5, index));
        ColorMatrix matrix = new ColorMatrix();
        if (index == 1) {
            // ColorMatrix rows are R, G, B, A outputs, each a weighted sum of input R, G, B, A
            // plus an offset in 0 to 255 units; here red becomes 1.08R + 0.02G + 8.
            matrix.set(new float[]{1.08f, 0.02f, 0, 0, 8, 0, 1.02f, 0, 0, 3, 0, 0, 0.92f, 0, -3, 0, 0, 0, 1, 0});
        } else if (index == 2) {
            matrix.setSaturation(0.72f);
        } else if (index == 3) {
            matrix.set(new float[]{0.92f, 0, 0.08f, 0, 2, 0, 1.03f, 0, 0, 2, 0.04f, 0, 1.03f, 0, 5, 0, 0, 0, 1, 0});
        } else if (index == 4) {
            matrix.set(new float[]{1.12f, 0.04f, 0, 0, 10, 0, 0.94f, 0, 0, 1, 0, 0, 0.86f, 0, -4, 0, 0, 0, 1, 0});
        } else if (index == 5) {
            matrix.set(new float[]{0.9f, 0, 0.03f, 0, 1, 0.02f, 1.08f, 0.02f, 0, 5, 0.03f, 0.05f, 0.98f, 0, 3, 0, 0, 0, 1, 0});
        }
        replaceBase(applyMatrix(filterSource, matrix));
        filterIndex = index;
        invalidate();
    }

    private void finishFilterSelection() {
        recycleBitmap(filterSource);
        filterSource = null;
    }

    /**
     * Works on the current base instead of a session snapshot, so each call compounds on the last
     * and adds its own undo entry.
     */
    public void applyBeauty() {
        if (baseBitmap == null) return;
        finishAdjustment();
        pushHistory();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1.08f);
        // postConcat runs the channel gains and lifts after the saturation step.
        matrix.postConcat(new ColorMatrix(new float[]{1.04f, 0, 0, 0, 7, 0, 1.03f, 0, 0, 5, 0, 0, 1.02f, 0, 4, 0, 0, 0, 1, 0}));
        replaceBase(applyMatrix(baseBitmap, matrix));
        invalidate();
    }

    /**
     * Pushes each interior pixel away from the average of its four neighbours, then lifts
     * saturation to 1.12 and applies a 1.08 gain with a -5 offset. Edge rows and columns skip the
     * sharpening but still pass through the colour matrix.
     */
    public void applyClarity() {
        if (baseBitmap == null) return;
        finishAdjustment();
        pushHistory();
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        int[] source = new int[width * height];
        int[] sharpened = new int[width * height];
        baseBitmap.getPixels(source, 0, width, 0, 0, width, height);
        // Starting from a copy leaves border pixels with their source values, and neighbours are
        // always read from the source so sharpened pixels never feed later ones.
        System.arraycopy(source, 0, sharpened, 0, source.length);
        for (int y = 1; y < height - 1; y++) {
            int row = y * width;
            for (int x = 1; x < width - 1; x++) {
                int index = row + x;
                int center = source[index];
                int left = source[index - 1];
                int right = source[index + 1];
                int top = source[index - width];
                int bottom = source[index + width];
                int red = enhanceClarityChannel(Color.red(center), Color.red(left), Color.red(right), Color.red(top), Color.red(bottom));
                int green = enhanceClarityChannel(Color.green(center), Color.green(left), Color.green(right), Color.green(top), Color.green(bottom));
                int blue = enhanceClarityChannel(Color.blue(center), Color.blue(left), Color.blue(right), Color.blue(top), Color.blue(bottom));
                sharpened[index] = Color.argb(Color.alpha(center), red, green, blue);
            }
        }
        Bitmap sharpenedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sharpenedBitmap.setPixels(sharpened, 0, width, 0, 0, width, height);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1.12f);
        matrix.postConcat(new ColorMatrix(new float[]{1.08f, 0, 0, 0, -5, 0, 1.08f, 0, 0, -5, 0, 0, 1.08f, 0, -5, 0, 0, 0, 1, 0}));
        Bitmap result = applyMatrix(sharpenedBitmap, matrix);
        recycleBitmap(sharpenedBitmap);
        replaceBase(result);
        invalidate();
    }

    /**
     * Fills the colour under the base; only transparent or partly transparent pixels, as left by a
     * cutout, visibly change.
     */
    public void applyBackgroundColor(int color) {
        if (baseBitmap == null) return;
        finishAdjustment();
        pushHistory();
        Bitmap output = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(color);
        canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
        replaceBase(output);
        invalidate();
    }

    /**
     * Takes the average of the four corner pixels as the background colour. Pixels within RGB
     * distance 52 of it become transparent, those up to 96 get an alpha ramp, and farther ones
     * keep their colour and alpha.
     */
    public void applyCutout() {
        if (baseBitmap == null) return;
        finishAdjustment();
        pushHistory();
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        int[] pixels = new int[width * height];
        baseBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Top-left, top-right, bottom-left and bottom-right pixels.
        int[] corners = {pixels[0], pixels[width - 1], pixels[(height - 1) * width], pixels[pixels.length - 1]};
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int corner : corners) {
            red += Color.red(corner);
            green += Color.green(corner);
            blue += Color.blue(corner);
        }
        // Integer division truncates each average.
        red /= corners.length;
        green /= corners.length;
        blue /= corners.length;
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int dr = Color.red(color) - red;
            int dg = Color.green(color) - green;
            int db = Color.blue(color) - blue;
            double distance = Math.sqrt(dr * dr + dg * dg + db * db);
            if (distance < 52) {
                pixels[i] = Color.TRANSPARENT;
            } else if (distance < 96) {
                // The ramp runs from 0 at distance 52 to 255 at 96; distance 74 gives (22 / 44) *
                // 255 = 127.
                int alpha = (int) ((distance - 52) / 44.0 * 255);
                pixels[i] = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            }
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        replaceBase(output);
        invalidate();
    }

    /**
     * Interior pixels that are visible but touch a fully transparent four-neighbour get alpha
     * capped at 150. Image border rows and columns are skipped.
     */
    public void softenCutoutEdges() {
        if (baseBitmap == null) return;
        finishAdjustment();
        pushHistory();
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        int[] source = new int[width * height];
        baseBitmap.getPixels(source, 0, width, 0, 0, width, height);
        // Tests read the unmodified copy, so a softened pixel never turns its neighbours into
        // edges within the same pass.
        int[] original = source.clone();
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int index = y * width + x;
                boolean foreground = Color.alpha(original[index]) > 0;
                boolean edge = foreground && (Color.alpha(original[index - 1]) == 0
                        || Color.alpha(original[index + 1]) == 0
                        || Color.alpha(original[index - width]) == 0
                        || Color.alpha(original[index + width]) == 0);
                if (edge) source[index] = Color.argb(Math.min(Color.alpha(original[index]), 150),
                        Color.red(original[index]), Color.green(original[index]), Color.blue(original[index]));
            }
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(source, 0, width, 0, 0, width, height);
        replaceBase(output);
        invalidate();
    }

    /**
     * Copies the selected layer, shifts it down and right by the larger of 20 pixels and 3.5% of
     * the image width, adds it on top and selects it; 1000 pixels wide gives 35. Returns false
     * with nothing selected.
     */
    public boolean duplicateLastLayer() {
        if (selectedLayer == null) return false;
        pushLayerHistory();
        float offset = Math.max(20f, baseBitmap.getWidth() * 0.035f);
        TransformLayer copy = selectedLayer.copy();
        copy.matrix.postTranslate(offset, offset);
        transformLayers.add(copy);
        selectedLayer = copy;
        invalidate();
        return true;
    }

    /**
     * Renders the text into its own bitmap layer and selects it. Blank or null text, or no image,
     * does nothing.
     */
    public void addText(String text, int color) {
        if (baseBitmap == null || text == null || text.trim().isEmpty()) return;
        finishAdjustment();
        pushLayerHistory();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Starts at 6.5% of image width, at least 38, and shrinks in steps of 3 until the text
        // fits in 82% of the width or the size reaches 24 or less; from 38 the smallest reached is
        // 23.
        float textSize = Math.max(38f, baseBitmap.getWidth() * 0.065f);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        float maxWidth = baseBitmap.getWidth() * 0.82f;
        while (paint.measureText(text) > maxWidth && textSize > 24f) {
            textSize -= 3f;
            paint.setTextSize(textSize);
        }
        // Width is text width plus one text size of padding, at least 120; height is twice the
        // text size, at least 90.
        int wide = Math.max(120, Math.round(paint.measureText(text) + textSize));
        int high = Math.max(90, Math.round(textSize * 2f));
        Bitmap bitmap = Bitmap.createBitmap(wide, high, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float x = wide / 2f;
        // ascent is negative, so this baseline puts the vertical centre of the glyphs at the
        // middle of the bitmap.
        float y = high / 2f - (paint.ascent() + paint.descent()) / 2f;
        // The white outline is drawn first and the coloured fill over it, leaving a white border
        // around the letters.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(5f, textSize * 0.1f));
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
        TransformLayer layer = new TransformLayer(bitmap);
        // Centred horizontally, with the layer's centre at 68% of the image height.
        layer.matrix.postTranslate((baseBitmap.getWidth() - wide) / 2f, baseBitmap.getHeight() * 0.68f - high / 2f);
        transformLayers.add(layer);
        selectedLayer = layer;
        mode = Mode.NONE;
        invalidate();
    }

    /**
     * The sticker bitmap side is a third of the image width clamped to 220 to 420, so 900 pixels
     * gives 300; the drawing uses a radius of 0.34 of that side.
     */
    public void addSticker(int type) {
        if (baseBitmap == null) return;
        finishAdjustment();
        pushLayerHistory();
        int size = Math.max(220, Math.min(420, baseBitmap.getWidth() / 3));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StickerAssetView.drawSticker(canvas, type, size / 2f, size / 2f, size * 0.34f);
        TransformLayer layer = new TransformLayer(bitmap);
        // Places the layer's centre at 68% across and 28% down the image.
        layer.matrix.postTranslate(baseBitmap.getWidth() * 0.68f - size / 2f, baseBitmap.getHeight() * 0.28f - size / 2f);
        transformLayers.add(layer);
        selectedLayer = layer;
        mode = Mode.NONE;
        invalidate();
    }

    public void cropSquare() {
        cropToAspect(1f);
    }

    /**
     * Crops base and overlay to the largest centred rectangle of the given width-to-height ratio.
     * Returns false without touching history for a missing image, a non-positive ratio, or an
     * image already at that ratio.
     */
    public boolean cropToAspect(float aspectRatio) {
        if (baseBitmap == null || overlayBitmap == null || aspectRatio <= 0f) return false;
        finishAdjustment();
        finishFilterSelection();
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        int cropW;
        int cropH;
        // For 1920x1080 and ratio 1, 1.78 is wider than 1, so the crop is 1080x1080 with left 420
        // and top 0.
        if (width / (float) height > aspectRatio) {
            cropW = Math.max(1, Math.round(height * aspectRatio));
            cropH = height;
        } else {
            cropW = width;
            cropH = Math.max(1, Math.round(width / aspectRatio));
        }
        int left = Math.max(0, (width - cropW) / 2);
        int top = Math.max(0, (height - cropH) / 2);
        if (cropW == width && cropH == height) return false;
        pushHistory();
        // Each cropped region is copied into a mutable ARGB bitmap before the full-size bitmaps
        // are recycled.
        Bitmap cropBase = Bitmap.createBitmap(baseBitmap, left, top, cropW, cropH).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap cropOverlay = Bitmap.createBitmap(overlayBitmap, left, top, cropW, cropH).copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(baseBitmap);
        recycleBitmap(overlayBitmap);
        baseBitmap = cropBase;
        overlayBitmap = cropOverlay;
        for (TransformLayer layer : transformLayers) {
            // Shifting layers by the crop origin keeps them over the same picture content.
            layer.matrix.postTranslate(-left, -top);
        }
        lastLayerBitmap = null;
        rebuildPixelatedBitmap();
        resetViewport();
        invalidate();
        return true;
    }

    /**
     * Rotates base and overlay 90 degrees clockwise. Layers are flattened into the overlay first
     * because their matrices are in the unrotated coordinates; after that they can no longer be
     * moved, but the earlier snapshot lets undo restore them.
     */
    public void rotateClockwise() {
        if (baseBitmap == null || overlayBitmap == null) return;
        finishAdjustment();
        pushHistory();
        flattenTransformLayers();
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotatedBase = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(), baseBitmap.getHeight(), matrix, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        Bitmap rotatedOverlay = Bitmap.createBitmap(overlayBitmap, 0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight(), matrix, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(baseBitmap);
        recycleBitmap(overlayBitmap);
        baseBitmap = rotatedBase;
        overlayBitmap = rotatedOverlay;
        lastLayerBitmap = null;
        rebuildPixelatedBitmap();
        resetViewport();
        invalidate();
    }

    /**
     * Restores a mutable copy of the original with a blank overlay, no layers and filter index 0;
     * the history push first makes the reset itself undoable.
     */
    public void resetEdits() {
        if (originalBitmap == null) return;
        finishAdjustment();
        pushHistory();
        recycleBitmap(baseBitmap);
        recycleBitmap(overlayBitmap);
        baseBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        overlayBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        lastLayerBitmap = null;
        filterIndex = 0;
        mode = Mode.NONE;
        clearTransformLayers();
        rebuildPixelatedBitmap();
        resetViewport();
        invalidate();
    }

    /**
     * Installs a newly loaded image. History is cleared first because snapshots of the previous
     * image no longer apply; the original is kept immutable and the base mutable, both as ARGB
     * copies.
     */
    private void setSourceBitmap(Bitmap bitmap) {
        clearHistory();
        finishAdjustment();
        bitmap = prepareBitmap(bitmap, MAX_IMAGE_SIDE);
        recycleBitmap(originalBitmap);
        recycleBitmap(baseBitmap);
        recycleBitmap(overlayBitmap);
        clearTransformLayers();
        originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap != originalBitmap && bitmap != baseBitmap) recycleBitmap(bitmap);
        overlayBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        recycleBitmap(lastLayerBitmap);
        lastLayerBitmap = null;
        rebuildPixelatedBitmap();
        resetViewport();
        invalidate();
    }

    /**
     * Renders the sources onto a white canvas. layoutIndex is wrapped with floorMod, so -1 selects
     * layout 9. Canvases are 1400x1400, except 1400x900 for layout 1, a single row, and 1000x1400
     * for layout 2, a single column.
     */
    private Bitmap createCollage(List<Bitmap> sources, int layoutIndex) {
        int layout = Math.floorMod(layoutIndex, 10);
        int outputWidth = 1400;
        int outputHeight = 1400;
        if (layout == 2) outputWidth = 1000;
        if (layout == 1) outputHeight = 900;
        Bitmap result = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        int count = sources.size();
        int columns;
        int rows;
        if (layout == 1) {
            columns = count;
            rows = 1;
        } else if (layout == 2) {
            columns = 1;
            rows = count;
        } else if (layout == 8) {
            columns = 3;
            rows = (int) Math.ceil(count / 3f);
        } else {
            // Layout 8 uses three columns; the rest use two, or one for a single image. Four
            // images give a 2x2 grid with cells (1400 - 14 * 3) / 2 = 679 pixels wide.
            columns = count == 1 ? 1 : 2;
            rows = (int) Math.ceil(count / (float) columns);
        }
        float gap = layout == 3 ? 38f : 14f;
        float cellW = (outputWidth - gap * (columns + 1)) / columns;
        float cellH = (outputHeight - gap * (rows + 1)) / rows;
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int col = i % columns;
            RectF dest;
            // Layouts 6 and 9 put the first image across the left 62% and stack the rest on the
            // right.
            if (layout == 6 || layout == 9) {
                float leftWidth = outputWidth * 0.62f;
                if (i == 0) {
                    dest = new RectF(gap, gap, leftWidth, outputHeight - gap);
                } else {
                    // Three images give (1400 - 42) / 2 = 679 per right cell, spanning 14 to 693
                    // and 707 to 1386, so the last ends one gap from the bottom.
                    float rightHeight = (outputHeight - gap * count) / Math.max(1, count - 1);
                    dest = new RectF(leftWidth + gap, gap + (i - 1) * (rightHeight + gap), outputWidth - gap, gap + (i - 1) * (rightHeight + gap) + rightHeight);
                }
            } else if (layout == 4 || layout == 7) {
                float topHeight = outputHeight * 0.62f;
                if (i == 0) {
                    dest = new RectF(gap, gap, outputWidth - gap, topHeight);
                } else {
                    float bottomWidth = (outputWidth - gap * count) / Math.max(1, count - 1);
                    dest = new RectF(gap + (i - 1) * (bottomWidth + gap), topHeight + gap, gap + (i - 1) * (bottomWidth + gap) + bottomWidth, outputHeight - gap);
                }
            } else {
                float left = col * (cellW + gap) + gap;
                float top = row * (cellH + gap) + gap;
                dest = new RectF(left, top, left + cellW, top + cellH);
            }
            drawCenterCrop(canvas, sources.get(i), dest);
        }
        return result;
    }

    /**
     * Scales the bitmap to cover dest completely, centres it and clips away the overflow; 600x400
     * into 679x679 uses scale 1.6975, giving about 1018x679 with the sides trimmed.
     */
    private void drawCenterCrop(Canvas canvas, Bitmap bitmap, RectF dest) {
        float scale = Math.max(dest.width() / bitmap.getWidth(), dest.height() / bitmap.getHeight());
        float scaledWidth = bitmap.getWidth() * scale;
        float scaledHeight = bitmap.getHeight() * scale;
        RectF src = new RectF(dest.centerX() - scaledWidth / 2f, dest.centerY() - scaledHeight / 2f,
                dest.centerX() + scaledWidth / 2f, dest.centerY() + scaledHeight / 2f);
        int saved = canvas.save();
        canvas.clipRect(dest);
        canvas.drawBitmap(bitmap, null, src, bitmapPaint);
        canvas.restoreToCount(saved);
    }

    /**
     * Draws one brush segment in image pixels. Base width is image width / 85 * brushScale with a
     * minimum of 8; a 1920-wide image at 0.42 gives about 9.5.
     */
    private void drawStroke(float startX, float startY, float stopX, float stopY) {
        Canvas canvas = new Canvas(overlayBitmap);
        float baseWidth = Math.max(8f, baseBitmap.getWidth() / 85f * brushScale);
        // Clears shader and transfer mode left by a previous mode before configuring this one.
        strokePaint.setShader(null);
        strokePaint.setXfermode(null);
        strokePaint.setStyle(Paint.Style.STROKE);
        if (mode == Mode.DOODLE) {
            strokePaint.setColor(brushColor);
            strokePaint.setStrokeWidth(baseWidth);
            canvas.drawLine(startX, startY, stopX, stopY, strokePaint);
        } else if (mode == Mode.ERASER) {
            // The eraser clears overlay pixels along a wider line and, when available, paints the
            // blurred healing texture onto the base along nearly the same line.
            strokePaint.setStrokeWidth(baseWidth * 2.3f);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawLine(startX, startY, stopX, stopY, strokePaint);
            strokePaint.setXfermode(null);
            if (healingBitmap != null) {
                Paint healPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                healPaint.setStyle(Paint.Style.STROKE);
                healPaint.setStrokeCap(Paint.Cap.ROUND);
                healPaint.setStrokeJoin(Paint.Join.ROUND);
                healPaint.setStrokeWidth(baseWidth * 2.1f);
                // The healing bitmap matches the base size, so the shader lays its pixels 1:1 over
                // the same spots of the base.
                healPaint.setShader(new BitmapShader(healingBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                new Canvas(baseBitmap).drawLine(startX, startY, stopX, stopY, healPaint);
            }
        } else if (mode == Mode.MOSAIC && pixelatedBitmap != null) {
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setShader(new BitmapShader(pixelatedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawCircle(stopX, stopY, baseWidth * 1.8f, strokePaint);
            strokePaint.setShader(null);
        }
    }

    /**
     * Mosaic texture: base shrunk by 42 without filtering and enlarged back, giving blocks of
     * about 42 pixels; 1920x1080 passes through 45x25. Healing texture: shrunk by 18 and enlarged
     * with filtering, giving a blur.
     */
    private void rebuildPixelatedBitmap() {
        recycleBitmap(pixelatedBitmap);
        recycleBitmap(healingBitmap);
        if (baseBitmap == null) {
            pixelatedBitmap = null;
            healingBitmap = null;
            return;
        }
        int smallWidth = Math.max(1, baseBitmap.getWidth() / 42);
        int smallHeight = Math.max(1, baseBitmap.getHeight() / 42);
        Bitmap small = Bitmap.createScaledBitmap(baseBitmap, smallWidth, smallHeight, false);
        pixelatedBitmap = Bitmap.createScaledBitmap(small, baseBitmap.getWidth(), baseBitmap.getHeight(), false);
        // createScaledBitmap can return its input when sizes already match, so the small bitmap is
        // recycled only when it is a different object.
        if (small != pixelatedBitmap) recycleBitmap(small);
        int textureWidth = Math.max(1, baseBitmap.getWidth() / 18);
        int textureHeight = Math.max(1, baseBitmap.getHeight() / 18);
        Bitmap textureSmall = Bitmap.createScaledBitmap(baseBitmap, textureWidth, textureHeight, true);
        healingBitmap = Bitmap.createScaledBitmap(textureSmall, baseBitmap.getWidth(), baseBitmap.getHeight(), true);
        if (textureSmall != healingBitmap) recycleBitmap(textureSmall);
    }

    /**
     * Full snapshot: independent copies of base, overlay and every layer. Does nothing until an
     * image is loaded.
     */
    private void pushHistory() {
        if (baseBitmap == null || overlayBitmap == null) return;
        history.push(new EditState(
                baseBitmap.copy(Bitmap.Config.ARGB_8888, true),
                overlayBitmap.copy(Bitmap.Config.ARGB_8888, true),
                copyTransformLayers()));
        trimHistory();
    }

    /**
     * Cheaper entry holding only the layers, for moves and layer additions that leave base and
     * overlay alone; undo then keeps the current bitmaps.
     */
    private void pushLayerHistory() {
        if (baseBitmap == null) return;
        history.push(new EditState(null, null, copyTransformLayers()));
        trimHistory();
    }

    /**
     * Runs after every push, which adds at most one entry, so removing a single oldest full
     * snapshot is enough to get back to five.
     */
    private void trimHistory() {
        while (history.size() > MAX_HISTORY) {
            history.removeLast().recycle();
        }
        // Beyond five full-bitmap snapshots, drop the oldest one
        int fullStates = 0;
        for (EditState state : history) {
            if (state.base != null) fullStates++;
        }
        if (fullStates > 5) {
            // Pushes add at the head, so iterating from the tail reaches the oldest entries first.
            Iterator<EditState> iterator = history.descendingIterator();
            while (iterator.hasNext()) {
                EditState state = iterator.next();
                if (state.base != null) {
                    iterator.remove();
                    state.recycle();
                    break;
                }
            }
        }
    }

    /**
     * Recycles every snapshot's bitmaps while emptying the stack.
     */
    private void clearHistory() {
        while (!history.isEmpty()) history.pop().recycle();
    }

    private void clearCollageSources() {
        for (Bitmap bitmap : collageSources) recycleBitmap(bitmap);
        collageSources.clear();
    }

    /**
     * Takes ownership of next: stores a mutable ARGB copy, recycles next and rebuilds the
     * textures. The old base is recycled unless it is the adjustment snapshot, which later slider
     * moves still read.
     */
    private void replaceBase(Bitmap next) {
        if (next == null) return;
        if (baseBitmap != next && baseBitmap != adjustmentSource) recycleBitmap(baseBitmap);
        baseBitmap = next.copy(Bitmap.Config.ARGB_8888, true);
        if (next != baseBitmap) recycleBitmap(next);
        rebuildPixelatedBitmap();
    }

    /**
     * Recycles each layer's bitmap, so no other list may still share them.
     */
    private void clearTransformLayers() {
        for (TransformLayer layer : transformLayers) layer.recycle();
        transformLayers.clear();
        selectedLayer = null;
    }

    /**
     * Deep copies of bitmaps and matrices, so a snapshot stays valid after the live layers change
     * or are recycled.
     */
    private List<TransformLayer> copyTransformLayers() {
        List<TransformLayer> copies = new ArrayList<>();
        for (TransformLayer layer : transformLayers) copies.add(layer.copy());
        return copies;
    }

    /**
     * Tests layers from top to bottom by mapping the image point into each layer's pixel space, so
     * rotated or scaled layers are hit on their real outline. Layers whose matrix cannot be
     * inverted are skipped.
     */
    private TransformLayer findLayerAt(float x, float y) {
        float[] point = new float[]{x, y};
        Matrix inverse = new Matrix();
        for (int i = transformLayers.size() - 1; i >= 0; i--) {
            TransformLayer layer = transformLayers.get(i);
            if (!layer.matrix.invert(inverse)) continue;
            point[0] = x;
            point[1] = y;
            inverse.mapPoints(point);
            if (point[0] >= 0 && point[1] >= 0 && point[0] <= layer.bitmap.getWidth() && point[1] <= layer.bitmap.getHeight()) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Burns every layer into the overlay in list order, then discards them.
     */
    private void flattenTransformLayers() {
        if (overlayBitmap == null || transformLayers.isEmpty()) return;
        Canvas canvas = new Canvas(overlayBitmap);
        for (TransformLayer layer : transformLayers) {
            canvas.drawBitmap(layer.bitmap, layer.matrix, bitmapPaint);
        }
        clearTransformLayers();
    }

    /**
     * Paints the bitmap at the overlay origin, keeps an immutable copy in lastLayerBitmap and
     * recycles the argument, so the caller must not use it afterwards.
     */
    private void commitLayer(Bitmap layer) {
        new Canvas(overlayBitmap).drawBitmap(layer, 0, 0, bitmapPaint);
        recycleBitmap(lastLayerBitmap);
        lastLayerBitmap = layer.copy(Bitmap.Config.ARGB_8888, false);
        layer.recycle();
        invalidate();
    }

    /**
     * Only in NONE mode: maps the selected layer's corners layer to image to view, strokes the
     * outline at 1.5 dp with a 2-pixel floor, and draws 7 dp handle dots on each corner.
     */
    private void drawSelectedLayer(Canvas canvas) {
        if (selectedLayer == null || mode != Mode.NONE) return;
        selectionCorners[0] = 0;
        selectionCorners[1] = 0;
        selectionCorners[2] = selectedLayer.bitmap.getWidth();
        selectionCorners[3] = 0;
        selectionCorners[4] = selectedLayer.bitmap.getWidth();
        selectionCorners[5] = selectedLayer.bitmap.getHeight();
        selectionCorners[6] = 0;
        selectionCorners[7] = selectedLayer.bitmap.getHeight();
        selectedLayer.matrix.mapPoints(selectionCorners);
        drawMatrix.mapPoints(selectionCorners);
        selectionPath.reset();
        selectionPath.moveTo(selectionCorners[0], selectionCorners[1]);
        selectionPath.lineTo(selectionCorners[2], selectionCorners[3]);
        selectionPath.lineTo(selectionCorners[4], selectionCorners[5]);
        selectionPath.lineTo(selectionCorners[6], selectionCorners[7]);
        selectionPath.close();
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(Math.max(2f, getResources().getDisplayMetrics().density * 1.5f));
        selectionPaint.setColor(Color.rgb(255, 113, 141));
        canvas.drawPath(selectionPath, selectionPaint);
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setColor(Color.WHITE);
        for (int i = 0; i < selectionCorners.length; i += 2) {
            canvas.drawCircle(selectionCorners[i], selectionCorners[i + 1], getResources().getDisplayMetrics().density * 7f, selectionPaint);
        }
    }

    /**
     * Decodes with the longest side at most maxSide. On API 28 and later the decoder resizes while
     * decoding and uses software allocation, giving a bitmap whose pixels can be copied and read.
     * Older versions use power-of-two sampling, and prepareBitmap then applies the exact limit.
     */
    private Bitmap loadBitmap(Uri uri, int maxSide) throws IOException {
        Bitmap decoded;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(getContext().getContentResolver(), uri);
            decoded = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                int largest = Math.max(width, height);
                if (largest > maxSide) {
                    float scale = maxSide / (float) largest;
                    decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
                }
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                // The bounds pass reads only the dimensions; the stream is opened again for the
                // real decode because this one has been consumed.
                BitmapFactory.decodeStream(input, null, bounds);
            }
            int sample = 1;
            while (Math.max(bounds.outWidth / sample, bounds.outHeight / sample) > maxSide) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
        }
        return decoded == null ? null : prepareBitmap(decoded, maxSide);
    }

    /**
     * Grabs the sync frame closest to 0.5 seconds in, capped like images. The retriever is always
     * released, and an IOException from release is ignored.
     */
    private Bitmap loadVideoFrame(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            Bitmap frame = retriever.getFrameAtTime(500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return frame == null ? null : prepareBitmap(frame, MAX_IMAGE_SIDE);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Scales the longest side down to maxSide with filtering, for example 2400x1600 to 1920x1280,
     * then ensures a mutable ARGB_8888 bitmap. The argument itself may be returned unchanged.
     */
    private Bitmap prepareBitmap(Bitmap bitmap, int maxSide) {
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest > maxSide) {
            float scale = maxSide / (float) largest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    /**
     * Skipped until an image is loaded and the view has a size; the inverse is refreshed together
     * so touches map with the same transform that is drawn.
     */
    private void updateDrawMatrix() {
        if (baseBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        configureImageMatrix(drawMatrix, baseBitmap);
        drawMatrix.invert(inverseMatrix);
    }

    private void updateOriginalDrawMatrix() {
        if (originalBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        configureImageMatrix(originalDrawMatrix, originalBitmap);
    }

    /**
     * View 1080x1920 with a 1920x1080 image: scale min(0.5625, 1.78) = 0.5625, drawn 1080x607.5,
     * dx 0 and dy 656.25, then zoomed about the view centre and panned.
     */
    private void configureImageMatrix(Matrix target, Bitmap bitmap) {
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float dy = (getHeight() - bitmap.getHeight() * scale) / 2f;
        target.reset();
        target.postScale(scale, scale);
        target.postTranslate(dx, dy);
        target.postScale(viewportScale, viewportScale, getWidth() / 2f, getHeight() / 2f);
        target.postTranslate(viewportPanX, viewportPanY);
    }

    /**
     * Used after operations that change the base size, so the image is shown fitted again.
     */
    private void resetViewport() {
        viewportScale = 1f;
        viewportPanX = 0f;
        viewportPanY = 0f;
        updateDrawMatrix();
    }

    /**
     * Pushes a channel away from its neighbour average by 1.45 times the difference, then adds 8%
     * contrast about 128. Centre 200 with average 180 gives 229, then 237; results are clamped to
     * 0 to 255.
     */
    private int enhanceClarityChannel(int center, int left, int right, int top, int bottom) {
        int average = (left + right + top + bottom) / 4;
        int edge = center + Math.round((center - average) * 1.45f);
        int contrasted = Math.round((edge - 128) * 1.08f + 128f);
        return clamp(contrasted, 0, 255);
    }

    /**
     * Direction in degrees, -180 to 180, of the vector from pointer 0 to pointer 1.
     */
    private float rotationAngle(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0f;
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Draws source through the colour filter into a new ARGB bitmap; the source is not modified
     * and the caller owns the result.
     */
    private Bitmap applyMatrix(Bitmap source, ColorMatrix matrix) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(output).drawBitmap(source, 0, 0, paint);
        return output;
    }

    private int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    private float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Undo entry that owns its bitmaps; base and overlay are both null for layer-only entries.
     */
    public static final class EditState {
        final Bitmap base;
        final Bitmap overlay;
        final List<TransformLayer> layers;

        public EditState(Bitmap base, Bitmap overlay, List<TransformLayer> layers) {
            this.base = base;
            this.overlay = overlay;
            this.layers = layers;
        }

        public void recycle() {
            if (base != null && !base.isRecycled()) base.recycle();
            if (overlay != null && !overlay.isRecycled()) overlay.recycle();
            for (TransformLayer layer : layers) layer.recycle();
            layers.clear();
        }
    }

    /**
     * A layer bitmap plus the matrix that maps its pixels into base-image coordinates.
     */
    public static final class TransformLayer {
        final Bitmap bitmap;
        final Matrix matrix;

        public TransformLayer(Bitmap bitmap) {
            this(bitmap, new Matrix());
        }

        public TransformLayer(Bitmap bitmap, Matrix matrix) {
            this.bitmap = bitmap;
            this.matrix = matrix;
        }

        /**
         * The pivot for pinch scaling and rotation, so the layer turns and grows about its own
         * middle.
         */
        public float[] centerInImage() {
            float[] point = new float[]{bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
            matrix.mapPoints(point);
            return point;
        }

        /**
         * Deep copy: new bitmap and matrix, so moving the copy leaves the source layer unaffected.
         */
        public TransformLayer copy() {
            return new TransformLayer(bitmap.copy(Bitmap.Config.ARGB_8888, true), new Matrix(matrix));
        }

        public void recycle() {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }
}
