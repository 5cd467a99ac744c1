/*
 * Three settle passes let start-up run before the decor view is drawn into an ARGB bitmap. If a
 * dialog is showing, it is drawn over the screen, centred by translating the canvas. The result is
 * written as a PNG, and its path is printed so it can be found after the run.
 */
package tv.evdara;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: the host's part only. AppTest starts stubs/server and points the app at it;
 * this builds VideoPlayerActivity through create/start/resume, runs its main looper for a few
 * seconds and writes target/start.png of what shows, the activity and any dialog on top.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTest {
    @Test
    public void start() throws Exception {
        launch();
        for (int i = 0; i < 3; i++) {
            settle();
        }
        View screen = activity.getWindow().getDecorView();
        // Math.max keeps both sizes at 1 or more, since createBitmap rejects a zero width or
        // height, which a view not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Example: a 1080 by 1920 screen and a 600 by 400 dialog shift the canvas by 240 and
            // 760, which centres the dialog.
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
    }
}
