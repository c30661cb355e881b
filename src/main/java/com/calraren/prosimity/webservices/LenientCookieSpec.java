package com.calraren.prosimity.webservices;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;

/**
 * Cookie spec registered by WebService as "lenient": browser-compatible parsing, but every cookie
 * is accepted, so a domain or path mismatch in a LinkedIn reply no longer throws.
 */
@SuppressWarnings("deprecation")
public class LenientCookieSpec extends BrowserCompatSpec {

	@Override
	public void validate(Cookie cookie, CookieOrigin origin)
			throws MalformedCookieException {
		// Accept every cookie
	}
}
