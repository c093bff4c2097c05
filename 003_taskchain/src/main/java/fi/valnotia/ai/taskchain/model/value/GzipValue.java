/*
 * Keeps content as gzip-compressed bytes in memory and inflates them again on each read. The
 * string form decodes the inflated bytes as UTF-8, and I/O failures become TaskChainException.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class GzipValue extends Value {

	private final byte[] gzipData;

	public GzipValue(byte[] gzipData) {
		this.gzipData = gzipData;
	}

	@Override
	public String asString() {
		try {
			try (Reader reader = new InputStreamReader(asInputStream(), StandardCharsets.UTF_8)) {
				return IOUtils.toString(reader);
			}
		} catch (IOException e) {
			throw new TaskChainException("Could not read a compressed value into a string", e);
		}
	}

	@Override
	public InputStream asInputStream() {
		try {
			// The GZIPInputStream constructor reads the gzip header right away, so bytes that are
			// not gzip fail here rather than on the first read.
			return new GZIPInputStream(new ByteArrayInputStream(gzipData));
		} catch (IOException e) {
			throw new TaskChainException("Could not read a compressed value", e);
		}
	}
}
