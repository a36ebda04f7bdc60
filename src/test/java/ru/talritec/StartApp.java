package ru.talritec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.talritec.stubs.DiagnosticsServer;
import ru.talritec.stubs.Ex5HelperStandIn;
import ru.talritec.stubs.UpdateServer;

/**
 * The README's start: with the stand-ins of stubs/ running (the update server serving the catalog
 * file given as -Dcatalog, the diagnostics server, and for the EX5 build the helper), opens
 * MainActivity from the launcher intent as the head unit's launcher does, prints the texts the home
 * screen shows and writes its picture to target/home.png. With -Dbuild=ex5 it starts the EX5 build
 * (ru.talritec.ex5test). Not part of the test run.
 */
@RunWith(BuildRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Path catalog = Path.of(System.getProperty("catalog", "target/catalog.json")).toAbsolutePath();
        try (UpdateServer updates = new UpdateServer(catalog); DiagnosticsServer diagnostics = new DiagnosticsServer(5)) {
            MainActivity activity = Ui.launch().get();
            Ex5HelperStandIn helper = Ex5Session.enabled(activity) ? new Ex5HelperStandIn(
                    Files.readString(new File(activity.getFilesDir(), "helper-token").toPath()).trim()) : null;
            Thread.sleep(1000);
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
            if (helper != null) helper.close();
            Ui.closeAll();
        }
    }
}
