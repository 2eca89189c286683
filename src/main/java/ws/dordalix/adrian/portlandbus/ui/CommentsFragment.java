/*
 * Shows a dialog with the comments of one Parse "CCMessage" post and lets a signed-in user add
 * comments and delete their own. newInstance stores the post id in the arguments; onCreate reads
 * it, and onCreateDialog builds the view and fetches the post in the background. Only after that
 * fetch succeeds is mPost set and the adapter loaded, because the adapter's query filters comments
 * by mPost. Saving a comment raises the post's "comments" counter and deleting one lowers it; each
 * then reloads the list. The OnQueryLoadListener callbacks show the loading text while a load runs
 * and hide it afterwards.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.UserUtils;

public class CommentsFragment
        extends DialogFragment
        implements ParseQueryAdapter.OnQueryLoadListener {

    public static final String PARAM_POST_ID = "postId";
    private static final String TAG = CommentsFragment.class.getName();

    /**
     * mPost stays null until the background fetch succeeds; both sending and the adapter's query
     * depend on it.
     */
    private TextView mLoadingCommentsView;
    private String mPostId;
    private ParseObject mPost;
    private CommentsAdapter mAdapter;
    private ListView mListView;

    /**
     * The post id goes into the fragment arguments, which the framework keeps when it recreates
     * the fragment.
     */
    public static CommentsFragment newInstance(String postId) {
        CommentsFragment f = new CommentsFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_POST_ID, postId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is built in onCreateDialog for the style to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);

        mPostId = getArguments().getString(PARAM_POST_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by super is discarded; the one actually shown comes from the
        // AlertDialog.Builder below.
        super.onCreateDialog(savedInstanceState);

        // To hold our new view.
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        // Create our view and retrieve references to its elements.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_comments_dialog, null, false);

        mLoadingCommentsView = (TextView) view.findViewById(R.id.loading_comments_text);

        mAdapter = new CommentsAdapter(getActivity());
        // No load before the post is fetched: a load started without it could cancel the real one.
        mAdapter.setAutoload(false);
        // Lets onLoading and onLoaded toggle the loading text.
        mAdapter.addOnQueryLoadListener(this);
        mListView = (ListView) view.findViewById(R.id.comments);
        mListView.setAdapter(mAdapter);
        final EditText commentEditText = (EditText) view.findViewById(R.id.new_comment_edittext);
        ImageView sendButton = (ImageView) view.findViewById(R.id.send_comment);

        // Sign-in state is checked once, when the dialog is built. Signed out, the text field
        // opens LoginActivity and the send button gets no listener. Signing in afterwards does not
        // rewire them until a new dialog is created.
        if (ParseUser.getCurrentUser() == null) {
            commentEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(view.getContext(), LoginActivity.class));
                }
            });
        } else {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String commentText = commentEditText.getText().toString();
                    // Empty input, or a send before the post is fetched, is ignored. No comment is
                    // created and the field stays as it is.
                    if (!Strings.isNullOrEmpty(commentText) && mPost != null) {
                        // The field is cleared before the save starts; the failure branch puts the
                        // text back so the user can retry.
                        commentEditText.setText("");
                        // Each comment stores its author, its text and a pointer to the post; the
                        // adapter's query selects comments by that pointer.
                        final ParseObject comment = new ParseObject("CCMessageComment");
                        comment.put("user", ParseUser.getCurrentUser());
                        comment.put("comment", commentText);
                        comment.put("ccmessage", mPost);
                        comment.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // The post's count goes up only once the comment is saved.
                                    mPost.increment("comments");
                                    // The increment is applied to the local mPost and then saved
                                    // in the background without a callback.
                                    mPost.saveInBackground();

                                    // getActivity() is null once the fragment is detached, so UI
                                    // work is skipped then.
                                    if (getActivity() != null) {
                                        // Hide keyboard
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
                                    }

                                    // Reload comments
                                    reload();
                                } else if (getActivity() != null) {
                                    commentEditText.setText(commentText);
                                    Toast.makeText(getActivity(), "Error sending comment :(", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }

        // Retrieve post that originated the comments
        ParseQuery query = new ParseQuery("CCMessage");
        // On failure nothing happens: mPost stays null, so no comments are loaded and any send is
        // ignored.
        query.getInBackground(mPostId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    mPost = parseObject;
                    reload();
                }
            }
        });

        b.setView(view);

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Comments").putContentId(mPostId));
        return b.create();
    }

    /**
     * Re-runs the adapter's query factory, which reads the current mPost each time.
     */
    public void reload() {
        mAdapter.loadObjects();
    }

    /*
     * ParseQueryAdapter.OnQueryLoadListener
     */

    @Override
    public void onLoading() {
        mLoadingCommentsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded(List list, Exception e) {
        // Runs whether or not the load failed, so the loading text never stays up after a load
        // ends.
        mLoadingCommentsView.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Non-static, so the query factory can read the fragment's mPost whenever a load starts.
     */
    public class CommentsAdapter extends ParseQueryAdapter<ParseObject> {

        public CommentsAdapter(Context context) {
            super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
                public ParseQuery<ParseObject> create() {
                    // Selects the post's comments oldest first. Including "user" and "ccmessage"
                    // brings the author and the post back with each comment, ready for
                    // getItemView.
                    ParseQuery query = new ParseQuery("CCMessageComment");
                    query.orderByAscending("createdAt");
                    query.include("user");
                    query.include("ccmessage");
                    query.whereEqualTo("ccmessage", mPost);
                    return query;
                }
            });
        }

        @Override
        public View getItemView(final ParseObject pComment, View view, ViewGroup parent) {

            // Activity inflater to create the new item view, if necessary.
            if (view == null) {
                // Inflates a new row only when the list has no recycled view to reuse.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_comments_dialog_item, parent, false);
            }

            // Set comment
            TextView comment = (TextView) view.findViewById(R.id.comment);
            comment.setText(pComment.getString("comment"));

            // Set comment author
            TextView author = (TextView) view.findViewById(R.id.comment_author);
            author.setText(UserUtils.getUserName(pComment));

            // The included post, kept so a delete can lower its comment count.
            final ParseObject pMessage = pComment.getParseObject("ccmessage");

            final TextView deleteComment = (TextView) view.findViewById(R.id.delete_comment);
            // The delete link is shown only when the signed-in user's object id equals the comment
            // author's. It is hidden in the else branch because recycled rows may still show it
            // from an earlier comment.
            if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId().equals(pComment.getParseUser("user").getObjectId())) {
                deleteComment.setVisibility(View.VISIBLE);
                deleteComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The count is lowered and the list reloaded only after
                                        // the server confirms the delete; on error just a toast is
                                        // shown, if the fragment is still attached.
                                        pComment.deleteInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Decrease comments count on post
                                                    pMessage.increment("comments", -1);
                                                    pMessage.saveInBackground();

                                                    if (getActivity() != null)
                                                        Toast.makeText(getActivity(), "Message deleted", Toast.LENGTH_SHORT).show();
                                                    mAdapter.loadObjects();
                                                } else if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), "Error deleting message :(", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // "No" only closes the confirmation dialog.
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
                deleteComment.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
