/* Stand-in for ActionBarSherlock 4.4's ActionProvider: a platform action provider (so that menu XML's
 * actionProviderClass makes it), whose sub-menu is handed on as an ABS SubMenu. */
package com.actionbarsherlock.view;

import android.content.Context;
import android.view.View;

public abstract class ActionProvider extends android.view.ActionProvider {

    public ActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public final void onPrepareSubMenu(android.view.SubMenu subMenu) {
        onPrepareSubMenu((SubMenu) new MenuWrapper(subMenu));
    }

    public void onPrepareSubMenu(SubMenu subMenu) {
    }
}
