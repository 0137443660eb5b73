package com.telvivik.debugreporter;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity builds a managed dialog with onCreateDialog(int), dropping the Bundle that
 * Android hands to onCreateDialog(int, Bundle), which the tabs' file dialogs need. This shadow lets
 * Android's own managed dialogs run instead.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity mActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ManagedDialogs.class, mActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, mActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, mActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
