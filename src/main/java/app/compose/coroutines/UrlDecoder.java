/*
 * Holds the set of SMS and MMS URI schemes and decodes percent-encoded text as UTF-8.
 */
package app.compose.coroutines;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public abstract class UrlDecoder {
	/**
	 * Set lookups on these strings are case-sensitive, so "SMS" is not a member.
	 */
	public static final Set SMS_SCHEMES = kotlin.collections.ArraysKt.toSet(new String[]{"sms", "smsto", "mms", "mmsto"});

	public static String decodeUrl(String url) {
		try {
			try {
				return URLDecoder.decode(url, StandardCharsets.UTF_8.name());
			}
			catch(IllegalArgumentException e) {
				// Malformed input, such as a trailing "%", returns null rather than throwing.
				return null;
			}
		}
		catch(UnsupportedEncodingException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
