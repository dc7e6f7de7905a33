package com.cynonex.MobileKTVme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): runs the app under Robolectric as its host, from the start activity to the
 * home screen's first page, with the stand-in servers; prints the texts on the screen and writes
 * a picture of it to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        ActivityController<HomeActivity> controller = App.start();
        HomeActivity home = controller.get();
        App.shows(home, "流行金曲");
        Ui.idleUntil(() -> App.texts(home).contains("月亮代表我的心"));
        Ui.settle();
        System.out.println("Screen texts: " + App.texts(home));

        View screen = home.getWindow().getDecorView();
        android.widget.ListView lv = App.find(screen, android.widget.ListView.class);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screens/home.png");
        out.getParentFile().mkdirs();
        try (OutputStream png = new FileOutputStream(out))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen picture: " + out.getAbsolutePath());
        App.stop(controller);
    }
}
