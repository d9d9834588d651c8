/*
 * Activity the splash opens about three seconds after launch when no network is active.
 */
package com.app.sipathsala;

import androidx.appcompat.app.AppCompatActivity;

public class NoInternetActivity extends AppCompatActivity {
}
