/*
 * Passes a PNG file through as a single image part via ConversionUtils.asPngMessageContent, with
 * no conversion; the temporary directory and options are ignored.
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
public class PngMessageContentConverter  implements FileToMessageContentConverter {

    @Override
    public List<MessageContent> convert(final TemporaryDirectory tmpStorage, final Path path,
                                        final ConversionOption... options) throws IOException {
        // Unlike the JPEG and WebP converters, no MIME type is given here. That is left to the
        // shared PNG helper, which the PDF converters also use for their rendered files.
        return List.of(ConversionUtils.asPngMessageContent(path));
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return Set.of("png");
    }
}
