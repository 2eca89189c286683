/*
 * Writes a message with optional image and saves it as a Parse "CCMessage" object for the current
 * user. Text and a photo can come from the user, from the gallery (request 1), from the camera
 * (request 2), or from another app's ACTION_SEND share. All of these paths meet in currImageURI
 * and canSendMessage: text longer than MESSAGE_MIN_LENGTH after trimming, or any image, makes a
 * message sendable. The send button's color follows that check after every text or photo change.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;
import ws.dordalix.adrian.portlandbus.utils.ImagesUtils;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.UserUtils;
import ws.dordalix.adrian.portlandbus.utils.Utils;

public class NewMessageActivity extends Activity {

    private static final String TAG = NewMessageActivity.class.getName();
    /**
     * The trimmed text must be longer than this. "abcd" is not enough, and "abcde" is.
     */
    private static final int MESSAGE_MIN_LENGTH = 4;
    private EditText editText;
    private ImageView imageViewer;
    private ImageView takePhoto;
    private ImageView attachPhoto;
    private ImageView removePhoto;
    private TextView sendButton;
    /**
     * The image to attach, from the picker, the camera or a share. It is null when there is none,
     * and removePhoto resets it.
     */
    private Uri currImageURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Another app's share can open this with nobody logged in: log in first.
        if (!UserUtils.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_new_message);

        editText = (EditText) findViewById(R.id.new_message);
        sendButton = (TextView) findViewById(R.id.send_message);
        attachPhoto = (ImageView) findViewById(R.id.attach_photo);
        takePhoto = (ImageView) findViewById(R.id.take_photo);
        removePhoto = (ImageView) findViewById(R.id.message_remove_photo);
        imageViewer = (ImageView) findViewById(R.id.image_viewer);

        TextView username = (TextView) findViewById(R.id.username);
        username.setText(UserUtils.getCurrentUserName());

        editText.requestFocus();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is only restyled here, and disabled only while a message saves,
                // so its click handler repeats the same check.
                if (canSendMessage()) {
                    enableSendButton();
                } else {
                    disableSendButton();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canSendMessage()) {

                    // Also sets fixed values: type "comment" and 0 for both "line" and "comments".
                    final ParseObject message = new ParseObject("CCMessage");
                    message.put("message", editText.getText().toString());
                    message.put("user", ParseUser.getCurrentUser());
                    message.put("type", "comment");
                    message.put("line", 0);
                    message.put("comments", 0);
                    if (currImageURI != null) {
                        ByteArrayOutputStream photo = ImagesUtils.getPhoto(view.getContext(), currImageURI);
                        // A file that can't be read or is no image can't be sent.
                        if (photo == null) {
                            Toast.makeText(NewMessageActivity.this, "There was an error", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The photo's bytes are uploaded as a ParseFile attached to the message.
                        ParseFile imageFile = new ParseFile(photo.toByteArray());
                        message.put("image", imageFile);
                    }
                    // Greyed and disabled while saving, so a second tap sends nothing, and enabled
                    // and restyled as active again on error so the user can retry.
                    sendButton.setEnabled(false);
                    disableSendButton();
                    Toast.makeText(NewMessageActivity.this, "Sending message...", Toast.LENGTH_SHORT).show();
                    // The save runs in the background. The callback hands its UI work to the main
                    // thread, so the toast, finish() and button changes run there.
                    message.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(NewMessageActivity.this, "Message sent!", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(NewMessageActivity.this, "There was an error", Toast.LENGTH_SHORT).show();
                                        sendButton.setEnabled(true);
                                        enableSendButton();
                                    }
                                });
                            }

                        }
                    });
                }
            }
        });

        attachPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 tells onActivityResult to read the picked image from the result's
                // data.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            }
        });

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes to a URI made before it launches, and that URI is stored here.
                // On success the result then needs no data, and on cancel onActivityResult clears
                // it.
                currImageURI = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, currImageURI);

                startActivityForResult(intent, 2);
            }
        });

        removePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removePhoto();
            }
        });

        // Fills the form from a share: plain text goes into the editor, and a shared image is
        // attached. Other types are ignored.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!Strings.isNullOrEmpty(sharedText)) {
                    editText.setText(sharedText);
                }
            } else if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    currImageURI = imageUri;
                    updatePhoto();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("NewMessage"));
    }

    private void enableSendButton() {
        sendButton.setBackgroundColor(getResources().getColor(R.color.pbp_primary_color));
        sendButton.setTextColor(getResources().getColor(R.color.white));
    }

    private void disableSendButton() {
        sendButton.setBackgroundColor(getResources().getColor(R.color.white));
        sendButton.setTextColor(getResources().getColor(R.color.md_grey_500));
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when text has been typed. A message with only an image closes
        // without asking.
        if (!Strings.isNullOrEmpty(editText.getText().toString())) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // The gallery pick returns its URI in the result intent.
                currImageURI = data.getData();
                updatePhoto();
            } else if (requestCode == 2) {
                // The camera already wrote to currImageURI, set before launch, so only the preview
                // needs refreshing.
                updatePhoto();
            }
        } else if (requestCode == 2) {
            // The camera was cancelled, so it wrote no file to the stored URI.
            currImageURI = null;
        }
    }

    private void updatePhoto() {
        // ImageView skips reloading when given the same URI again, so clearing it first forces the
        // new image to show.
        imageViewer.setImageURI(null);
        imageViewer.setImageURI(currImageURI);
        imageViewer.setVisibility(View.VISIBLE);
        removePhoto.setVisibility(View.VISIBLE);
        attachPhoto.setVisibility(View.GONE);
        takePhoto.setVisibility(View.GONE);
        if (canSendMessage()) {
            enableSendButton();
        } else {
            disableSendButton();
        }
    }

    private void removePhoto() {
        // Hides the preview and brings back both ways of adding a photo, then restyles the send
        // button, since text alone may now be too short.
        currImageURI = null;
        imageViewer.setImageURI(null);
        imageViewer.setVisibility(View.GONE);
        removePhoto.setVisibility(View.GONE);
        attachPhoto.setVisibility(View.VISIBLE);
        takePhoto.setVisibility(View.VISIBLE);
        if (canSendMessage()) {
            enableSendButton();
        } else {
            disableSendButton();
        }
    }

    private boolean canSendMessage() {
        // An image alone is enough, even with no text at all.
        return editText.getText().toString().trim().length() > MESSAGE_MIN_LENGTH || currImageURI != null;
    }
}
