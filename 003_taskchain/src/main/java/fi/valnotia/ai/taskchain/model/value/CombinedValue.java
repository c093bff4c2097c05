/*
 * Joins several values into one, in list order. The text form concatenates the parts' text with no
 * separator, and the stream form reads the parts' streams one after another. The factory returns a
 * single part unchanged instead of wrapping it.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.model.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CombinedValue extends Value {

	private final List<Value> parts;

	private CombinedValue(List<Value> parts) {
		this.parts = parts;
	}

	@Override
	public String asString() {
		return parts.stream().map(Value::asString).collect(Collectors.joining());
	}

	@Override
	public InputStream asInputStream() {
		List<InputStream> inputStreams = new ArrayList<>();
		try {
			for (Value part : parts) {
				inputStreams.add(part.asInputStream());
			}
		} catch (RuntimeException | Error e) {
			for (InputStream opened : inputStreams) {
				try {
					opened.close();
				} catch (IOException closeException) {
					e.addSuppressed(closeException);
				}
			}
			throw e;
		}
		// SequenceInputStream reads each stream to its end and closes it before moving on to the
		// next.
		return new SequenceInputStream(Collections.enumeration(inputStreams));
	}

	/**
	 * A one-element list gives back its element itself; an empty list gives a combined value with
	 * no text and no bytes.
	 */
	public static Value of(List<Value> parts) {
		if (parts.size() == 1) {
			return parts.get(0);
		}
		return new CombinedValue(parts);
	}
}
