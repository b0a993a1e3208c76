package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.communication.AuthCallback;

// starts the Galvera web views; the view's result goes to the callback given to launch
public final class ViewLauncher {
	public enum ViewType {
		AUTH, ADD_CONNECTION
	}

	static AuthCallback callback;

	public static Intent createIntent(ViewType type) {
		Intent intent = new Intent(AppContext.getContext(), AuthActivity.class);
		intent.putExtra("type", type.name());
		return intent;
	}

	public static void launch(Intent intent, AuthCallback callback) {
		ViewLauncher.callback = callback;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);
	}
}
