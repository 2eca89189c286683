package ws.dordalix.adrian.portlandbus;

import com.parse.ParseTestReset;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app as the tests run it: the manifest's permissions are granted as at install (the app
 * targets SDK 22), and Parse's static state is cleared after each test.
 */
public class TestApplication extends PortlandBusApplication implements TestLifecycleApplication {

  @Override public void onCreate() {
    Shadows.shadowOf(this).grantPermissions(TestSupport.manifestPermissions(this));
    super.onCreate();
  }

  @Override public void beforeTest(Method method) {
  }

  @Override public void prepareTest(Object test) {
  }

  @Override public void afterTest(Method method) {
    ParseTestReset.reset();
  }
}
