/*
 * Holds a user name, display name, host and extra settings. It equals another Identity when user
 * name and host match ignoring case, and hashCode folds case the same way, so equal identities
 * hash alike. Through ConfigReader it exposes host as value, display name as label and user name
 * as description, while get looks keys up in extras.
 */
package app.identity;

import app.auth.ConfigReader;

import java.security.InvalidParameterException;
import java.util.Map;

/**
 * Represents identity details.
 */
public final class Identity implements ConfigReader {

	Identity(String username, String displayName, String host, Map<String, String> extras)
	{
		this.username = username;
		this.displayName = displayName;
		this.host = host;
		this.extras = extras;
	}

	/**
	 * Compares this identity with another one
	 */
	@Override
	public final boolean equals(Object b)
	{
		if ((b == null) || (Identity.class != b.getClass()))
			return false;
		Identity other = (Identity)b;
		return other.username.equalsIgnoreCase(username) &&
			other.host.equalsIgnoreCase(host);
	}

	// ConfigReader
	@Override
	public final String get(String field)
	{
		// A null field throws, while missing extras or an absent key both give null.
		if (field == null)
			throw new InvalidParameterException("Null parameter: field");
		if (this.extras == null)
			return null;
		return this.extras.get(field);
	}

	@Override
	public final int hashCode()
	{
		// Expects username and host to be non-null; both are hashed without regard to case,
		// matching equals. Each step multiplies by 18 (17 * h + h).
		int h = 17 * 1 + 1 + foldedHash(username);
		h = 17 * h + h + foldedHash(host);
		return h;
	}

	private static int foldedHash(String s)
	{
		int h = 0;
		for (int i = 0; i < s.length(); ) {
			int c = s.codePointAt(i);
			// Upper- then lower-casing each code point makes "A" and "a" hash alike; for user "a"
			// and host "b" the steps are 18+97 = 115, then 18*115+98 = 2168.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
			i += Character.charCount(c);
		}
		return h;
	}

	private String username;

	private String displayName;

	private String host;

	private Map<String, String> extras;

	@Override
	public final String getValue()
	{
		return host;
	}

	@Override
	public final String getLabel()
	{
		return displayName;
	}

	@Override
	public final String getDescription()
	{
		return username;
	}
}
