/*
 * Stand-in for the support library's DrawerLayout (android.support.v4.widget.DrawerLayout, called
 * here by its obfuscated member names). A plain FrameLayout whose child with a left/start
 * layout_gravity is the drawer: shown when open, gone when closed; the listener is told.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	/** ドロワーの開閉を受け取る。a = 開いた、b = 閉じた */
	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);
		void a(View drawerView);
		void b(View drawerView);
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

	/** setDrawerListener */
	public void a(final DrawerListener drawerListener) {
		listener = drawerListener;
	}

	/** setDrawerShadow: the stand-in draws no shadow */
	public void a(final int resId, final int gravity) {
	}

	/** closeDrawer */
	public void d(final int gravity) {
		final View drawer = findDrawer(gravity);
		if (null != drawer && View.VISIBLE == drawer.getVisibility()) {
			drawer.setVisibility(View.GONE);
			if (null != listener) {
				listener.onDrawerSlide(drawer, 0f);
				listener.b(drawer);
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
				listener.a(drawer);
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
