/*
 * Handed to ViewLauncher.launch, which keeps it for the result of the view it starts.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

// result 0: canceled, 1: failed, 2: done
public interface AuthCallback {
	void onResult(int result, Intent data, Bundle extras);
}
