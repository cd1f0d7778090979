/*
 * Checks the playlist screen's first layout and the image view that sizes itself by aspect ratio.
 * The first test compares the list rows with the bundled title array one by one and reads the
 * rating preferences stored at launch. The other two measure the image view on its own and inside
 * the screen's content view.
 */
package com.brameto.laguyelseterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    @Test
    public void screenOpensWithARowPerBundledTrack() {
        Audio598406 activity = new AppHost().launch().get();
        assertEquals("Playlist", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio598406_track_titles);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // One row per title, in the same order, so all the bundled tracks are laid out at once.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        // Nothing is playing yet, so the title line shows its empty-state text.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        SharedPreferences rate = activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // The launch stores an install date and counts itself as launch number one.
        assertTrue(rate.getLong("android_rate_install_date", 0) > 0);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aspectRatioImageViewFitsTheWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // A 2:1 bitmap: with the width fixed at 300, the height follows as 300 × 100 / 200 = 150.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        // Matching the target density to the bitmap's keeps the drawable at 200 by 100 pixels, so
        // the ratio comes from the bitmap itself.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aReferenceViewThatIsNoAncestorLeavesTheSizeUncapped() {
        Audio598406 activity = new AppHost().launch().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.referenceView, "@id/track_title").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The measured width stays at the exact 300 given, with no cap taken from the reference
        // view or the 0.5 ratio.
        assertEquals(300, view.getMeasuredWidth());
    }
}
