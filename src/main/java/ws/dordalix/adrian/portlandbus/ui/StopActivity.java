/*
 * Shows one transit stop: its upcoming arrivals in a list, a user-contributed photo in the
 * collapsing header, and a button for saving the stop as a favorite. Each start reloads both the
 * photo, picked at random from the stop's Parse photo records, and the arrivals. Both results come
 * back as UpdateViewEvent posts and are applied in onEventMainThread. An image picked through the
 * upload dialog is sent to Parse in onActivityResult and then posted the same way, so it shows at
 * once. The favorite button gets its click listener only after arrivals load, because the route
 * list it offers is built from them.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.AddFavoriteEvent;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.events.RemoveFavoriteEvent;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.StopArrival;
import ws.dordalix.adrian.portlandbus.requests.StopArrivalsRequest;
import ws.dordalix.adrian.portlandbus.utils.Dates;
import ws.dordalix.adrian.portlandbus.utils.Dialogs;
import ws.dordalix.adrian.portlandbus.utils.ImagesUtils;
import ws.dordalix.adrian.portlandbus.utils.Utils;
import ws.dordalix.adrian.portlandbus.utils.ViewUtils;

public class StopActivity extends BaseActivity {
  /**
   * Intent extra keys: intent() writes them and onStart reads them back.
   */
  private static final String STOP_NAME = "STOP_NAME";
  private static final String STOP_ID = "STOP_ID";

  /**
   * Starting the screen through this factory sets both extras; onStart uses them as they are, with
   * no default when one is absent.
   */
  public static Intent intent(Context context, String stopId, String stopName) {
    Intent intent = new Intent(context, StopActivity.class);
    intent.putExtra(STOP_ID, stopId);
    intent.putExtra(STOP_NAME, stopName);

    return intent;
  }

  RecyclerView recyclerView;
  Toolbar toolbar;
  CollapsingToolbarLayout collapsingToolbar;
  FloatingActionButton fabFav;
  ImageView stopPic;
  ImageView addPhoto;

  /**
   * Created with the activity and kept for its whole life; arrival updates replace the adapter's
   * list, not the adapter.
   */
  ArrivalsAdapter adapter = new ArrivalsAdapter();

  String stopId;
  String stopName;
  /**
   * The in-flight arrivals request, kept so that a later start or onDestroy can cancel it.
   */
  StopArrivalsRequest request;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_stop);
    recyclerView = (RecyclerView) findViewById(R.id.as_arrivals);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);

    toolbar = (Toolbar) findViewById(R.id.as_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.as_collapsing_toolbar);
    fabFav = (FloatingActionButton) findViewById(R.id.as_fav);
    stopPic = (ImageView) findViewById(R.id.as_stop_photo);
    addPhoto = (ImageView) findViewById(R.id.as_addphoto);

    addPhoto.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Dialogs.message(v.getContext(), "Upload photo",
            "Set a photo for this stop. Everyone will be able to see it.", "Upload photo", "Cancel",
            new Dialogs.Callback() {
              @Override public void onPositiveClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 0 is the code onActivityResult checks before it starts an upload.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);

                dialog.dismiss();
              }

              @Override public void onNegativeClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).show();
      }
    });
  }

  @Override protected void onStart() {
    super.onStart();
    // The extras are read again on every start, before the queries below need stopId.
    stopId = getIntent().getStringExtra(STOP_ID);
    stopName = getIntent().getStringExtra(STOP_NAME);

    ParseQuery<ParseObject> query = new ParseQuery<>("Stop");
    query.whereEqualTo("stopId", stopId);
    // Up to 10 photo records for this stop are fetched and one is picked at random, so repeat
    // visits can show different photos; with 3 records, nextInt(3) returns 0, 1 or 2.
    query.setLimit(10);
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override public void done(List<ParseObject> list, ParseException e) {
        if (e == null && list != null && !list.isEmpty()) {
          int index = new Random().nextInt(list.size());
          ParseFile file = list.get(index).getParseFile("photo");

          file.getDataInBackground(new GetDataCallback() {
            @Override public void done(byte[] bytes, ParseException e) {
              if (e == null) {
                // The bitmap reaches the header through the event bus instead of being set on the
                // view here.
                UpdateViewEvent.stopPicture(BitmapFactory.decodeByteArray(bytes, 0, bytes.length))
                    .post();
              }
            }
          });
        }
      }
    });

    // Gotta cancel if it was in progress.
    if (request != null) {
      // Without this, a response from an earlier start could post its arrivals after the new ones.
      request.cancel();
    }

    request = StopArrival.forStop(stopId, new ws.dordalix.adrian.portlandbus.utils.Callback<List<StopArrival>>() {
      @Override public void onFailure(Exception e) {
        // onDestroy sets recyclerView to null, so this check keeps a late failure from anchoring a
        // Snackbar to a destroyed screen.
        if (recyclerView != null) {
          Snackbar.make(recyclerView, "Error retrieving times, please try again", Snackbar.LENGTH_SHORT).show();
        }
      }

      @Override public void onResponse(List<StopArrival> arrivals) {
        UpdateViewEvent.arrivals(arrivals).post();
      }
    });

    collapsingToolbar.setTitle(stopName);

    // A stored favorite gives the button a white background and a yellow icon; otherwise both
    // filters are cleared, so a favorite removed since the last start no longer shows as saved.
    if (Favorite.load(stopId) != null) {
      fabFav.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
      fabFav.setColorFilter(getResources().getColor(R.color.md_yellow_800));
    } else {
      fabFav.getBackground().clearColorFilter();
      fabFav.clearColorFilter();
    }

    Answers.getInstance().logContentView(
        new ContentViewEvent().putContentName("Stop").putContentId("stop #" + stopId));
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  // Events that come from the bus
  public void onEventMainThread(AddFavoriteEvent ev) {
    ViewUtils.saveFavoriteMessage(collapsingToolbar, ev.getFavorite());
  }

  public void onEventMainThread(RemoveFavoriteEvent ev) {
    ViewUtils.removeFavoriteMessage(collapsingToolbar, ev.getFavorite());
  }

  public void onEventMainThread(final UpdateViewEvent ev) {
    // Each event carries one payload; arrivals are checked first, and the photo is applied only
    // when the arrivals field is null.
    if (ev.arrivals != null) {
      // Until the first arrivals response the button has no listener from this class; each new
      // arrivals event replaces the listener with one that captures the newer list.
      fabFav.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (ev.arrivals != null && !ev.arrivals.isEmpty()) {
            // A set keeps each route once: arrivals on routes 4, 4 and 14 give the dialog two
            // lines, 4 and 14.
            Set<String> lines = new HashSet<>();
            for (StopArrival arrival : ev.arrivals) {
              lines.add(arrival.getRouteId());
            }

            AddFavoriteDialogFragment addFavFragment =
                AddFavoriteDialogFragment.newInstance(stopId, stopName, lines.toArray(new String[0]));
            addFavFragment.show(getSupportFragmentManager(), "addFavoriteDialog");
          } else {
            Snackbar.make(v, "Error! There are no lines for this stop", Snackbar.LENGTH_SHORT).show();
          }
        }
      });

      adapter.setArrivals(ev.arrivals);
      // The adapter only swaps its list reference, so this full refresh is what redraws the rows.
      adapter.notifyDataSetChanged();
    } else if (ev.stopPic != null) {
      this.stopPic.setImageBitmap(ev.stopPic);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the picture chooser started from the upload dialog uses request code 0; a cancelled
    // pick returns a result other than RESULT_OK and is ignored.
    if (resultCode == RESULT_OK && requestCode == 0) {
      final ProgressDialog progressDialog = Dialogs.loadingDialog(this, "Uploading photo (0%)");
      progressDialog.show();

      try {
        // The picked image is read into bytes through ImagesUtils; any failure here or while
        // starting the save, including a null data intent, falls into the Throwable catch below.
        final ParseFile photoFile = new ParseFile(ImagesUtils.getPhoto(this, data.getData()).toByteArray());
        photoFile.saveInBackground(new SaveCallback() {
          @Override public void done(ParseException e) {
            // Dismissed first, so the dialog closes on both success and failure.
            progressDialog.dismiss();

            if (e == null) {
              if (recyclerView != null) {
                Dialogs.message(recyclerView.getContext(), "Thank you!",
                    "Your photo was uploaded and everyone will be able to enjoy it").show();
              }

              // A new Stop record links the uploaded file to this stop, with the same class and
              // fields that onStart queries, so later visits can pick this photo at random.
              ParseObject photo = new ParseObject("Stop");
              photo.put("stopId", stopId);
              photo.put("photo", photoFile);
              if (ParseUser.getCurrentUser() != null) {
                photo.put("who", ParseUser.getCurrentUser());
              }
              // saveEventually lets the record be stored later if it cannot be saved right now; by
              // this point the file itself is already saved.
              photo.saveEventually();

              try {
                // The bytes just uploaded are decoded and posted, so the header shows the new
                // photo without another query.
                Bitmap bitmap = BitmapFactory.decodeByteArray(photoFile.getData(), 0, photoFile.getData().length);
                UpdateViewEvent.stopPicture(bitmap).post();
              } catch (Exception ex) {
                LOG.e("Error decoding bitmap", ex);
              }

              Answers.getInstance().logCustom(new CustomEvent("UploadPicture").putCustomAttribute("stopId", stopId));
            } else {
              LOG.e("Error uploading photo for a stop", e);

              if (recyclerView != null) {
                Dialogs.message(recyclerView.getContext(), "Error",
                    "Something bad happened and we are sorry about that. Would you mind trying again?").show();
              }
            }
          }
        }, new ProgressCallback() {
          // Progress arrives as a percentage; 40 gives "Uploading photo (40%)".
          @Override public void done(Integer integer) {
            progressDialog.setMessage("Uploading photo (" + integer + "%)");
          }
        });
      } catch (Throwable e) {
        progressDialog.dismiss();
        if (recyclerView != null) {
          Dialogs.message(recyclerView.getContext(), "Error",
              "Something bad happened and we are sorry about that. Would you mind trying again?").show();
        }

        // The picked URI, or null when there was no data intent, is added to the logged message
        // along with the cause.
        Crashlytics.logException(new RuntimeException("Something bad just happened trying to get this photo: " + (data != null ? data.getData() : null), e));
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // Cancelling keeps a pending arrivals response from posting after the screen is gone.
    if (request != null) {
      request.cancel();
      request = null;
    }

    if (recyclerView != null) {
      // Detaching the adapter and setting the field to null also make the callbacks' null checks
      // skip their Snackbars and dialogs.
      recyclerView.setAdapter(null);
      recyclerView = null;
    }
  }

  public class ArrivalsAdapter extends RecyclerView.Adapter<ArrivalsAdapter.ViewHolder> {
    private List<StopArrival> arrivals = new ArrayList<>();

    /**
     * Replaces the list without notifying the view; the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void setArrivals(List<StopArrival> arrivals) {
      this.arrivals = arrivals;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
      final TextView time;
      final TextView sign;
      final ImageView icon;
      final ColorStateList timeColors;

      public ViewHolder(View v) {
        super(v);
        this.time = (TextView) v.findViewById(R.id.asa_time);
        // Captured before any recoloring, so a recycled row can get the layout's original time
        // color back.
        this.timeColors = time.getTextColors();
        this.sign = (TextView) v.findViewById(R.id.asa_sign);
        this.icon = (ImageView) v.findViewById(R.id.asa_icon);
      }
    }

    @Override public int getItemCount() {
      return arrivals.size();
    }

    @Override public ArrivalsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ArrivalsAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.activity_stop_arrival, parent, false));
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
      StopArrival arrival = arrivals.get(position);

      holder.time.setText(Dates.getTimeFrom(arrival));
      holder.sign.setText(arrival.getLongSign());

      int arrivalColor = Utils.colorForArrival(arrival);
      // 0 means no specific color, so the text gets back the layout's color.
      if (arrivalColor != 0) {
        holder.time.setTextColor(getResources().getColor(arrivalColor));
      } else {
        holder.time.setTextColor(holder.timeColors);
      }

      // Both branches set the icon, because holders are reused and a traffic icon left from an
      // earlier row would otherwise stay.
      if (arrival.isInCongestion()) {
        holder.icon.setImageResource(R.drawable.ic_traffic);
        holder.icon.setColorFilter(getResources().getColor(R.color.md_red_900));
      } else {
        holder.icon.setImageDrawable(null);
      }
    }
  }

  /**
   * Carries either the arrivals list or the stop photo; each factory sets only one of the two
   * fields.
   */
  private static class UpdateViewEvent extends BaseEvent {
    List<StopArrival> arrivals;
    Bitmap stopPic;

    public static UpdateViewEvent arrivals(List<StopArrival> arrivals) {
      UpdateViewEvent ev = new UpdateViewEvent();
      ev.arrivals = arrivals;
      return ev;
    }

    public static UpdateViewEvent stopPicture(Bitmap bitmap) {
      UpdateViewEvent ev = new UpdateViewEvent();
      ev.stopPic = bitmap;
      return ev;
    }
  }
}
