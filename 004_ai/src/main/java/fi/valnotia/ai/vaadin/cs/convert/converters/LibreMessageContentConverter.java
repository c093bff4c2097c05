/*
 * Converts documents into message content by first producing a PDF with LibrePdfConverter. It then
 * either sends that PDF as one part or renders it to PNG files, one image part each. Its supported
 * extensions come from LibrePdfConverter, and DocxMessageContentConverter calls it as its
 * fallback.
 */
package fi.valnotia.ai.vaadin.cs.convert.converters;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.vaadin.cs.convert.ConversionOption;
import fi.valnotia.ai.vaadin.cs.convert.ConversionUtils;
import fi.valnotia.ai.vaadin.cs.convert.FileToMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.LibrePdfConverter;
import fi.valnotia.ai.vaadin.cs.convert.PdfToPngConverter;
import fi.valnotia.utils.TemporaryDirectory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(0)
public class LibreMessageContentConverter implements FileToMessageContentConverter {

    @Override
    public List<MessageContent> convert(final TemporaryDirectory tmpStorage, final Path path,
                                        final ConversionOption... options) throws IOException {
        // The PDF is produced before the options are checked, because both outcomes need it.
        final Path pdf = LibrePdfConverter.convert(tmpStorage, path);
        for (final ConversionOption option : options) {
            if (option == ConversionOption.StandardConversionOptions.ALLOW_PDF_FILE_CONTENT) {
                return List.of(ConversionUtils.asPdfMessageContent(pdf));
            }
        }
        // Without ALLOW_PDF_FILE_CONTENT, each rendered PNG becomes its own part in the order the
        // renderer returns them; if no PNGs come back the result is an empty list.
        final List<Path> pngFiles = PdfToPngConverter.convert(tmpStorage, pdf, 200);
        final List<MessageContent> messageContents = new ArrayList<>(pngFiles.size());
        for (final Path pngFile : pngFiles) {
            messageContents.add(ConversionUtils.asPngMessageContent(pngFile));
        }
        return messageContents;
    }


    @Override
    public Set<String> getSupportedExtensions() {
        return LibrePdfConverter.getSupportedExtensions();
    }
}
