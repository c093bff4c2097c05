/*
 * Turns a Word upload into chat message content. When the caller allows it, the document is
 * converted to Markdown and sent as one text part; otherwise the work is handed to
 * LibreMessageContentConverter, which goes through PDF. @Order(-10) ranks this bean ahead of the
 * converters here marked 0 in any Spring-ordered list.
 */
package fi.valnotia.ai.vaadin.cs.convert.converters;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.vaadin.cs.convert.ConversionOption;
import fi.valnotia.ai.vaadin.cs.convert.FileToMessageContentConverter;
import fi.valnotia.ai.vaadin.cs.convert.PandocClient;
import fi.valnotia.utils.TemporaryDirectory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(-10)
public class DocxMessageContentConverter implements FileToMessageContentConverter {

    private final LibreMessageContentConverter libreMessageContentConverter;

    public DocxMessageContentConverter(final LibreMessageContentConverter libreMessageContentConverter) {
        this.libreMessageContentConverter = libreMessageContentConverter;
    }

    @Override
    public List<MessageContent> convert(final TemporaryDirectory tmpStorage, final Path path,
                                        final ConversionOption... options) throws IOException {
        // Options are scanned in order and the first ALLOW_DOCX_AS_MD_CONTENT wins; an empty
        // options array falls straight through to the delegate.
        for (final ConversionOption option : options) {
            if (option == ConversionOption.StandardConversionOptions.ALLOW_DOCX_AS_MD_CONTENT) {
                final Path markdownPath = new PandocClient().convertDocxToMd(tmpStorage, path);
                // The Markdown file is read back whole as UTF-8 and wrapped as a single text part.
                return List.of(MessageContent.text(Files.readString(markdownPath, StandardCharsets.UTF_8)));
            }
        }
        // All options are forwarded unchanged, so ALLOW_PDF_FILE_CONTENT still decides between a
        // PDF part and PNG parts in the delegate.
        return libreMessageContentConverter.convert(tmpStorage, path, options);
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return Set.of("doc", "docx");
    }
}
