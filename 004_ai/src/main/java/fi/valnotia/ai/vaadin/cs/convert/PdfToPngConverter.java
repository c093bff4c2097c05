/*
 * Renders every page of a PDF into its own RGB PNG file inside the caller's temporary directory
 * and returns the written paths in page order. The caller must keep the directory alive until the
 * images are read.
 */
package fi.valnotia.ai.vaadin.cs.convert;

import fi.valnotia.utils.TemporaryDirectory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfToPngConverter {

	private PdfToPngConverter() {
	}

	public static List<Path> convert(TemporaryDirectory tmpStorage, Path pdf, int dpi) throws IOException {
		List<Path> results = new ArrayList<>();
		String baseFilename = FilenameUtils.getBaseName(pdf.getFileName().toString());
		try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			int pageCount = document.getNumberOfPages();
			for (int page = 0; page < pageCount; page++) {
				// The pixel size scales with dpi, so a page 8.5 inches wide rendered at 150 dpi is
				// 1275 pixels wide.
				BufferedImage bim = pdfRenderer.renderImageWithDPI(page, dpi, ImageType.RGB);
				// Pages are counted from 0 but named from 1, so page 0 of report.pdf becomes
				// report_page_1.png.
				Path outputPath = tmpStorage.resolve("%s_page_%d.png".formatted(baseFilename, page + 1));
				ImageIO.write(bim, "png", outputPath.toFile());
				results.add(outputPath);
			}
		}
		return results;
	}

}
