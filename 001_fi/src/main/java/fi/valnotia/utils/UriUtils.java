package fi.valnotia.utils;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Reads name=value parameters from a URI's query (?a=1&b=2) or fragment (#a=1&b=2). Works for
 * opaque URIs such as azure-mailto:a@b.fi?subject=Hi#from=c@d.fi too, whose query java.net.URI
 * does not split out. Values are percent-decoded ('+' stays '+').
 */
public final class UriUtils {

	private UriUtils() {
	}

	public static Optional<String> getQueryParameter(URI uri, String name) {
		String query = uri.getRawQuery();
		if (query == null) {
			String part = uri.getRawSchemeSpecificPart();
			int i = part == null ? -1 : part.indexOf('?');
			query = i < 0 ? null : part.substring(i + 1);
		}
		return getParameter(query, name);
	}

	public static Optional<String> getFragmentParameter(URI uri, String name) {
		return getParameter(uri.getRawFragment(), name);
	}

	private static Optional<String> getParameter(String parameters, String name) {
		if (parameters == null || parameters.isEmpty()) {
			return Optional.empty();
		}
		for (String pair : parameters.split("&")) {
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (key.equals(name)) {
				return Optional.of(eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return Optional.empty();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
