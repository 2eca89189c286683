package ws.dordalix.adrian.portlandbus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ws.dordalix.adrian.portlandbus.ui.MainActivity;

/**
 * The start (README): launches the launcher activity with the app's own Application against the
 * running stand-in server, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PortlandBusApplication.class, qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test public void start() throws Exception {
    Shadows.shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(TestSupport.manifestPermissions(RuntimeEnvironment.getApplication()));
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
