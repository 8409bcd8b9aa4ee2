package com.tellelix.ble;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 全寬等比例所有畫面: scales every view in proportion to the full screen width. The layouts give
 * their sizes in pixels of a screen DESIGN_WIDTH wide; initial takes the ratio of the real width to
 * it, and changeAllViewSize applies that ratio to a view tree once, right after it is inflated.
 */
public class FixScale {
	public static final float DESIGN_WIDTH = 720f;
	private static float scale = 1f;

	public static void initial(Activity activity) {
		scale = activity.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
	}

	/**
	 * Fixed widths and heights, margins, paddings and text sizes are scaled; match_parent and
	 * wrap_content are left as they are.
	 */
	public static void changeAllViewSize(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			if (params.width > 0) {
				params.width = Math.round(params.width * scale);
			}
			if (params.height > 0) {
				params.height = Math.round(params.height * scale);
			}
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				margins.setMargins(Math.round(margins.leftMargin * scale), Math.round(margins.topMargin * scale),
						Math.round(margins.rightMargin * scale), Math.round(margins.bottomMargin * scale));
			}
			view.setLayoutParams(params);
		}
		view.setPadding(Math.round(view.getPaddingLeft() * scale), Math.round(view.getPaddingTop() * scale),
				Math.round(view.getPaddingRight() * scale), Math.round(view.getPaddingBottom() * scale));
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				changeAllViewSize(group.getChildAt(i));
			}
		}
	}
}
