/*
 * Offers sign-up through Facebook. A tap starts the Facebook login for email and public profile,
 * and a successful login is followed by a Graph request for the user's own profile. The answer
 * fills a User that is stored as the shared registering user in SingletonUtil before
 * SignUpActivity opens and reads it back to prefill its pages. Login results reach the Facebook
 * SDK only because onActivityResult forwards them to the callback manager created by the latest
 * login attempt.
 */
package com.braravia.komaci.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpMainActivity extends BaseActivity {
    //FB Login
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_main);

        LinearLayout toolbar = findViewById(R.id.toolbar);
        ToolbarUtil.setupToolbar(toolbar, "Sign Up", R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                onBackPressed();
            }
        });
        
        
        TextView textView_sign_up_options = findViewById(R.id.textView_sign_up_options);
        textView_sign_up_options.setText(SingletonUtil.getInstance().getStringValue("label_sign_up_option"));
        
        LinearLayout imageView_sign_up = findViewById(R.id.imageView_sign_up);
        imageView_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Open Facebook Login Page
                onFacebookLogin();
            }
        });

        TextView buttonSignUp = findViewById(R.id.button_signup);

        buttonSignUp.setText(SingletonUtil.getInstance().getStringValue("label_sign_up_with_facebook"));
    }

    public void onFacebookLogin() {//Facebook Login button

        // A fresh manager per attempt replaces the field, so onActivityResult forwards to the
        // manager whose callback was registered for this attempt.
        callbackManager = CallbackManager.Factory.create();

        // Logging out first clears any current session, so the login runs from scratch instead of
        // reusing an earlier token.
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // If the user just declined any permission, such as email, the whole login
                // restarts so it is asked for again. Only a full grant moves on to the profile
                // request.
                if (loginResult.getRecentlyDeniedPermissions().size() == 0) {
                    //do success thing
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // A failed request (no network, an expired token) has no object.
                                    if (response.getError() != null) {
                                        handleFailedApiCall(SignUpMainActivity.this, response.getError().getErrorMessage());
                                        return;
                                    }
                                    Log.i("### FB Login 2", object.toString());

                                    //get user's facebook data
                                    User inputUser = new User();

                                    try {
                                        // Each missing field is stored as an empty string, so one
                                        // absent value stops neither the other fields nor the
                                        // sign-up.
                                        inputUser.setFirstName(object.getString("first_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        inputUser.setFirstName("");
                                    }

                                    try {
                                        inputUser.setLastName(object.getString("last_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        inputUser.setLastName("");
                                    }

                                    try {
                                        inputUser.setEmail(object.getString("email"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        inputUser.setEmail("");
                                    }

                                    try {
                                        inputUser.setGender(object.getString("gender"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        inputUser.setGender("");
                                    }

                                    try {
                                        // The same Graph email value is stored a second time here
                                        // as the Facebook email.
                                        inputUser.setFacebookEmail(object.getString("email"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        inputUser.setFacebookEmail("");
                                    }

                                    // Both the token object and its string are kept;
                                    // SignUpActivity passes the object and the Facebook id to its
                                    // link page.
                                    inputUser.setFbAccessToken(loginResult.getAccessToken());

                                    try {
                                        inputUser.setFacebookUserId(object.getString("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        inputUser.setFacebookUserId("");
                                    }

                                    inputUser.setFacebookAccessToken(loginResult.getAccessToken().getToken());
                                    inputUser.setPlayerId(SingletonUtil.getInstance().getOneSignalPlayerId());

                                    //save facebook user data and next process
                                    SingletonUtil.getInstance().setNewRegisteringUser(inputUser);

                                    Intent intent = new Intent(SignUpMainActivity.this, SignUpActivity.class);
                                    startAppActivity(intent);
                                }
                            });
                    Bundle parameters = new Bundle();
                    // These fields are requested from the profile, but only id, first and last
                    // name, email and gender are read above.
                    parameters.putString("fields", "id,name,link,email,first_name,last_name,gender,locale,timezone,updated_time,verified");
                    request.setParameters(parameters);
                    // Runs asynchronously; onCompleted does all further work.
                    request.executeAsync();
                } else {
                    onFacebookLogin();
                }
            }

            @Override
            public void onCancel() {
                //do nothing
            }

            @Override
            public void onError(FacebookException e) {
                // On an authorization error while a token exists, logs out and starts the login
                // again. Any other error is shown.
                if (e instanceof FacebookAuthorizationException) {
                    // The retry reuses the callback already registered with the current manager,
                    // so its outcome comes back through these same methods.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(SignUpMainActivity.this, Arrays.asList("email", "public_profile"));
                        return;
                    }
                }
                handleFailedApiCall(SignUpMainActivity.this, e.getMessage());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data can be null, and callbackManager is null until the first login attempt, so both are
        // checked before the result is forwarded.
        if (data != null && callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
