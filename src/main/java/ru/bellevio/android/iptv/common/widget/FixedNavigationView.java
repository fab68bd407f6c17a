/*
 * A NavigationView whose state restore prepares the saved menu Bundle before the superclass reads
 * it; the three constructors only pass through.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.navigation.NavigationView;

//Sets the app class loader on the saved menu state before it is restored.
public class FixedNavigationView extends NavigationView {

	public FixedNavigationView(Context context) {
		super(context);
	}

	public FixedNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedNavigationView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		if (state != null) {
			// The cast expects every non-null state here to be a NavigationView SavedState; any
			// other Parcelable throws ClassCastException.
			Bundle savedState = ((SavedState) state).menuState;
			if (savedState != null)
				savedState.setClassLoader(getContext().getClass()
						.getClassLoader());
		}

		// This runs after the loader is set, because the superclass unparcels the menu state from
		// that Bundle.
		super.onRestoreInstanceState(state);
	}

}
