package fi.valnotia.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.IntArg;
import fi.valnotia.utils.arg.StringArg;
import fi.valnotia.utils.format.FormatUtils;
import fi.valnotia.utils.parse.ParseUtils;

class UtilsTest {

	@Test
	void tagsAreReplaced() {
		assertEquals("out-0.txt", TagUtils.replaceTags("out-${Ordinal}.txt", TagUtils.tag("Ordinal", "0")));
		// The timestamp tag gives an ISO date, and plain ISO input passes unchanged
		assertEquals(LocalDate.now(DateUtils.ZONE_HELSINKI), LocalDate.parse(TagUtils.replaceTags("${Timestamp}", TagUtils.TIMESTAMP)));
		assertEquals("2024-05-01", TagUtils.replaceTags("2024-05-01", TagUtils.TIMESTAMP));
	}

	@Test
	void gzipRoundTripAndNull() throws IOException {
		String text = "Hyvää päivää";
		byte[] zipped = GzipUtils.zip(text, StandardCharsets.UTF_8);
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes());
		assertEquals(text, GzipUtils.unzip(zipped, StandardCharsets.UTF_8));
		assertEquals(text, GzipUtils.unzip(GzipUtils.zip(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
		assertNull(GzipUtils.unzip(null, StandardCharsets.UTF_8));
	}

	@Test
	void formatAndTruncate() {
		assertEquals("a 1 b", FormatUtils.format("a %s %s", 1, "b"));
		assertEquals("100% sure", FormatUtils.format("100% sure"));
		assertEquals("%d", FormatUtils.format("%d", "text"));
		assertEquals("abc…", FormatUtils.truncatePretty("abcdef", 4));
		assertEquals("abc", FormatUtils.truncatePretty("abc", 4));
		assertNull(FormatUtils.truncatePretty(null, 4));
	}

	@Test
	void parseStringValuesNeedsRequiredArguments() {
		IntArg days = new IntArg("Days");
		StringArg end = new StringArg("End", null);
		List<Arg<?>> args = List.of(days, end);

		Map<String, Object> parsed = Arg.parseStringValues(args, Map.of("Days", " 42 ", "End", " "));
		assertEquals(42, days.get(parsed));
		assertNull(end.get(parsed));
		assertThrows(IllegalArgumentException.class, () -> Arg.parseStringValues(args, Map.of("End", "x")));
	}

	@Test
	void parseUtilsIsEmptyOnBadInput() {
		assertEquals(Optional.of(7), ParseUtils.tryParseInt("7"));
		assertEquals(Optional.empty(), ParseUtils.tryParseInt("7a"));
		assertEquals(Optional.empty(), ParseUtils.tryParseInt(null));
		assertEquals(Optional.empty(), ParseUtils.tryParse("yesterday", OffsetDateTime::parse));
	}

	@Test
	void temporaryDirectoryIsRemovedOnClose() throws IOException {
		Path dir;
		try (TemporaryDirectory tmp = new TemporaryDirectory("utils-test")) {
			dir = tmp.getPath();
			Files.createDirectories(tmp.resolve("sub"));
			Files.writeString(tmp.resolve("sub/file.txt"), "x");
			assertTrue(Files.exists(dir.resolve("sub/file.txt")));
		}
		assertFalse(Files.exists(dir));
	}

	@Test
	void azureMailtoQueryAndFragmentParameters() {
		URI uri = URI.create("azure-mailto:a@b.fi,c@d.fi?subject=Weekly%20report&body=See+attached#from=noreply@b.fi&replyTo=e@f.fi");
		assertEquals(Optional.of("Weekly report"), UriUtils.getQueryParameter(uri, "subject"));
		assertEquals(Optional.of("See+attached"), UriUtils.getQueryParameter(uri, "body"));
		assertEquals(Optional.of("noreply@b.fi"), UriUtils.getFragmentParameter(uri, "from"));
		assertEquals(Optional.of("e@f.fi"), UriUtils.getFragmentParameter(uri, "replyTo"));
		assertEquals(Optional.empty(), UriUtils.getQueryParameter(uri, "from"));
	}
}
