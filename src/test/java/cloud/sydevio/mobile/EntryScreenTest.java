/*
 * Launches MainActivity on a fixed 360 by 760 dp screen with native graphics. It asserts that only
 * the setup panel shows, then draws the window's decor view into a bitmap and saves it as a PNG
 * under target.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app and saves what it shows as target/main-activity.png (the README's start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class EntryScreenTest {
    @Test
    public void startShowsTheEntryScreen() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A fresh launch shows setup without its back button; RoomJoinTest shows that this button
        // appears only after returning from a room.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setupBackButton).getVisibility());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifier fixes;
        // native graphics mode makes draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, because FileOutputStream does not create parent
        // folders; try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-activity.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
