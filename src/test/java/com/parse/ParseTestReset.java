package com.parse;

import java.lang.reflect.Field;

/**
 * Test helper: Parse keeps static state across tests in one Robolectric sandbox, so each test's
 * Application would find it initialized with the previous test's Context. This clears it.
 */
public final class ParseTestReset {

  private ParseTestReset() {
  }

  public static void reset() {
    ParsePlugins.reset();
    try {
      Field mutex = Parse.class.getDeclaredField("MUTEX");
      mutex.setAccessible(true);
      synchronized (mutex.get(null)) {
        if (Parse.eventuallyQueue != null) {
          Parse.eventuallyQueue.pause();
          Parse.eventuallyQueue = null;
        }
      }
      Parse.destroy();
    } catch (NullPointerException | ReflectiveOperationException e) {
      ParseCorePlugins.getInstance().reset();
      ParsePlugins.reset();
    }
  }
}
