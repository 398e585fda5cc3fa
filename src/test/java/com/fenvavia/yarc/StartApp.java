/*
 * Launches the app with the favourites EUR, USD and JPY. It waits for the startup sync, types 100
 * and prints each row's texts and the keypad keys. It then draws the window into a bitmap and
 * saves it as target/main-screen.png. Native graphics mode makes the drawing real pixels.
 */
package com.fenvavia.yarc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start, not a test: launches the app on a phone on Wi-Fi with the favourites
 * EUR,USD,JPY, lets it sync from the stand-in, types 100, prints what the main screen shows and
 * writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        RecyclerView rows = activity.findViewById(R.id.mainRecyclerView);
        ViewGroup keypad = (ViewGroup) activity.findViewById(R.id.buttonAC).getParent().getParent();
        press(activity, "1");
        press(activity, "0");
        press(activity, "0");

        System.out.println("Main screen (" + activity.getTitle() + "):");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + text(row, R.id.currency22) + "  " + text(row, R.id.currency23)
                    + "  " + text(row, R.id.value));
        }
        StringBuilder keys = new StringBuilder("Keys:");
        // Each child of the keypad is taken to be a row whose children are all TextView keys.
        for (int i = 0; i < keypad.getChildCount(); i++) {
            ViewGroup keyRow = (ViewGroup) keypad.getChildAt(i);
            for (int j = 0; j < keyRow.getChildCount(); j++) {
                keys.append(" [").append(((TextView) keyRow.getChildAt(j)).getText()).append("]");
            }
        }
        System.out.println(keys);

        View screen = activity.getWindow().getDecorView();
        // The decor view's size is the whole window, including the action bar.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist already, or opening the file throws.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
