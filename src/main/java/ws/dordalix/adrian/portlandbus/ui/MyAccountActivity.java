/*
 * Shows the signed-in user's account screen: profile picture, username, check-in and favorite
 * counts, and the 25 newest check-ins, with ways to change the picture, rename, delete check-ins
 * and log out. Results from background Parse calls are turned into UpdateViewEvent objects and
 * posted, and onEventMainThread applies each one to the adapter or toolbar. The two check-in
 * queries are rebuilt on every onStart and cancelled in onDestroy. The adapter puts a title row at
 * position 0, so check-in list indexes sit one below adapter positions in binding and in removal.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.BaseEvent;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.utils.Dialogs;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.UserUtils;
import ws.dordalix.adrian.portlandbus.utils.Utils;

public class MyAccountActivity extends BaseActivity {

    /**
     * Formats each check-in's creation time as abbreviated weekday, day of month, abbreviated
     * month, and 12-hour time followed by the AM/PM marker.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("EEE, d MMM hh:mmaa");

    TextView checkinsTV;
    TextView favs;
    RecyclerView checkinsList;
    CircleImageView profilePic;
    CollapsingToolbarLayout collapsingToolbar;

    CheckinsAdapter adapter;

    /**
     * Both queries are kept in fields only so that onDestroy can cancel any request still running.
     */
    ParseQuery<ParseObject> checkinsQuery;
    ParseQuery<ParseObject> checkinCountQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no signed-in user the screen closes at once; the return also skips setContentView,
        // so none of the view fields are assigned in that case.
        if(ParseUser.getCurrentUser() == null){
            finish();
            return;
        }
        setContentView(R.layout.activity_myaccount);

        profilePic = findViewById(R.id.ama_profile_pic);
        // A stored picture is fetched asynchronously and shown only if the download succeeds, so
        // on failure the view keeps whatever the layout gave it; users without one get the bundled
        // drawable.
        if (ParseUser.getCurrentUser().has("profilePicture")) {
            ParseUser.getCurrentUser().getParseFile("profilePicture").getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        profilePic.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                    }
                }
            });
        }else{
            profilePic.setImageDrawable(getResources().getDrawable(R.drawable.portlandday));
        }

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 0 is the only code onActivityResult acts on, where it leads to
                // setPhotoUri.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
            }
        });

        Toolbar toolbar = findViewById(R.id.ama_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        collapsingToolbar = findViewById(R.id.ama_collapsing_toolbar);
        collapsingToolbar.setTitle(UserUtils.getCurrentUserName());
        collapsingToolbar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        View usernameDialog = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_change_username, null, false);
                        final AppCompatEditText usernameField = usernameDialog.findViewById(R.id.dcu_username);
                        usernameField.append(UserUtils.getCurrentUserName());

                        // The error dialog is built from the application context taken from the
                        // inflated dialog view, since the save callback can run after this dialog
                        // has closed.
                        final Context context = usernameDialog.getContext().getApplicationContext();
                        AlertDialog dialog = new AlertDialog.Builder(v.getContext())
                                .setTitle("Change your username")
                                .setView(usernameDialog)
                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // An empty or null entry is ignored silently; the dialog
                                        // closes and nothing is saved.
                                        if (!Strings.isNullOrEmpty(usernameField.getText().toString())) {
                                            ParseUser.getCurrentUser().setUsername(usernameField.getText().toString());
                                            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        // The toolbar title is not updated here; the posted
                                                        // event carries neither a list nor a removal, which
                                                        // sends onEventMainThread to its title branch.
                                                        UpdateViewEvent.updatedUsername().post();
                                                    }else{
                                                        Dialogs.message(context, "Error", "Please try again");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).create();
                        dialog.show();
                    }
                }
        );
        checkinsTV = findViewById(R.id.ama_checkins);
        favs = findViewById(R.id.ama_favs);
        checkinsList = findViewById(R.id.ama_checkins_list);
        checkinsList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CheckinsAdapter();
        checkinsList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkinCountQuery = ParseQuery.getQuery("Checkin");
        checkinCountQuery.whereEqualTo("user", ParseUser.getCurrentUser());

        // The count comes from the local cache when an entry exists, otherwise from the network,
        // and cached results older than one hour are not used.
        checkinCountQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        checkinCountQuery.setMaxCacheAge(TimeUnit.HOURS.toMillis(1));

        checkinCountQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    checkinsTV.setText(String.valueOf(count));
                } else {
                    LOG.e("Error retrieving checkins", e);
                }
            }
        });
        // The favorite count is read synchronously from local storage on every start, unlike the
        // two check-in queries.
        favs.setText(String.valueOf(Favorite.load().size()));

        checkinsQuery = ParseQuery.getQuery("Checkin");
        checkinsQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        // Newest first and capped at 25, so the list shows only the most recent check-ins while
        // the counter above shows the full total.
        checkinsQuery.orderByDescending("createdAt");
        checkinsQuery.setLimit(25);
        checkinsQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    // The list is handed over as an event rather than set directly on the adapter,
                    // so every adapter change goes through onEventMainThread.
                    UpdateViewEvent.list(list).post();
                } else {
                    LOG.e("Error retrieving checkins", e);
                }
            }
        });
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("MyAccount"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myaccount, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; any other item is left to the superclass to
        // decide.
        boolean handled = true;
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_logout:
                logout();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void logout(){
        // The dialog cannot be cancelled, so the user waits until the logout call finishes.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Logging out...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // The dialog is dismissed and the screen closed whether or not the logout reported
                // an error; the exception is not inspected.
                progressDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Either field can be null if onStart never ran, for example when onCreate finished early
        // without a user.
        if (checkinCountQuery != null) {
            checkinCountQuery.cancel();
            checkinCountQuery = null;
        }

        if (checkinsQuery != null) {
            checkinsQuery.cancel();
            checkinsQuery = null;
        }
    }

    /**
     * Chooses the update by which field the event carries: a non-null list replaces the adapter
     * contents, a removal index of 0 or more removes one row, and anything else refreshes the
     * title from the current user name. A removal posted with -1, which getAdapterPosition returns
     * when the row has no position, ends up in the title branch.
     */
    public void onEventMainThread(UpdateViewEvent ev) {
        if (ev.checkins != null) {
            adapter.setCheckins(ev.checkins);
            adapter.notifyDataSetChanged();
        } else if (ev.removedItem >= 0) {
            // Adapter position 0 is the title row, so the list index is one less
            if (ev.removedItem > 0 && ev.removedItem - 1 < adapter.checkins.size()) {
                // For example, adapter position 3 removes list index 2. Position 0, the title row,
                // or an index past the end leaves the list unchanged, but the removal is still
                // announced to the RecyclerView.
                adapter.checkins.remove(ev.removedItem - 1);
            }
            adapter.notifyItemRemoved(ev.removedItem);
        } else {
            collapsingToolbar.setTitle(UserUtils.getCurrentUserName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled picks and any request code other than 0 are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    setPhotoUri(result.getData());
                    break;
                default:
                    break;
            }
        }
    }

    private void setPhotoUri(Uri photoUri) {
        try {
            // The whole picked file is read into memory before decoding, and any failure from here
            // to the upload is only logged, so nothing is uploaded.
            InputStream iStream = getContentResolver().openInputStream(photoUri);
            byte[] inputData = Utils.getBytes(iStream);

            Bitmap originalPhoto = BitmapFactory.decodeByteArray(inputData, 0, inputData.length);
            // A picture over 640 wide is resized to 640 wide, and one over 480 high but not over
            // 640 wide to 480 high, keeping its aspect ratio. For example, 1280x960 gives a factor
            // of 0.5 and becomes 640x480, and 600x960 becomes 300x480.
            if (originalPhoto.getHeight() > 480 || originalPhoto.getWidth() > 640) {
                float originalWidth = originalPhoto.getWidth();
                float originalHeight = originalPhoto.getHeight();

                // Width is tested first: a picture wider than 640 always scales by width, even if
                // its height stays above 480 afterwards. For example, 800x1200 becomes 640x960.
                float factor = originalWidth > 640 ? 640 / originalWidth : 480 / originalHeight;
                originalPhoto = Bitmap.createScaledBitmap(originalPhoto, Math.round(originalWidth * factor), Math.round(originalHeight * factor), true);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // JPEG quality 25 keeps the uploaded file small at the cost of visible compression.
            originalPhoto.compress(Bitmap.CompressFormat.JPEG, 25, stream);

            // The view shows the picked picture from its URI, not the scaled and compressed bytes
            // that get uploaded.
            profilePic.setImageURI(photoUri);

            uploadPicture(stream.toByteArray());
        } catch (Exception e) {
            LOG.e("Error saving the picture", e);
        }
    }

    private void uploadPicture(byte[] picture){
        // The file name is built from the user's object id, so each user's pictures share the same
        // name.
        final ParseFile profilePicture = new ParseFile(ParseUser.getCurrentUser().getObjectId()+"_picture", picture);
        // The file save and the user save start one after the other without waiting; the user
        // object is saved while the file it points to may still be uploading.
        profilePicture.saveInBackground();
        ParseUser.getCurrentUser().put("profilePicture", profilePicture);
        ParseUser.getCurrentUser().saveInBackground();
    }

    /**
     * One event type carries three kinds of update; onEventMainThread tells them apart by which
     * field is set.
     */
    public static class UpdateViewEvent extends BaseEvent {
        List<ParseObject> checkins;
        /**
         * -1 marks "no removal", so only remove() sets a value that onEventMainThread treats as a
         * removal.
         */
        int removedItem = -1;

        /**
         * Private so that events are made only through the three factory methods below.
         */
        private UpdateViewEvent() {

        }

        public static UpdateViewEvent list(List<ParseObject> list) {
            UpdateViewEvent ev = new UpdateViewEvent();
            ev.checkins = list;

            return ev;
        }

        public static UpdateViewEvent remove(int position) {
            UpdateViewEvent ev = new UpdateViewEvent();
            ev.removedItem = position;

            return ev;
        }

        public static UpdateViewEvent updatedUsername() {
            // Sets neither field, which is what routes the event to the title refresh.
            return new UpdateViewEvent();
        }
    }

    public class CheckinsAdapter extends RecyclerView.Adapter<CheckinsAdapter.ViewHolder> {

        private static final int TYPE_TITLE = 0;
        private static final int TYPE_CHECKIN = 1;

        /**
         * Starts empty so that the adapter shows only the title row until the query's list
         * arrives.
         */
        List<ParseObject> checkins;

        public CheckinsAdapter() {
            checkins = new ArrayList<>();
        }

        public void setCheckins(List<ParseObject> checkins) {
            // The list is kept by reference, and later removals change it in place.
            this.checkins = checkins;
        }

        @Override
        public int getItemCount() {
            // One extra row for the title at position 0; an empty list still gives a count of 1.
            return checkins.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0 ? TYPE_TITLE : TYPE_CHECKIN);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) {
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_myaccount_checkins_title, parent, false));
            } else {
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_myaccount_checkin, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Only check-in rows are bound; the title row's layout has no data to fill.
            if (getItemViewType(position) == TYPE_CHECKIN) {
                // Position 1 maps to index 0, since position 0 is the title row.
                final ParseObject checkin = checkins.get(position - 1);
                holder.checkin.setText(checkin.getString("signMessageLong"));
                holder.checkinDate.setText(SDF.format(checkin.getCreatedAt()));
                holder.deleteCheckin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(v.getContext())
                                .setTitle("Remove checkin")
                                .setMessage("Are you sure?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkin.deleteInBackground();
                                        // The current adapter position is read at tap time rather
                                        // than the bound position, because earlier removals shift
                                        // rows without rebinding them. The row is removed from the
                                        // screen right away and does not wait for the delete to
                                        // finish or succeed.
                                        UpdateViewEvent.remove(holder.getAdapterPosition()).post();
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create()
                                .show();
                    }
                });
            }
        }

        /**
         * One holder type serves both row layouts; for the title row its three fields are never
         * used.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            final TextView checkin;
            final TextView checkinDate;
            final ImageView deleteCheckin;

            public ViewHolder(View v) {
                super(v);
                checkin = v.findViewById(R.id.amac_checkin);
                checkinDate = v.findViewById(R.id.amac_checkin_date);
                deleteCheckin = v.findViewById(R.id.amac_delete_checkin);
            }
        }
    }

}
