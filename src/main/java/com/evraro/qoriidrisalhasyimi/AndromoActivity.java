/*
 * Gives every screen the same onCreate path. The framework's setup runs first, then the subclass's
 * layout, then the optional toolbar hookup. That order matters because findViewById can only find
 * the toolbar once setContentView has inflated the layout. The other abstract members describe
 * each screen for code that calls them: analytics names, parent chain, window colour and detail
 * status. This base itself calls only setContentView and isToolbarEnabled.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's layout and, when the subclass enables
 * it, makes the layout's Toolbar (id toolbar) the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout with no view of id toolbar keeps the theme's default action bar instead of
			// failing.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	/**
	 * Sets the screen's layout; called once from onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Hands the subclass the toolbar's light and vibrant colours; -1 stands for none.
	 */
	protected abstract void onToolbarSwatchReady(int lightVibrantSwatch, int vibrantSwatch);

	/**
	 * Shows the title in the toolbar, or in the window's own title when there is no action bar.
	 */
	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu once it has inflated its own items into menu.
	 * withBaseItems asks for the base's own items, and this base has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	public static class ActivityHelper {
		/**
		 * Whether the device draws the named theme family; "material" needs Android 5.0.
		 */
		public boolean supportsTheme(Context context, String themeName) {
			// Any other theme name gives false, as does material below API 21; the name comparison
			// is case-sensitive.
			return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}
}
