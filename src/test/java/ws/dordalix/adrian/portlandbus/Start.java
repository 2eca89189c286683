package ws.dordalix.adrian.portlandbus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ws.dordalix.adrian.portlandbus.ui.MainActivity;

/**
 * The start (README): launches the launcher activity against the running stand-in server, prints
 * the texts on screen and writes target/start.png. The Application is the tests' TestApplication,
 * which grants the manifest's permissions as an install does and then runs the app's own onCreate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestSupport.idle(3000);
    TestSupport.setLocation(activity, 45.5189, -122.6793);
    TestSupport.idle(4000);
    View decor = activity.getWindow().getDecorView();
    for (String text : TestSupport.texts(decor)) {
      System.out.println(text);
    }
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
