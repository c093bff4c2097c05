/*
 * Defines a conversational assistant that answers prompts, attaches and removes files by id, and
 * must be closed to release what it holds; text prompts become user messages.
 */
package fi.valnotia.ai.spring.assistant;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.file.AiFile;

import java.io.Closeable;
import java.util.List;

public interface Assistant extends Closeable {

    AssistantResponse ask(Message prompt);

    default AssistantResponse ask(final String prompt) {
        return ask(Message.user(prompt));
    }

    String addFile(AiFile file);

    String addFile(AiFile file, List<String> tools);

    void deleteFile(String fileId);

    @Override
    void close();

    default String getProvider() {
        return null;
    }

}
