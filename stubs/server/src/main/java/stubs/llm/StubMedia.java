package stubs.llm;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Stands in for the media side of the LLM providers: images drawn as real PNG/JPEG files (a gradient
 * in colours taken from the prompt's hash), embedding vectors computed from the text (hashed
 * character trigrams, so similar texts get similar vectors), and text read from uploaded documents
 * (PDF pages through PDFBox, plain text as is, images by their size and type).
 */
final class StubMedia {

	static final int DEFAULT_DIMENSIONS = 256;

	private StubMedia() {
	}

	record Data(String mimeType, byte[] bytes) {
	}

	/** A page of document text with its size in pixels at 200 dpi. */
	record Page(String text, int width, int height) {
	}

	// ---------------------------------------------------------------- images

	static BufferedImage draw(String prompt, int width, int height) {
		int h = StubModel.hashInt(prompt);
		Color from = new Color(h & 0xFFFFFF);
		Color to = new Color(~h & 0xFFFFFF);
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, from, width, height, to));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color((h >>> 8) & 0xFFFFFF));
		int r = Math.min(width, height) / 4;
		g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
		g.dispose();
		return image;
	}

	/** The source image scaled to the size and tinted with the prompt's colour. */
	static BufferedImage edit(byte[] source, String prompt, int width, int height) {
		BufferedImage in = read(source);
		if (in == null) {
			return draw(prompt, width, height);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(in, 0, 0, width, height, null);
		g.setColor(new Color(StubModel.hashInt(prompt) & 0xFFFFFF | 0x60000000, true));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	static byte[] encode(BufferedImage image, String format) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			ImageIO.write(image, format, out);
			return out.toByteArray();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** ImageIO writes png and jpeg; other asked formats (webp) come as png. */
	static String format(String asked) {
		String f = asked == null ? "png" : asked.toLowerCase(Locale.ROOT);
		return f.equals("jpeg") || f.equals("jpg") ? "jpeg" : "png";
	}

	static BufferedImage read(byte[] bytes) {
		try {
			return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		}
		catch (IOException e) {
			return null;
		}
	}

	/** "1024x768" gives {1024, 768}; anything else the default. */
	static int[] size(String size, int defWidth, int defHeight) {
		if (size != null && size.matches("\\d+x\\d+")) {
			String[] p = size.split("x");
			return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
		}
		return new int[] {defWidth, defHeight};
	}

	/** A size of about the given megapixels for an aspect ratio such as "16:9". */
	static int[] aspect(String ratio, double megapixels) {
		double w = 1;
		double h = 1;
		if (ratio != null && ratio.matches("\\d+(\\.\\d+)?:\\d+(\\.\\d+)?")) {
			String[] p = ratio.split(":");
			w = Double.parseDouble(p[0]);
			h = Double.parseDouble(p[1]);
		}
		double pixels = megapixels * 1_000_000;
		int height = (int) Math.round(Math.sqrt(pixels * h / w));
		int width = (int) Math.round(height * w / h);
		return new int[] {Math.max(1, width), Math.max(1, height)};
	}

	// ---------------------------------------------------------------- embeddings

	static double[] embed(String text, int dimensions) {
		double[] v = new double[dimensions];
		String t = " " + text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim() + " ";
		for (int i = 0; i + 3 <= t.length(); i++) {
			int h = t.substring(i, i + 3).hashCode() * 0x9E3779B1;
			v[Math.floorMod(h, dimensions)] += (h & 0x10000) == 0 ? 1 : -1;
		}
		double norm = 0;
		for (double d : v) {
			norm += d * d;
		}
		norm = Math.sqrt(norm);
		if (norm == 0) {
			v[0] = 1;
			return v;
		}
		for (int i = 0; i < v.length; i++) {
			v[i] /= norm;
		}
		return v;
	}

	static double cosine(double[] a, double[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i] * b[i];
		}
		return s;
	}

	// ---------------------------------------------------------------- documents

	/** Decodes "data:<mime>;base64,<data>"; null for anything else. */
	static Data dataUrl(String url) {
		if (url == null || !url.startsWith("data:")) {
			return null;
		}
		int comma = url.indexOf(',');
		String meta = url.substring(5, comma);
		String mime = meta.split(";")[0];
		String payload = url.substring(comma + 1);
		byte[] bytes = meta.endsWith(";base64") ? Base64.getMimeDecoder().decode(payload) : payload.getBytes(StandardCharsets.UTF_8);
		return new Data(mime, bytes);
	}

	/** A short description of an attachment, e.g. "image/png 64x48" or "application/pdf, 2 pages". */
	static String describe(String mime, byte[] bytes) {
		if (mime != null && mime.startsWith("image/")) {
			BufferedImage image = read(bytes);
			return image != null ? mime + " " + image.getWidth() + "x" + image.getHeight() : mime + " (" + bytes.length + " bytes)";
		}
		List<Page> pages = pages(mime, bytes);
		String text = text(mime, bytes).replaceAll("\\s+", " ").trim();
		return mime + ", " + pages.size() + (pages.size() == 1 ? " page" : " pages") + ", " + bytes.length + " bytes"
				+ (text.isEmpty() ? "" : ", beginning \"" + (text.length() > 60 ? text.substring(0, 60) + "..." : text) + "\"");
	}

	/** The text of a document page by page (PDF through PDFBox, text as one page). */
	static List<Page> pages(String mime, byte[] bytes) {
		List<Page> pages = new ArrayList<>();
		if ("application/pdf".equals(mime) || startsWith(bytes, "%PDF")) {
			try (PDDocument doc = Loader.loadPDF(bytes)) {
				PDFTextStripper stripper = new PDFTextStripper();
				for (int i = 1; i <= doc.getNumberOfPages(); i++) {
					stripper.setStartPage(i);
					stripper.setEndPage(i);
					PDPage page = doc.getPage(i - 1);
					pages.add(new Page(stripper.getText(doc).strip(),
							Math.round(page.getMediaBox().getWidth() * 200 / 72), Math.round(page.getMediaBox().getHeight() * 200 / 72)));
				}
				return pages;
			}
			catch (IOException e) {
				pages.add(new Page("(unreadable PDF: " + e.getMessage() + ")", 0, 0));
				return pages;
			}
		}
		BufferedImage image = mime != null && mime.startsWith("image/") ? read(bytes) : null;
		if (image != null) {
			pages.add(new Page("Image of " + image.getWidth() + "x" + image.getHeight() + " pixels (" + mime + ", " + bytes.length + " bytes)",
					image.getWidth(), image.getHeight()));
			return pages;
		}
		String text = isText(bytes) ? new String(bytes, StandardCharsets.UTF_8) : "(" + mime + ", " + bytes.length + " bytes)";
		pages.add(new Page(text.strip(), 1700, 2200));
		return pages;
	}

	static String text(String mime, byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (Page p : pages(mime, bytes)) {
			sb.append(sb.isEmpty() ? "" : "\n").append(p.text());
		}
		return sb.toString();
	}

	private static boolean isText(byte[] bytes) {
		int n = Math.min(bytes.length, 4096);
		for (int i = 0; i < n; i++) {
			if (bytes[i] == 0) {
				return false;
			}
		}
		return true;
	}

	private static boolean startsWith(byte[] bytes, String prefix) {
		byte[] p = prefix.getBytes(StandardCharsets.US_ASCII);
		if (bytes.length < p.length) {
			return false;
		}
		for (int i = 0; i < p.length; i++) {
			if (bytes[i] != p[i]) {
				return false;
			}
		}
		return true;
	}
}
