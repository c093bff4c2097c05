/*
 * Turns a PDF upload into message content. With ALLOW_PDF_FILE_CONTENT the file itself goes out as
 * one PDF part; otherwise it is rendered to PNG files that become one image part each. The logic
 * mirrors LibreMessageContentConverter without the LibrePdfConverter step.
 */
package fi.valnotia.ai.vaadin.cs.convert.converters;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.vaadin.cs.convert.ConversionOption;
import fi.valnotia.ai.vaadin.cs.convert.ConversionUtils;
import fi.valnotia.ai.vaadin.cs.convert.FileToMessageContentConverter;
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
public class PdfMessageContentConverter implements FileToMessageContentConverter {

    @Override
    public List<MessageContent> convert(final TemporaryDirectory tmpStorage, final Path path,
                                        final ConversionOption... options) throws IOException {
        for (final ConversionOption option : options) {
            // The first ALLOW_PDF_FILE_CONTENT in the options skips rendering entirely, and the
            // input path is passed on as given without using tmpStorage.
            if (option == ConversionOption.StandardConversionOptions.ALLOW_PDF_FILE_CONTENT) {
                return List.of(ConversionUtils.asPdfMessageContent(path));
            }
        }

        // Rendered files are written under tmpStorage, and the resulting parts keep the order of
        // the returned list.
        final List<Path> pngs = PdfToPngConverter.convert(tmpStorage, path, 200);
        final List<MessageContent> messageContents = new ArrayList<>(pngs.size());
        for (final Path png : pngs) {
            messageContents.add(ConversionUtils.asPngMessageContent(png));
        }
        return messageContents;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return Set.of("pdf");
    }
}
