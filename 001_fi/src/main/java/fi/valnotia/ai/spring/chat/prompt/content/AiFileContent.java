package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.file.AiFile;

/**
 * A content made of a file: an image, a document or a recording. The subclasses stay concrete leaf
 * types, since the request generators match on the exact class.
 */
public abstract class AiFileContent implements MessageContent {

    private final AiFile data;

    protected AiFileContent(AiFile data) {
        this.data = data;
    }

    public AiFile getData() {
        return data;
    }

    /**
     * Has no text form.
     */
    @Override
    public String asText() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [fileName=" + (data != null ? data.fileName() : null) + ", mimeType="
                + (data != null ? data.mimeType() : null) + "]";
    }
}
