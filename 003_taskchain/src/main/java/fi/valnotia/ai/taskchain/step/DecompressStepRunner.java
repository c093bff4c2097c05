/*
 * Step runner that opens each input value as a ZIP archive and turns its entries into named
 * values. Entries can be limited by a regular expression on the entry name. Each kept entry is
 * recompressed with gzip and held in memory, named by its file name without folders. The results
 * from all input values are gathered into one list.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.GzipValue;
import fi.valnotia.ai.taskchain.model.value.ListValue;
import fi.valnotia.ai.taskchain.model.value.NamedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class DecompressStepRunner implements StepRunner {

	private static final String PARAM_VALUE = "value";
	private static final String PARAM_FILTER = "filter";

	@Override
	public Value run(StepState parameters) {
		List<Value> results = new ArrayList<>();
		// The filter is compiled once and used for every archive in this run; an invalid pattern
		// fails here, before any archive is read.
		Optional<Pattern> filter = parameters.acceptParameter(PARAM_FILTER)
			 .map(Value::asString)
			 .map(Pattern::compile);
		Value value = parameters.expectParameter(PARAM_VALUE);
		for (Value v : value.asList()) {
			results.addAll(decompress(v, filter));
		}
		return new ListValue(results);
	}


	private static List<Value> decompress(Value value, Optional<Pattern> filter) {
		List<Value> results = new ArrayList<>();
		try {
			try (ZipInputStream zip = new ZipInputStream(value.asInputStream())) {
				ZipEntry entry = zip.getNextEntry();
				while (entry != null) {
					String name = entry.getName();
					// matches() tests the whole entry path, so the pattern "*.txt" would need to
					// be ".*\.txt" to match "docs/a.txt". With no filter, every entry is kept.
					if (filter.map(f -> f.matcher(name).matches()).orElse(true)) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The gzip stream must be closed before toByteArray is read, because
						// closing writes the gzip trailer; reading the ZIP stream stops at the end
						// of the current entry.
						try (OutputStream out = new GZIPOutputStream(baos)) {
							IOUtils.copy(zip, out);
						}
						results.add(new NamedValue(name.replaceFirst(".*/", ""), new GzipValue(baos.toByteArray())));
					}
					entry = zip.getNextEntry();
				}
			}
			return results;
		} catch (IOException e) {
			throw new TaskChainException("Failed decompressing file", e);
		}
	}

	@Override
	public Optional<String> getImplicitParameter() {
		return Optional.of(PARAM_VALUE);
	}
}
