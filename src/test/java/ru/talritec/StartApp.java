package ru.talritec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: opens MainActivity from the launcher intent as the head unit's launcher
 * does, prints the texts the home screen shows and writes its picture to target/home.png. With
 * -Dbuild=ex5 it starts the EX5 build (ru.talritec.ex5test) instead. Not part of the test run.
 */
@RunWith(BuildRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Ui.launch().get();
        ShadowLooper.idleMainLooper();
        View decor = Ui.root(activity);
        System.out.println("Package: " + activity.getPackageName());
        for (String text : Ui.texts(decor)) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home.png");
    }
}
