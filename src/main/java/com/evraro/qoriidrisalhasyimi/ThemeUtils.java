/*
 * Wraps theme lookups in small static helpers. Colour reads go through readColor, which obtains a
 * one-attribute TypedArray and always recycles it. resolveThemeRes follows attribute references
 * down to a resource id. obtainTheme builds a standalone theme from one style, and the two
 * colorFromTheme overloads read its active and inactive tints.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes. A toolbar theme gives two tints: its
 * textColorPrimary for controls that are on and its textColorSecondary for controls that are off.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour that attr holds in the context's theme, or black when the theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr) {
		return readColor(context.getTheme(), attr, Color.BLACK);
	}

	/**
	 * The resource id that attr holds in the context's theme, or 0 when the theme does not set it.
	 */
	public static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, an attribute that points at another attribute still
		// resolves to the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * A new theme made of the style resId alone.
	 */
	public static Resources.Theme obtainTheme(Context context, int resId) {
		Resources.Theme theme = context.getResources().newTheme();
		// With force set to true, the style's values replace any values already in the theme; a
		// new theme has none.
		theme.applyStyle(resId, true);
		return theme;
	}

	/**
	 * The active tint: the theme's textColorPrimary, white when unset.
	 */
	public static int colorFromTheme(Resources.Theme theme) {
		return readColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The inactive tint: the theme's textColorSecondary, fallback when unset.
	 */
	public static int colorFromTheme(Resources.Theme theme, int fallback) {
		return readColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int readColor(Resources.Theme theme, int attr, int fallback) {
		// The array holds a single attribute, so the colour is at index 0.
		TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
		try {
			return array.getColor(0, fallback);
		} finally {
			// TypedArrays come from a pool, so the array is recycled in finally, even when
			// getColor throws.
			array.recycle();
		}
	}
}
