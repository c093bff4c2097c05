/*
 * Decodes the data URL, splits each page's text into lines and builds the page list from them.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;
import static stubs.llm.StubModel.str;

import java.util.Base64;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for the Mistral OCR API: a document given as a data URL is read page by page (a PDF's
 * text through PDFBox, a text file as is); an image is reported by its size and type, and returned as
 * the page's one image. First and last lines become header and footer when asked.
 */
@RestController
public class MistralOcrStub {

	@PostMapping("/mistral/v1/ocr")
	public ResponseEntity<String> ocr(@RequestBody String body) {
		JsonNode req = StubModel.parse(body);
		JsonNode document = req.path("document");
		String url = "image_url".equals(document.path("type").asString()) ? str(document.get("image_url")) : str(document.get("document_url"));
		StubMedia.Data data = StubMedia.dataUrl(url);
		// The real API also fetches http(s) document and image URLs; here any other URL gets a
		// 422.
		if (data == null) {
			return StubModel.error(422, "Only data: URLs can be read by this stand-in");
		}
		boolean image = data.mimeType().startsWith("image/");
		boolean header = req.path("extract_header").asBoolean(false);
		boolean footer = req.path("extract_footer").asBoolean(false);
		ObjectNode out = JSON.createObjectNode();
		ArrayNode pages = out.putArray("pages");
		List<StubMedia.Page> read = StubMedia.pages(data.mimeType(), data.bytes());
		for (int i = 0; i < read.size(); i++) {
			StubMedia.Page page = read.get(i);
			List<String> lines = new java.util.ArrayList<>(page.text().lines().toList());
			ObjectNode p = pages.addObject();
			p.put("index", i);
			String headerLine = header && lines.size() > 1 ? lines.removeFirst() : null;
			String footerLine = footer && lines.size() > 1 ? lines.removeLast() : null;
			ArrayNode images = JSON.createArrayNode();
			String markdown = String.join("\n", lines);
			if (image) {
				String id = "img-0." + data.mimeType().substring(6);
				markdown = markdown + "\n\n![" + id + "](" + id + ")";
				ObjectNode img = images.addObject().put("id", id).put("top_left_x", 0).put("top_left_y", 0).put("bottom_right_x", page.width())
						.put("bottom_right_y", page.height());
				if (req.path("include_image_base64").asBoolean(false)) {
					img.put("image_base64", "data:" + data.mimeType() + ";base64," + Base64.getEncoder().encodeToString(data.bytes()));
				}
				else {
					img.putNull("image_base64");
				}
				img.putNull("image_annotation");
			}
			p.put("markdown", markdown);
			p.set("images", images);
			// Tables and hyperlinks are always empty here, whatever the document holds.
			p.putArray("tables");
			p.putArray("hyperlinks");
			p.put("header", headerLine);
			p.put("footer", footerLine);
			p.putObject("dimensions").put("dpi", image ? 72 : 200).put("height", page.height()).put("width", page.width());
		}
		out.put("model", req.path("model").asString("mistral-ocr-latest"));
		out.putNull("document_annotation");
		out.putObject("usage_info").put("pages_processed", read.size()).put("doc_size_bytes", (long) data.bytes().length);
		return StubModel.json(out);
	}
}
