/*
 * Concrete AiFileContent leaf that adds nothing; only its exact class sets it apart.
 */
package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.file.AiFile;

public class ImageContent extends AiFileContent {

    public ImageContent(AiFile data) {
        super(data);
    }
}
