/*
 * Compresses text or bytes to gzip byte arrays and back, encoding and decoding text with the given
 * charset. The charset passed to unzip must match the one zip used.
 */
package fi.valnotia.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip for byte[] columns. Null passes through as null; IO errors are thrown unchecked.
 */
public final class GzipUtils {

	private GzipUtils() {
	}

	public static byte[] zip(String text, Charset charset) {
		return text == null ? null : zip(text.getBytes(charset));
	}

	public static byte[] zip(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources writes the gzip trailer, so the bytes are read
		// only after the block ends.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static String unzip(byte[] data, Charset charset) {
		if (data == null) {
			return null;
		}
		// Input that is not gzip data fails with a ZipException, which is an IOException and so is
		// rethrown unchecked.
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return new String(gzip.readAllBytes(), charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
