/* Stand-in for ActionBarSherlock 4.4's MenuInflater: inflates menu XML into an ABS menu through the platform
 * inflater. */
package com.actionbarsherlock.view;

import android.content.Context;

public class MenuInflater {
    private final android.view.MenuInflater inflater;

    public MenuInflater(Context context) {
        this(new android.view.MenuInflater(context));
    }

    public MenuInflater(android.view.MenuInflater inflater) {
        this.inflater = inflater;
    }

    public void inflate(int menuRes, Menu menu) {
        inflater.inflate(menuRes, ((MenuWrapper) menu).unwrap());
    }
}
