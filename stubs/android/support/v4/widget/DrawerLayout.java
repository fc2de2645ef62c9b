/*
 * Stand-in for the support library's DrawerLayout (android.support.v4.widget.DrawerLayout). A plain FrameLayout whose child with a left/start
 * layout_gravity is the drawer: shown when open, gone when closed; the listener is told.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	/** ドロワーの開閉を受け取る。 */
	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);
		void onDrawerOpened(View drawerView);
		void onDrawerClosed(View drawerView);
	}

	private DrawerListener listener;

	public DrawerLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final View drawer = findDrawer(Gravity.LEFT);
		if (null != drawer) {
			drawer.setVisibility(View.GONE);
		}
	}

	public void setDrawerListener(final DrawerListener drawerListener) {
		listener = drawerListener;
	}

	/** The stand-in draws no shadow. */
	public void setDrawerShadow(final int resId, final int gravity) {
	}

	/**
	 * A gravity with no matching child does nothing here, while the library's closeDrawer and
	 * openDrawer throw IllegalArgumentException; here the drawer hides or shows at once, with one
	 * slide report of 0 or 1, not an animated series.
	 */
	public void closeDrawer(final int gravity) {
		final View drawer = findDrawer(gravity);
		if (null != drawer && View.VISIBLE == drawer.getVisibility()) {
			drawer.setVisibility(View.GONE);
			if (null != listener) {
				listener.onDrawerSlide(drawer, 0f);
				listener.onDrawerClosed(drawer);
			}
		}
	}

	public void openDrawer(final int gravity) {
		final View drawer = findDrawer(gravity);
		if (null != drawer && View.VISIBLE != drawer.getVisibility()) {
			drawer.setVisibility(View.VISIBLE);
			drawer.bringToFront();
			if (null != listener) {
				listener.onDrawerSlide(drawer, 1f);
				listener.onDrawerOpened(drawer);
			}
		}
	}

	public boolean isDrawerOpen(final int gravity) {
		final View drawer = findDrawer(gravity);
		return null != drawer && View.VISIBLE == drawer.getVisibility();
	}

	private View findDrawer(final int gravity) {
		final int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int g = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
			if (-1 != g && side == (Gravity.getAbsoluteGravity(g, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK)) {
				return child;
			}
		}
		return null;
	}
}
