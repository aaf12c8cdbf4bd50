/*
 * Runs PhotoEditorView end to end as a command-line tool rather than a check, under Robolectric
 * with native graphics. It builds an Activity and lays the view out at a fixed 1080×1920. It then
 * opens the photo, applies one filter, and adds text and sticker type 0 in the editor's own order
 * of calls. Finally it saves the getResultBitmap composite as a PNG. The only assertion is that
 * the photo opened; system properties supply the paths and the text, with defaults when they are
 * absent.
 */
package com.example.qiuyexiangji.view;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Does an app's part: hosts PhotoEditorView, opens -Dphoto, applies the next filter, adds the text of
 * -Dtext and a heart sticker, and writes the result to -Dout as PNG.
 * mvn -q test -Dtest=PhotoEditorExample -Dphoto=in.jpg -Dout=edited.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorExample {

    @Test
    public void editPhoto() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoEditorView view = new PhotoEditorView(activity);
        activity.setContentView(view);
        // measure and layout give the view its size straight away, without idling the main looper
        // as PhotoEditorViewTest does.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);

        // A relative default such as in.jpg resolves against the working directory the test runs
        // in.
        File photo = new File(System.getProperty("photo", "in.jpg"));
        assertTrue("Could not open the photo " + photo, view.setMediaUri(Uri.fromFile(photo.getAbsoluteFile()), false));

        // applyNextFilter returns the label of the filter it applied, which is printed so the run
        // shows which one was used.
        System.out.println("Filter: " + view.applyNextFilter());
        view.addText(System.getProperty("text", "Hello"), Color.rgb(255, 113, 141));
        view.addSticker(0);

        Bitmap result = view.getResultBitmap();
        File out = new File(System.getProperty("out", "edited.png")).getAbsoluteFile();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            result.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out + " (" + result.getWidth() + "×" + result.getHeight() + ")");
    }
}
