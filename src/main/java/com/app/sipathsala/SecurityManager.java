/*
 * Keeps the Context passed to its constructor in a final field.
 */
package com.app.sipathsala;

import android.content.Context;

public class SecurityManager {

    private final Context context;

    public SecurityManager(Context context) {
        this.context = context;
    }
}
