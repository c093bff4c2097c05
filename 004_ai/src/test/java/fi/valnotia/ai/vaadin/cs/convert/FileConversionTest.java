/*
 * Builds the conversion service from the full list of converters and feeds it files made on the
 * fly in a temporary directory: text, a PNG, a two-page PDF, a one-paragraph DOCX and an unknown
 * extension. It checks how many contents come back, their types and their MIME types, with and
 * without the conversion options. A last test parses an in-memory workbook with the Excel parser
 * directly.
 */
package fi.valnotia.ai.vaadin.cs.convert;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.vaadin.cs.convert.ConversionOption.StandardConversionOptions;
import fi.valnotia.ai.vaadin.cs.convert.converters.DocxMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.converters.JpgMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.converters.LibreMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.converters.PdfMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.converters.PngMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.converters.TextMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.converters.WebpMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.util.ExcelParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files a user attaches to a chat become message contents: text as text, images as images, PDF
 * pages as images (or the PDF itself), Word files as Markdown through pandoc or as page images
 * through LibreOffice. Excel files for the assistant become text.
 */
class FileConversionTest {

    /**
     * One LibreOffice converter instance is shared: the DOCX converter receives it and it is also
     * registered in the list on its own.
     */
    private final LibreMessageContentConverter libre = new LibreMessageContentConverter();
    /**
     * The service picks a converter for each file from this list; a file that none of them accepts
     * raises NoConverterFoundException, as the first test shows.
     */
    private final MessageContentConversionService service = new MessageContentConversionService(List.of(
            new DocxMessageContentConverter(libre), new JpgMessageContentConverter(), new PdfMessageContentConverter(),
            new PngMessageContentConverter(), new TextMessageContentConverter(), new WebpMessageContentConverter(), libre));

    @TempDir
    Path dir;

    @Test
    void textAndImagesAreTakenAsTheyAre() throws IOException {
        // Files.writeString returns the path it wrote, so the file can be created and used in one
        // step.
        Path txt = Files.writeString(dir.resolve("notes.txt"), "Buy rye flour");
        Path png = dir.resolve("dot.png");
        // A 4 × 4 RGB image, enough for ImageIO to write a valid PNG.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());

        // A text file becomes one text content that starts with a "## " heading naming the file.
        // %n expands to the platform line separator, so the expected string follows the platform.
        assertThat(service.convertFile(txt)).singleElement().isInstanceOfSatisfying(TextContent.class,
                t -> assertThat(t.getText()).isEqualTo("## notes.txt%nBuy rye flour".formatted()));
        assertThat(service.convertFile(png)).singleElement().isInstanceOfSatisfying(ImageContent.class,
                i -> assertThat(i.getData().mimeType()).isEqualTo("image/png"));
        assertThatThrownBy(() -> service.convertFile(Files.writeString(dir.resolve("data.bin"), "x")))
                .isInstanceOf(MessageContentConversionService.NoConverterFoundException.class);
    }

    @Test
    void pdfPagesBecomeImagesOrThePdfItself() throws IOException {
        Path pdf = dir.resolve("two-pages.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf.toFile());
        }

        // Without options, each of the two pages is rendered as a PNG, giving exactly two
        // contents.
        assertThat(service.convertFile(pdf)).hasSize(2).allSatisfy(c -> assertIsPng(c));
        // With ALLOW_PDF_FILE_CONTENT, the PDF is passed on whole as one file content instead of
        // page images.
        assertThat(service.convertFile(pdf, StandardConversionOptions.ALLOW_PDF_FILE_CONTENT)).singleElement()
                .isInstanceOfSatisfying(FileContent.class, f -> assertThat(f.getData().mimeType()).isEqualTo("application/pdf"));
    }

    @Test
    void wordFilesBecomeMarkdownOrPageImages() throws IOException {
        Path docx = dir.resolve("memo.docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            document.createParagraph().createRun().setText("The oven is lit at five.");
            document.write(out);
        }

        // contains is used because only the paragraph's text is fixed, not the Markdown around it.
        assertThat(service.convertFile(docx, StandardConversionOptions.ALLOW_DOCX_AS_MD_CONTENT)).singleElement()
                .isInstanceOfSatisfying(TextContent.class, t -> assertThat(t.getText()).contains("The oven is lit at five."));
        // Without options the one-page document comes back as a single PNG page image.
        assertThat(service.convertFile(docx)).singleElement().satisfies(c -> assertIsPng(c));
    }

    @Test
    void excelSheetsBecomeText() throws IOException {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("Prices");
            sheet.createRow(0).createCell(0).setCellValue("Loaf");
            sheet.getRow(0).createCell(1).setCellValue(6.5);
            // B2 holds the formula B1*2 and A2 stays empty, which tests both formula evaluation
            // and a blank leading cell.
            sheet.createRow(1).createCell(1).setCellFormula("B1*2");
            workbook.write(xlsx);
        }

        // Each sheet starts with a "Sheet:" line, cells are tab-separated, and a blank line ends
        // the sheet. The formula appears as its value, 6.5 × 2 = 13, written without a decimal
        // part, and the empty A2 leaves a leading tab.
        assertThat(ExcelParser.parseExcelToText(xlsx.toByteArray())).isEqualTo("Sheet: Prices\nLoaf\t6.5\n\t13\n\n");
    }

    /**
     * Shared check that a content is an image whose MIME type is image/png.
     */
    private static void assertIsPng(MessageContent content) {
        assertThat(content).isInstanceOfSatisfying(ImageContent.class, i -> assertThat(i.getData().mimeType()).isEqualTo("image/png"));
    }
}
