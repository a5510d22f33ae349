/*
 * Runs the whole app once under Robolectric and reports its first screen instead of asserting on
 * it. AppHost launches the launcher activity and runs the services it starts. The decor view is
 * then measured and laid out at 480 by 800 by hand before its list rows, title, times and visible
 * controls are printed. The same view is finally drawn into a bitmap and saved as PNG, so the run
 * fails only when something throws.
 */
package com.music.armaanmaliksongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: launches the app in its host, prints what the screen shows and writes a screenshot
 * to target/screen.png. README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {
    @Test
    public void start() throws IOException {
        Audio479702 activity = new AppHost().launch();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the whole tree to 480 by 800, so the RecyclerView lays out its rows
        // before they are counted and the draw has a size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out in the 800-pixel height, not every playlist
        // track.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Title line: " + text(activity, R.id.track_title));
        System.out.println("Times: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        StringBuilder controls = new StringBuilder();
        for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            View view = activity.findViewById(id);
            // A missing id is skipped, and so are INVISIBLE and GONE views.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                controls.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        System.out.println("Controls shown: " + controls.toString().trim());
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String text(Audio479702 activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view prints as an empty string rather than failing.
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Depth-first: a TextView, including its subclasses, gives its own text, and a group joins its
     * children's non-empty texts with " | ", e.g. title "A" and empty description "" give "A".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) {
                    builder.append(builder.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return builder.toString();
    }
}
