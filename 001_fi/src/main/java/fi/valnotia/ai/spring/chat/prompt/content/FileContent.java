package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.file.AiFile;

public class FileContent implements MessageContent {

    private final AiFile data;

    public FileContent(AiFile data) {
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
        return "FileContent [fileName=" + (data != null ? data.fileName() : null) + ", mimeType="
                + (data != null ? data.mimeType() : null) + "]";
    }
}
