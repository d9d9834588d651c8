/*
 * Shows an animated splash screen, asks the server whether a newer app version exists, then routes
 * to the main, login or no-internet screen. onCreate reads the installed version, starts the
 * gradient, logo and loading-text animations, and calls checkForAppUpdates. Each outcome of that
 * check either shows the update dialog or schedules navigateBasedOnSession after SPLASH_DURATION.
 * isUpdateDialogShown is shared between those delayed runnables and the dialog: while it is true
 * the runnables do nothing, and the dialog's buttons reset it and navigate themselves. One Handler
 * carries navigation, the pulse start and the text ticker, and onDestroy clears it, cancels the
 * request and stops the repeating animators.
 */
package com.app.sipathsala;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.sipathsala.responses.UpdateResponse;
import com.google.android.material.button.MaterialButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Milliseconds to wait after the update check before navigating; the progress bar fill uses
     * the same length.
     */
    private static final int SPLASH_DURATION = 3000;

    private ImageView logoImage;
    private TextView loadingText;
    private ProgressBar progressBar;
    private TextView versionText;
    /**
     * Created in onCreate on the main thread, so every posted runnable runs on the UI thread, and
     * one removeCallbacksAndMessages(null) clears them all.
     */
    private Handler handler;
    private SessionManager sessionManager;
    private SecurityManager securityManager;

    private View gradientBackground;

    private ValueAnimator colorAnimator;
    private ObjectAnimator pulseXAnimator, pulseYAnimator, textMoveAnimator;

    // The version check, cancelled in onDestroy so that a late reply cannot navigate
    private Call<UpdateResponse> versionCall;

    // Current app version info, defaults used if the package lookup fails
    private int currentVersionCode = 1;
    /**
     * checkForAppUpdates compares currentVersionCode against the server's code, while
     * currentVersionName is only displayed, in versionText and the dialog.
     */
    private String currentVersionName = "1.0.0";

    // Flag to track if update dialog is shown
    private boolean isUpdateDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        sessionManager = new SessionManager(this);
        securityManager = new SecurityManager(this);

        // FLAG_SECURE keeps this window out of screenshots and hides its content in the
        // recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // Together with the transparent status bar, these flags let the layout draw behind the
        // status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        // Get current app version
        getCurrentAppVersion();

        progressBar = findViewById(R.id.progressBar);
        loadingText = findViewById(R.id.loadingText);
        logoImage = findViewById(R.id.logoImage);
        gradientBackground = findViewById(R.id.gradientBackground);
        versionText = findViewById(R.id.versionText);

        // Relies on getCurrentAppVersion having run above; called earlier, it would show the
        // default name.
        versionText.setText("Version " + currentVersionName);

        // A failure to load the logo is swallowed so the splash still runs without it.
        try {
            logoImage.setImageResource(R.mipmap.ic_launcher);
        } catch (Exception e) {
            // ignore
        }

        // The animations start before the update check so the screen is moving while the request
        // is in flight.
        startGradientAnimation();
        startLogoAnimation();
        startTextAnimation();

        // Check for app updates
        checkForAppUpdates();
    }

    private void getCurrentAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The integer versionCode is what gets compared with the server; versionName is text
            // for display.
            currentVersionCode = packageInfo.versionCode;
            currentVersionName = packageInfo.versionName;

            Log.d(TAG, "Current Version Code: " + currentVersionCode);
            Log.d(TAG, "Current Version Name: " + currentVersionName);

        } catch (PackageManager.NameNotFoundException e) {
            // If getting version fails, use defaults
            currentVersionCode = 1;
            currentVersionName = "1.0.0";
            Log.e(TAG, "Error getting version: " + e.getMessage());
        }
    }

    private void checkForAppUpdates() {
        // Check if network is available
        if (!isNetworkAvailable()) {
            // No request is made offline, but navigation still waits SPLASH_DURATION, and
            // navigateBasedOnSession then re-checks the network and opens the no-internet screen.
            Log.d(TAG, "No network, proceeding without update check");
            // Continue to app after delay
            handler.postDelayed(() -> {
                if (!isUpdateDialogShown) {
                    navigateBasedOnSession();
                }
            }, SPLASH_DURATION);
            return;
        }

        Log.d(TAG, "Checking for app updates...");

        // Kept in versionCall so onDestroy can cancel it if the activity goes away first.
        Call<UpdateResponse> call = ApiClient.getPublicApiInterface().checkVersion();
        versionCall = call;

        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can touch views and isUpdateDialogShown directly.
        call.enqueue(new Callback<UpdateResponse>() {
            @Override
            public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {

                Log.d(TAG, "API Response Code: " + response.code());

                // A non-2xx reply or an empty body is treated like "no update": it is logged and
                // falls through to the delayed navigation.
                if (response.isSuccessful() && response.body() != null) {

                    UpdateResponse updateResponse = response.body();

                    Log.d(TAG, "Server Status: " + updateResponse.isStatus());
                    Log.d(TAG, "Server Version Code: " + updateResponse.getVersionCode());
                    Log.d(TAG, "Server Version Name: " + updateResponse.getVersion());
                    Log.d(TAG, "Force Update: " + updateResponse.isForceUpdate());

                    if (updateResponse.isStatus()) {

                        // Only a strictly higher server code prompts; server 5 against installed 4
                        // shows the dialog, while 4 against 4 or 3 against 4 continues normally.
                        int serverVersionCode = updateResponse.getVersionCode();

                        // Check if app update is needed
                        if (serverVersionCode > currentVersionCode) {

                            Log.d(TAG, "✅ Update available! Showing dialog.");
                            // Set before the dialog appears so that any delayed navigation already
                            // queued skips itself when it fires.
                            isUpdateDialogShown = true;

                            // Show update dialog
                            showUpdateDialog(updateResponse);

                            // Don't navigate yet - wait for user action
                            return;

                        } else {
                            Log.d(TAG, "No update needed. Server: " + serverVersionCode + ", Current: " + currentVersionCode);
                        }
                    } else {
                        Log.d(TAG, "Server status is false");
                    }
                } else {
                    Log.e(TAG, "API Response Error: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            Log.e(TAG, "Error Body: " + response.errorBody().string());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading body: " + e.getMessage());
                    }
                }

                // No update needed, continue to app after delay
                handler.postDelayed(() -> {
                    // Every response outcome except the update branch, which returns early, ends
                    // up scheduling this navigation.
                    if (!isUpdateDialogShown) {
                        navigateBasedOnSession();
                    }
                }, SPLASH_DURATION);
            }

            @Override
            public void onFailure(Call<UpdateResponse> call, Throwable t) {
                Log.e(TAG, "API Call Failed: " + t.getMessage());
                // Cancelled in onDestroy: the splash is gone, so nothing may navigate from it.
                if (call.isCanceled()) {
                    return;
                }

                // On failure, continue to app after delay
                handler.postDelayed(() -> {
                    // Network errors and unparseable replies arrive here and, like a failed
                    // response, still let the user through after the usual delay.
                    if (!isUpdateDialogShown) {
                        navigateBasedOnSession();
                    }
                }, SPLASH_DURATION);
            }
        });
    }



    private void showUpdateDialog(UpdateResponse updateResponse) {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update);
        // A forced update cannot be dismissed with Back, and touches outside never dismiss either
        // kind of dialog.
        dialog.setCancelable(!updateResponse.isForceUpdate());
        dialog.setCanceledOnTouchOutside(false);

        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's card define the visible shape,
            // and the MATCH_PARENT width stretches it across the screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvCurrentVersion = dialog.findViewById(R.id.tvCurrentVersion);
        TextView tvNewVersion = dialog.findViewById(R.id.tvNewVersion);
        TextView tvUpdateDate = dialog.findViewById(R.id.tvUpdateDate);
        TextView tvUpdateMessage = dialog.findViewById(R.id.tvUpdateMessage);
        MaterialButton btnUpdateNow = dialog.findViewById(R.id.btnUpdateNow);
        MaterialButton btnLater = dialog.findViewById(R.id.btnLater);
        CardView cardView = dialog.findViewById(R.id.cardView);

        // Set version info
        tvCurrentVersion.setText("v" + currentVersionName);
        tvNewVersion.setText("v" + updateResponse.getVersion());
        // The release date is shown exactly as the server sent it, without parsing.
        tvUpdateDate.setText("Released: " + updateResponse.getDateOfUpdate());

        // Set message
        if (updateResponse.isForceUpdate()) {
            tvUpdateMessage.setText("⚠️ This is a mandatory update. Please update to continue using the app.");
        } else {
            tvUpdateMessage.setText("Please update to the latest version for the best experience!");
        }

        // Handle button visibility based on force update
        if (updateResponse.isForceUpdate()) {
            // With Later hidden, Update Now is the only control on a forced dialog.
            btnLater.setVisibility(View.GONE);
        } else {
            btnLater.setVisibility(View.VISIBLE);
        }

        // Animation
        cardView.setScaleX(0.8f);
        cardView.setScaleY(0.8f);
        cardView.setAlpha(0f);
        // The card grows from 80% size and full transparency to normal size and opacity over 400
        // ms.
        cardView.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(400)
                .setInterpolator(new DecelerateInterpolator()).start();

        // Update Now button click
        btnUpdateNow.setOnClickListener(v -> {
            // Opens the download page in whatever app handles web links; if starting that throws,
            // the catch opens the site root instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/download/"));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.example"));
                startActivity(intent);
            }

            // For a forced update the dialog stays open and the splash never navigates on its own.
            if (!updateResponse.isForceUpdate()) {
                dialog.dismiss();
                // The 500 ms post calls navigateBasedOnSession directly rather than through the
                // isUpdateDialogShown guard.
                isUpdateDialogShown = false;
                // Continue to app after dismissing dialog
                handler.postDelayed(this::navigateBasedOnSession, 500);
            }
        });

        // Later button click (only for optional updates)
        if (!updateResponse.isForceUpdate()) {
            // Same path as the optional Update Now branch: dismiss, reset the flag, navigate after
            // 500 ms.
            btnLater.setOnClickListener(v -> {
                dialog.dismiss();
                isUpdateDialogShown = false;
                // Continue to app after dismissing dialog
                handler.postDelayed(this::navigateBasedOnSession, 500);
            });
        }

        // Stop the auto-navigation from happening when a mandatory update is showing
        if (updateResponse.isForceUpdate()) {
            // Remove any pending callbacks
            handler.removeCallbacksAndMessages(null);
        }

        // For a forced update the handler is now empty, which also stops the loading-text ticker
        // and, if still pending, the logo pulse start, along with any navigation.
        dialog.show();
    }

    /**
     * The network is checked again here because it may have changed since the update check. A
     * valid session goes to the main screen and anything else to login; isSessionValid may clear
     * an expired session as a side effect.
     */
    private void navigateBasedOnSession() {
        // Check network first
        if (!isNetworkAvailable()) {
            startNoInternetActivity();
            return;
        }

        // Check if user is logged in
        if (sessionManager.isSessionValid()) {
            startMainActivity();
        } else {
            startLoginActivity();
        }
    }

    private void startGradientAnimation() {
        // The drawable built here is later changed in place by the animator, which replaces only
        // its first color each frame.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        android.graphics.Color.parseColor("#1a1a2e"),
                        android.graphics.Color.parseColor("#16213e"),
                        android.graphics.Color.parseColor("#0f3460")
                });
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientBackground.setBackground(gradientDrawable);

        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                android.graphics.Color.parseColor("#1a1a2e"),
                android.graphics.Color.parseColor("#0f3460"),
                android.graphics.Color.parseColor("#16213e"));
        // The first gradient color moves through three shades over 4000 ms, then reverses,
        // repeating until onDestroy cancels it.
        colorAnimator.setDuration(4000);
        colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimator.addUpdateListener(animator -> {
            // The type check keeps the listener from casting if something else has replaced the
            // background.
            if (gradientBackground.getBackground() instanceof GradientDrawable) {
                GradientDrawable bg = (GradientDrawable) gradientBackground.getBackground();
                bg.setColors(new int[]{
                        (int) animator.getAnimatedValue(),
                        android.graphics.Color.parseColor("#16213e"),
                        android.graphics.Color.parseColor("#0f3460")
                });
            }
        });
        colorAnimator.start();
    }

    private void startLogoAnimation() {
        // Scales from half size to full around the view's centre (pivots 0.5 relative to itself);
        // setFillAfter keeps the final state once it ends.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(800);
        scaleAnim.setInterpolator(new DecelerateInterpolator());
        scaleAnim.setFillAfter(true);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(800);
        alphaAnim.setFillAfter(true);

        // The scale and fade run together as one 800 ms entrance.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnim);
        animationSet.addAnimation(alphaAnim);
        logoImage.startAnimation(animationSet);

        // The pulse starts after the 800 ms entrance has finished; if onDestroy clears the handler
        // first, it never starts.
        handler.postDelayed(this::startLogoPulse, 800);
    }

    private void startLogoPulse() {
        // Keyframes 1.0, 1.05, 1.0 over 1500 ms give a gentle 5% swell, replayed back and forth
        // without end.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(logoImage, "scaleX", 1.0f, 1.05f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(logoImage, "scaleY", 1.0f, 1.05f, 1.0f);

        scaleX.setDuration(1500);
        scaleY.setDuration(1500);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());

        scaleX.start();
        scaleY.start();
        // Stored so onDestroy can cancel these infinite animators.
        pulseXAnimator = scaleX;
        pulseYAnimator = scaleY;
    }

    private void startTextAnimation() {
        final String[] dotFrames = {"Loading", "Loading.", "Loading..", "Loading..."};
        // A one-element array lets the anonymous Runnable change the counter while the local
        // reference stays effectively final.
        final int[] currentFrame = {0};

        Runnable textUpdater = new Runnable() {
            @Override
            public void run() {
                if (loadingText != null) {
                    // The index cycles modulo 4 (0, 1, 2, 3, 0…) at 500 ms per frame, so the dots
                    // repeat every 2 seconds.
                    loadingText.setText(dotFrames[currentFrame[0] % dotFrames.length]);
                    currentFrame[0]++;
                    // Reposts itself, so the ticker runs until the handler's messages are removed.
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.postDelayed(textUpdater, 0);

        // Bobs the text up 10 pixels and back each second, reversing forever.
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(loadingText, "translationY", 0, -10, 0);
        moveAnim.setDuration(1000);
        moveAnim.setRepeatCount(ObjectAnimator.INFINITE);
        moveAnim.setRepeatMode(ObjectAnimator.REVERSE);
        moveAnim.start();
        textMoveAnimator = moveAnim;

        // Fills the bar from 0 to 100 once over SPLASH_DURATION, easing out toward the end.
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnim.setDuration(SPLASH_DURATION);
        progressAnim.setInterpolator(new DecelerateInterpolator());
        progressAnim.start();
    }

    private boolean isNetworkAvailable() {
        // True only when an active network exists and reports connected; a missing
        // ConnectivityManager counts as offline.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            android.net.NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }

    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // finish removes the splash from the back stack, so Back on the next screen does not
        // return here; the other two start methods do the same.
        finish();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void startNoInternetActivity() {
        Intent intent = new Intent(SplashActivity.this, NoInternetActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes pending navigation so it cannot start an activity after this one is
            // destroyed. The version check and the infinite animators are cancelled as well.
            handler.removeCallbacksAndMessages(null);
        }
        // Cancelling makes Retrofit call onFailure with isCanceled true, which returns before
        // anything is posted.
        if (versionCall != null) {
            versionCall.cancel();
        }
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // Any of these may still be null, for example the pulse animators if the activity is
        // destroyed within the first 800 ms.
        for (ObjectAnimator animator : new ObjectAnimator[]{pulseXAnimator, pulseYAnimator, textMoveAnimator}) {
            if (animator != null) {
                animator.cancel();
            }
        }
    }
}
