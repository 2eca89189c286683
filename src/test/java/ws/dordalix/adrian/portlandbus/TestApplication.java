package ws.dordalix.adrian.portlandbus;

import com.parse.ParseTestReset;

import de.greenrobot.event.EventBus;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app as the tests run it: the manifest's permissions are granted as at install (the app
 * targets SDK 22), and the static state of Parse, the event bus and the database helper is
 * cleared after each test, so the next test's Application starts afresh.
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
    clear(EventBus.class, "defaultInstance");
    clear(PortlandBusApplication.class, "dbHelper");
  }

  private static void clear(Class<?> owner, String staticField) {
    try {
      Field field = owner.getDeclaredField(staticField);
      field.setAccessible(true);
      field.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
