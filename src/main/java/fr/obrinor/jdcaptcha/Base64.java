/*
 * Wraps Android's Base64 decoder. Null input and malformed text both come out as IOException, and
 * the decoder's own error is kept as the cause.
 */
package fr.obrinor.jdcaptcha;

import java.io.IOException;

/**
 * Decodes the Base64 images that the server sends (captchas); line breaks and other characters
 * outside the alphabet are skipped.
 */
public class Base64 {
	/**
	 * Throws IOException when the text is null or is not valid Base64, so callers handle a bad
	 * image like an unreadable one.
	 */
	public static byte[] decode(String data) throws IOException {
		if (data == null) {
			throw new IOException("No data to decode");
		}
		try {
			// DEFAULT selects the standard alphabet rather than the url-safe one.
			return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data", e);
		}
	}
}
