/*
 * Runs the log-in and sign-up screen. onCreate binds the views and gives each button its own click
 * handler. Each handler checks the fields with fieldsFilled, turns the buttons off with
 * setWorking(true) and sends one background Parse request. The request's callback always turns the
 * buttons back on, then either calls loggedIn, which posts the event and closes the screen, or
 * shows why it failed in the message view.
 */
package ws.dordalix.adrian.portlandbus.ui.parseloginui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.LoginEvent;
import ws.dordalix.adrian.portlandbus.ui.BaseActivity;
import ws.dordalix.adrian.portlandbus.utils.Strings;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

/**
 * Log in or sign up with a user name and a password. On success a LoginEvent is posted and the
 * screen closes.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Used only on the failure paths of the two requests.
     */
    private static final Logger LOG = Logger.forTag("LoginActivity");

    EditText username;
    EditText password;
    TextView message;
    Button login;
    Button signup;

    @Override
    protected boolean isEvented() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.al_toolbar);
        setSupportActionBar(toolbar);
        // The up arrow turned on here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The click handlers and helpers below read these fields, so they are bound before any
        // listener can run.
        username = (EditText) findViewById(R.id.al_username);
        password = (EditText) findViewById(R.id.al_password);
        message = (TextView) findViewById(R.id.al_message);
        login = (Button) findViewById(R.id.al_login);
        signup = (Button) findViewById(R.id.al_signup);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fieldsFilled has already shown the reason, so the click just ends with no
                // request sent.
                if (!fieldsFilled()) {
                    return;
                }
                // This also hides any earlier message, so a stale error does not stay on screen
                // while the new request runs.
                setWorking(true);
                // Both values are sent as typed, not trimmed: " bob" passes the check and is sent
                // with its space.
                ParseUser.logInInBackground(username.getText().toString(), password.getText().toString(),
                        new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                setWorking(false);
                                // Success needs a user and no error; every other case falls to one
                                // of the two message branches.
                                if (user != null && e == null) {
                                    loggedIn();
                                } else if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                                    // Not a refusal: the server could not be reached or failed.
                                    LOG.e("Error logging in", e);
                                    // The server's own text is put into the failure string.
                                    showMessage(getString(R.string.login_failed, e.getMessage()));
                                } else {
                                    // Reached for OBJECT_NOT_FOUND, or when neither a user nor an
                                    // error came back; both are shown as a refused log-in.
                                    showMessage(getString(R.string.login_refused));
                                }
                            }
                        });
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fieldsFilled()) {
                    return;
                }
                setWorking(true);
                // A fresh user object is built on each click, so nothing carries over from an
                // earlier refused sign-up.
                ParseUser user = new ParseUser();
                user.setUsername(username.getText().toString());
                user.setPassword(password.getText().toString());
                // UserUtils shows a long one-word user name from "name": it starts as typed.
                user.put("name", username.getText().toString());
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The buttons come back on for both outcomes; on success the screen closes
                        // right after.
                        setWorking(false);
                        if (e == null) {
                            loggedIn();
                        } else {
                            // The server says why, e.g. the user name is already taken.
                            LOG.e("Sign up refused", e);
                            showMessage(getString(R.string.signup_refused, e.getMessage()));
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without posting a LoginEvent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a message and returns false when the user name or the password is empty.
     */
    private boolean fieldsFilled() {
        // Only the user name is trimmed for this check: "   " is rejected as empty, but a password
        // of spaces passes.
        if (Strings.isTrimmedNullOrEmpty(username.getText().toString())) {
            showMessage(getString(R.string.login_empty_username));
            return false;
        }
        if (Strings.isNullOrEmpty(password.getText().toString())) {
            showMessage(getString(R.string.login_empty_password));
            return false;
        }
        return true;
    }

    /**
     * The buttons are off while a request is out, so it is not sent twice.
     */
    private void setWorking(boolean working) {
        login.setEnabled(!working);
        signup.setEnabled(!working);
        if (working) {
            // The message is hidden only when a request starts; turning the buttons back on leaves
            // a message shown by the callback visible.
            message.setVisibility(View.GONE);
        }
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    private void loggedIn() {
        // The event is posted before finish.
        LoginEvent.login().post();
        finish();
    }
}
