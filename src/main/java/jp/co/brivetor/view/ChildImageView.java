/*
 * Abstract ImageView base for the timeline views; each construction resets the static scale,
 * shared by all instances, to half the screen density.
 */
package jp.co.brivetor.view;

import android.content.Context;
import android.widget.ImageView;

abstract
public class ChildImageView extends ImageView
										implements IChildImageView {
	private static final String TAG = "SmaCame";

	public static float scale;

	public ChildImageView(Context context) {
		super(context);

		scale = getResources().getDisplayMetrics().density / 2.0f;
	}
}
