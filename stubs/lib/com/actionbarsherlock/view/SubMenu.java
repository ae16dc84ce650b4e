/* Stand-in for ActionBarSherlock 4.4's SubMenu: a Menu, over the platform sub-menu (see MenuWrapper). */
package com.actionbarsherlock.view;

public interface SubMenu extends Menu {
}
