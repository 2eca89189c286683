package ws.dordalix.adrian.portlandbus.ui;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.tumblr.remember.Remember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.TestSupport;
import ws.dordalix.adrian.portlandbus.models.Favorite;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FavoritesFragmentTest {

  static Favorite fav(String id, String name, double lat, double lng, String... lines) {
    Favorite f = new Favorite();
    f.setStopId(id);
    f.setOriginalName(name);
    f.setLines(lines);
    f.setOriginalLines(lines);
    f.setLocation(new LatLng(lat, lng));
    f.save();
    return f;
  }

  static void dump(String what, RecyclerView rv) {
    System.out.println("== " + what + " count " + rv.getAdapter().getItemCount());
    for (int c = 0; c < rv.getChildCount(); c++) System.out.println("  ROW " + TestSupport.texts(rv.getChildAt(c)));
  }

  @Test public void explore() {
    fav("6499", "SW Morrison & 10th", 45.5204, -122.6816, "15");
    fav("8334", "Pioneer Square North MAX Station", 45.5192, -122.6794, "100", "90");
    Remember.putBoolean("pref_nearby_first", false);
    org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    TestSupport.idle(2000);
    RecyclerView rv = (RecyclerView) activity.findViewById(R.id.ff_favorites);
    dump("start", rv);
    // drag the last favourite's handle to the top of the first favourite
    View last = rv.getChildAt(rv.getChildCount() - 1);
    View first = rv.getChildAt(rv.getChildCount() - 2);
    View handle = last.findViewById(R.id.ffi_handle);
    int[] h = new int[2]; handle.getLocationInWindow(h);
    int[] r = new int[2]; rv.getLocationInWindow(r);
    float x = h[0] - r[0] + handle.getWidth() / 2f, y = h[1] - r[1] + handle.getHeight() / 2f;
    System.out.println("handle at " + x + "," + y + " first top " + first.getTop() + " last top " + last.getTop());
    long t0 = android.os.SystemClock.uptimeMillis();
    FavoritesFragment ff = null;
    for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) if (f instanceof FavoritesFragment) ff = (FavoritesFragment) f;
    ff.dragDropManager.setOnItemDragEventListener(new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager.OnItemDragEventListener() {
      public void onItemDragStarted(int p) { System.out.println("STARTED " + p); }
      public void onItemDragPositionChanged(int a, int b) { System.out.println("POS " + a + " " + b); }
      public void onItemDragFinished(int a, int b, boolean r) { System.out.println("FINISHED " + a + " " + b + " " + r); new Exception().printStackTrace(System.out); }
      public void onItemDragMoveDistanceUpdated(int a, int b) { }
    });
    System.out.println("down " + rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, x, y, 0)));
    for (int q = 0; q < 6; q++) {
      try { java.lang.reflect.Field fld = ff.dragDropManager.getClass().getDeclaredField("mInitialTouchItemId"); fld.setAccessible(true); System.out.println("t+" + q * 200 + " id " + fld.get(ff.dragDropManager) + " dragging " + ff.dragDropManager.isDragging() + " dialog " + ShadowDialog.getLatestDialog()); } catch (Exception e) { throw new RuntimeException(e); }
      Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }
    RecyclerView.ViewHolder vh = rv.getChildViewHolder(last);
    try {
      for (String fn : new String[]{"mInitialTouchItemId", "mHandler", "mLongPressTimeout", "mInitiateOnLongPress", "mDraggingItemInfo", "mTouchSlop"}) {
        java.lang.reflect.Field fld = ff.dragDropManager.getClass().getDeclaredField(fn); fld.setAccessible(true);
        Object v = fld.get(ff.dragDropManager);
        System.out.println(fn + " = " + v + (v instanceof android.os.Handler ? " msgs " + ((android.os.Handler) v).hasMessages(1) + ((android.os.Handler) v).hasMessages(2)+ ((android.os.Handler) v).hasMessages(3) : ""));
      }
    } catch (Exception e) { throw new RuntimeException(e); }
    System.out.println("dragging " + ff.dragDropManager.isDragging() + " can " + ff.adapter.onCheckCanStartDrag((ws.dordalix.adrian.portlandbus.ui.adapters.FavoritesAdapter.ViewHolder) vh, 2, (int) x - last.getLeft(), (int) y - last.getTop()));
    for (int k = 1; k <= 20; k++) {
      long t = android.os.SystemClock.uptimeMillis();
      rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t, android.view.MotionEvent.ACTION_MOVE, x, y - k * (last.getTop() - first.getTop() + 20) / 20f, 0));
      Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }
    System.out.println("dragging " + ff.dragDropManager.isDragging());
    long t = android.os.SystemClock.uptimeMillis();
    rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t, android.view.MotionEvent.ACTION_UP, x, first.getTop() - 10, 0));
    Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    dump("dragged", rv);
    System.out.println("stored " + Favorite.load());
    controller.pause().stop().destroy();
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestSupport.idle(2000);
    dump("restart", (RecyclerView) again.findViewById(R.id.ff_favorites));
  }

  static View find(View v, String text) {
    if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
    if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
      View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
      if (f != null) return f;
    }
    return null;
  }
}
