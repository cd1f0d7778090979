/*
 * Builds an AppHost, launches the app through it and lets it settle. It then reads the toolbar
 * title, the visible list rows and the now-playing text from the activity, and draws the decor
 * view into a PNG. The NATIVE graphics mode makes drawing use the real graphics stack, so the
 * bitmap holds the rendered screen.
 */
package com.brameto.laguyelseterbaikoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric (its host here), as the launcher would, and shows its screen:
 * prints the toolbar title, the track rows and the now-playing line, and writes target/screenshot.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio598406 activity = host.launch().get();
        View decor = activity.getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows off screen are not
        // printed. Each row is cast to a TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track row " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which for a Maven run is the module root.
        File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
