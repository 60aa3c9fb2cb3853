/*
 * Stand-in for Google Play services' token service (a sign-in service). It hands out an OAuth
 * token for a Google account that the phone's AccountManager holds, keeps it until it is cleared,
 * and tells the Drive stand-in (stubs/drive) which tokens are valid.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** Token handed out per account name. */
	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (scope == null || !scope.startsWith("oauth2:")) {
			throw new GoogleAuthException("Unsupported scope: " + scope);
		}
		boolean onPhone = false;
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			onPhone |= account.name.equals(accountName);
		}
		if (!onPhone) {
			throw new GoogleAuthException("Unknown account: " + accountName);
		}
		String token = tokens.get(accountName);
		if (token == null) {
			token = UUID.randomUUID().toString();
			tokens.put(accountName, token);
		}
		return token;
	}

	public static synchronized void clearToken(Context context, String token) {
		tokens.values().remove(token);
	}

	/** Whether the token was handed out and not cleared since. */
	public static synchronized boolean isValidToken(String token) {
		return tokens.containsValue(token);
	}
}
