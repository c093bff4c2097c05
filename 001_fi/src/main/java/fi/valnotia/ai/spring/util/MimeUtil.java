package fi.valnotia.ai.spring.util;

import java.util.Optional;

import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public class MimeUtil {

    private MimeUtil() {
        // No constructing
    }

    /**
     * The usual file extension of a MIME type, without the dot, e.g. "png" for image/png. Empty
     * for a null, malformed or unknown type.
     */
    public static Optional<String> tryGetFileExtension(String mimeType) {
        if (mimeType == null) {
            return Optional.empty();
        }
        try {
            String extension = MimeTypes.getDefaultMimeTypes().forName(mimeType.strip()).getExtension();
            return Optional.of(extension).filter(e -> !e.isEmpty()).map(e -> e.startsWith(".") ? e.substring(1) : e);
        } catch (MimeTypeException e) {
            return Optional.empty();
        }
    }
}
