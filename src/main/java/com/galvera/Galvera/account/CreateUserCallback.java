/*
 * After a user is created, it runs verification again with automatic set to false. If the
 * identifier is still not found, listeners are notified instead of creating the user again.
 * Request errors go to the login listeners.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.api.JsonCallbackVerified;

final class CreateUserCallback implements JsonCallbackVerified
{
	private final String identifier;
	public CreateUserCallback(String identifier)
	{
		this.identifier = identifier;
	}

	@Override
	public void onSuccess(Object json) 
	{
		AccountManager.verifyIdentifier(identifier, false);
	}

	@Override
	public void onProgress(long sent) 
	{
	}

	@Override
	public void onError(Exception e) 
	{
		AccountManager.notifyListeners(e);	
	}
}
