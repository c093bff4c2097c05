/*
 * Sends plain-text and source-style files as a single text part through
 * ConversionUtils.asTextMessageContent; options and the temporary directory are ignored.
 */
package fi.valnotia.ai.vaadin.cs.convert.converters;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.vaadin.cs.convert.ConversionOption;
import fi.valnotia.ai.vaadin.cs.convert.ConversionUtils;
import fi.valnotia.ai.vaadin.cs.convert.FileToMessageContentConverter;
import fi.valnotia.utils.TemporaryDirectory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(0)
public class TextMessageContentConverter implements FileToMessageContentConverter {

    @Override
    public List<MessageContent> convert(final TemporaryDirectory tmpStorage, final Path path,
                                        final ConversionOption... options) throws IOException {
        return List.of(ConversionUtils.asTextMessageContent(path));
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // Extensions are listed without a leading dot. Markup formats such as html and xml are
        // included, so they go to the same text helper instead of through any conversion.
        return Set.of("txt", "csv", "json", "xml", "html", "md", "java", "py", "js", "css", "sql", "yaml", "yml",
                "properties");
    }
}
