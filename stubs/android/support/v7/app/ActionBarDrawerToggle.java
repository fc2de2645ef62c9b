/*
 * Stand-in for the support library's ActionBarDrawerToggle (appcompat-v7): the action bar's home
 * item opens and closes the drawer.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
	private final DrawerLayout drawerLayout;

	/**
	 * Ignores the activity and both text resources; the empty callbacks below never redraw the
	 * indicator, unlike the library.
	 */
	public ActionBarDrawerToggle(final Activity activity, final DrawerLayout layout, final int openResId, final int closeResId) {
		drawerLayout = layout;
	}

	@Override
	public void onDrawerOpened(final View drawerView) {
	}

	@Override
	public void onDrawerClosed(final View drawerView) {
	}

	@Override
	public void onDrawerSlide(final View drawerView, final float slideOffset) {
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		if (null == item || android.R.id.home != item.getItemId()) {
			return false;
		}
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
		return true;
	}
}
