package fi.valnotia.ai.spring.log;

import fi.valnotia.ai.spring.log.entity.TokenLogMetadata;
import fi.valnotia.basics.spring.log.LogMetadataAttribute;
import fi.valnotia.utils.ContextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * Thread local context utility that can be used to add metadata (such as custom machine name, user name, batch job id, etc)
 * to token log. Value is queried when a token log is generated.
 */
public class TokenLogMetadataAttribute extends LogMetadataAttribute {

	/**
	 * One insertion-ordered map per thread, so values set on one thread are not seen by token logs
	 * queued from another.
	 */
	static final ThreadLocal<MetadataMap> CONTEXT_LOG_METADATA = ThreadLocal.withInitial(MetadataMap::new);

	public TokenLogMetadataAttribute(String name) {
		super(name);
	}

	public Optional<String> get() {
		return Optional.ofNullable(CONTEXT_LOG_METADATA.get().get(name()));
	}

	@Override
	public void set(String value) {
		// A null value removes the key instead of storing null; only non-null values register this
		// attribute with ContextUtils.
		if (value != null) {
			CONTEXT_LOG_METADATA.get().put(name(), value);
			ContextUtils.register(this);
		} else {
			CONTEXT_LOG_METADATA.get().remove(name());
		}

		super.set(value);
	}

	public static List<TokenLogMetadata> listMetadata() {
		// Lists this thread's entries in insertion order, skipping null keys or values.
		return CONTEXT_LOG_METADATA.get().entrySet().stream()
			.filter(e -> e.getKey() != null && e.getValue() != null)
			.map(e -> new TokenLogMetadata(e.getKey(), e.getValue()))
			.toList();
	}

	public Class<String> type() {
		return String.class;
	}

	static class MetadataMap extends LinkedHashMap<String, String> {

		private static final long serialVersionUID = 1L;
	}
}
