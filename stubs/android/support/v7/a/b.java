/*
 * Stand-in for the support library's ActionBarDrawerToggle (android.support.v7.app
 * .ActionBarDrawerToggle, obfuscated as android.support.v7.a.b): the action bar's home item opens
 * and closes the drawer; a/b are the opened/closed callbacks.
 */
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {
	private final DrawerLayout drawerLayout;

	public b(final Activity activity, final DrawerLayout layout, final int openResId, final int closeResId) {
		drawerLayout = layout;
	}

	/** onDrawerOpened */
	@Override
	public void a(final View drawerView) {
	}

	/** onDrawerClosed */
	@Override
	public void b(final View drawerView) {
	}

	@Override
	public void onDrawerSlide(final View drawerView, final float slideOffset) {
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		if (null == item || android.R.id.home != item.getItemId()) {
			return false;
		}
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.d(Gravity.START);
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
		return true;
	}
}
