/*
 * Activity the splash opens when the stored session is missing or expired.
 */
package com.app.sipathsala;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
}
