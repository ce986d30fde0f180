/*
 * Launches the app's launcher activity as the app's start command, with its started services and a
 * bound AudioCacheService run by ServiceHost. The activity's window is then measured and laid out
 * at the display size. The track titles in the list are printed and the screen is drawn into
 * target/screen.png. The run fails if the list has no rows.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the launcher activity as the app's start command (see README): the services it starts run
 * in the ServiceHost, the titles on screen are printed and the screen is written to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {

    @Test
    public void start() throws Exception {
        // Calls to bindService for AudioCacheService are answered with the binder of the single
        // instance ServiceHost creates.
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        ActivityController<Audioplayer_1609682808_2c39b28bab> controller =
                Robolectric.buildActivity(Audioplayer_1609682808_2c39b28bab.class).setup();
        // Runs the services the activity started during setup, so their results reach the screen
        // before it is drawn.
        host.runUntilIdle();

        View decor = controller.get().getWindow().getDecorView();
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        // An exact measure at the display's pixel size gives the views real bounds, which the
        // RecyclerView needs before it has child rows to read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);

        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Only the rows laid out within the screen height are children, so titles of rows further
        // down are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing into the bitmap relies on the NATIVE graphics mode set on the class.
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getAbsolutePath());
        assertTrue(list.getChildCount() > 0);
    }
}
