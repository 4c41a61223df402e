package com.midavex.rainbow2.model;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog whose content view is set on construction, so callers can look up its views at once.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int layoutId, int styleId) {
		super(context, styleId);
		setContentView(layoutId);
	}
}
