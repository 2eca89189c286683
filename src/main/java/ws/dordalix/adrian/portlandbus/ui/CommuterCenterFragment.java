/*
 * Shows the feed of Parse "CCMessage" posts, newest first and fifteen per page, with
 * pull-to-refresh. Each row shows the text, author, profile picture, date and comment count, plus
 * an optional image; the owner also gets a delete link, and every row has a share link. The count
 * opens CommentsFragment for that post, and tapping the input opens NewMessageActivity for
 * signed-in users or LoginActivity otherwise. The list reloads on every onStart and on each swipe,
 * and the OnQueryLoadListener callbacks drive the refresh spinner.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.parse.DeleteCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.UserUtils;

public class CommuterCenterFragment extends BaseFragment implements
        ParseQueryAdapter.OnQueryLoadListener {

    private static final String TAG = CommuterCenterFragment.class.getName();

    private EditText editText;
    private ListView messagesListView;
    private CCMessageAdapter adapter;
    private SwipeRefreshLayout mPullToRefreshLayout;

    @Override
    protected boolean isEvented() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cc, container, false);

        editText = (EditText) view.findViewById(R.id.new_message);
        // The field works as a button. Sign-in state is checked on each tap: signed-in users go to
        // NewMessageActivity, everyone else to LoginActivity.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ParseUser.getCurrentUser() != null) {
                    startActivity(new Intent(editText.getContext(), NewMessageActivity.class));
                } else {
                    startActivity(new Intent(editText.getContext(), LoginActivity.class));
                }
            }
        });

        adapter = new CCMessageAdapter(getActivity());
        // Lets onLoading and onLoaded drive the pull-to-refresh spinner.
        adapter.addOnQueryLoadListener(this);

        mPullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        // A pull gesture reloads the first page through the adapter.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        messagesListView = (ListView) view.findViewById(R.id.messages_list);
        messagesListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        // Reloads on every start, so the list is fresh when the user comes back from
        // NewMessageActivity or LoginActivity.
        reload();
        // Give focus to the input while keeping the soft keyboard hidden
        editText.requestFocus();
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("CommuterCenter"));

    }

    private void reload() {
        adapter.loadObjects();
    }

    @Override
    public void onLoading() {
        // The spinner is also shown for loads that were not started by a pull, such as the one in
        // onStart.
        mPullToRefreshLayout.setRefreshing(true);
    }


    @Override
    public void onLoaded(List objects, Exception e) {
        // Runs whether or not the load failed, so the spinner always stops.
        mPullToRefreshLayout.setRefreshing(false);
    }

    public class CCMessageAdapter extends ParseQueryAdapter<ParseObject> {

        public CCMessageAdapter(Context context) {
            // Newest posts first, with "user" included so author name, picture and ownership are
            // available in getItemView. NETWORK_ELSE_CACHE asks the network first and falls back
            // to cached results no older than one hour (3,600,000 ms).
            super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
                public ParseQuery<ParseObject> create() {
                    ParseQuery query = new ParseQuery("CCMessage");
                    query.orderByDescending("createdAt");
                    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                    query.setMaxCacheAge(TimeUnit.HOURS.toMillis(1));
                    query.include("user");
                    return query;
                }
            });
            // Fifteen posts per page; getNextPageView supplies the row that loads the next
            // fifteen.
            setObjectsPerPage(15);
        }

        @Override
        public View getItemView(final ParseObject pMessage, View view, ViewGroup parent) {

            // Activity inflater to create the new item view, if necessary.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_cc_message, null, false);
            }

            // Set message content
            TextView message = (TextView) view.findViewById(R.id.message_content);
            message.setText(pMessage.getString("message"));

            // Set message author
            TextView author = (TextView) view.findViewById(R.id.message_author);
            author.setText(UserUtils.getUserName(pMessage));

            // The author, used for the profile picture and for the ownership check on the delete
            // link.
            ParseUser pUser = pMessage.getParseUser("user");

            final CircleImageView profilePicture = (CircleImageView) view.findViewById(R.id.profile_picture);
            // Authors without a profilePicture get the bundled portlandday drawable. The view's tag
            // is the file being loaded, so a late download for a reused row is not shown.
            if (pUser.has("profilePicture")) {
                final ParseFile pictureFile = pUser.getParseFile("profilePicture");
                // Cleared so a recycled row does not show the previous author's picture while the
                // new one downloads.
                profilePicture.setImageDrawable(null);
                profilePicture.setTag(pictureFile);
                pictureFile.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        // The reference comparison shows the bytes only if this row is still
                        // tagged with the same ParseFile object it started loading.
                        if (e == null && profilePicture.getTag() == pictureFile) {
                            Bitmap profilePictureBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            profilePicture.setImageBitmap(profilePictureBitmap);
                        }
                    }
                });
            } else {
                profilePicture.setTag(null);
                profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.portlandday));
            }

            // Set message date
            TextView date = (TextView) view.findViewById(R.id.message_date);
            // Formatted as abbreviated weekday, day, abbreviated month and 12-hour time with an
            // AM/PM marker, in the device's default locale.
            date.setText(new SimpleDateFormat("EEE, d MMM hh:mmaa").format(pMessage.getCreatedAt()));

            // Set comments count
            TextView comments = (TextView) view.findViewById(R.id.comment);
            // Reads the counter that CommentsFragment raises and lowers, so 3 shows as "3
            // comments"; a post without the field shows "0 comments".
            comments.setText(pMessage.getInt("comments") + " comments");
            comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the comments dialog for this post, identified by its object id.
                    CommentsFragment
                            .newInstance(pMessage.getObjectId())
                            .show(getFragmentManager(), "commentsFragment");
                }
            });

            // Set message image, if any
            final ImageView messageImage = (ImageView) view.findViewById(R.id.message_image);
            if (pMessage.has("image")) {
                final ParseFile imageFile = pMessage.getParseFile("image");
                // Cleared while loading, and tagged like the profile picture.
                messageImage.setImageDrawable(null);
                messageImage.setTag(imageFile);
                // Unlike the profile picture, the image view is hidden for posts without an image
                // and shown for posts with one.
                messageImage.setVisibility(View.VISIBLE);
                imageFile.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        if (e == null && messageImage.getTag() == imageFile) {
                            Bitmap imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            messageImage.setImageBitmap(imageBitmap);
                        }
                    }
                });

                messageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else {
                // Clearing the tag means a download still running for this recycled row fails the
                // tag check and is not shown.
                messageImage.setTag(null);
                messageImage.setImageURI(null);
                messageImage.setVisibility(View.GONE);
            }

            final TextView deleteMessage = (TextView) view.findViewById(R.id.delete_message);
            // The delete link is shown only when the signed-in user's object id equals the post
            // author's. It is hidden otherwise because recycled rows may still show it.
            if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId().equals(pUser.getObjectId())) {
                deleteMessage.setVisibility(View.VISIBLE);
                deleteMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The list is reloaded only after the server confirms the
                                        // delete; on error just a toast is shown, if the fragment
                                        // is still attached.
                                        pMessage.deleteInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    if (getActivity() != null)
                                                        Toast.makeText(getActivity(), "Message deleted", Toast.LENGTH_SHORT).show();
                                                    reload();
                                                } else if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), "Error deleting message :(", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };

                        new AlertDialog.Builder(getActivity()).setTitle("Delete message")
                                .setMessage("Are you sure?")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                    }
                });
            } else {
                deleteMessage.setVisibility(View.GONE);
            }

            TextView share = (TextView) view.findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first ten words of the post are used both as the share subject and, with
                    // a link built from the post's object id, as the share text.
                    String message = Strings.firstNWords(pMessage.getString("message"), 10);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, message);
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message + " http://www.transitboard.example/posts/"
                            + pMessage.getObjectId());
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });

            return view;
        }

        @Override
        public View getNextPageView(View v, ViewGroup parent) {
            // Inflated fresh each time it is asked for; tapping this row makes the adapter load
            // the next page.
            return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_cc_loadmore, null, false);
        }
    }
}
