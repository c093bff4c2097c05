/*
 * Wraps one remote assistant, identified by id, together with the conversation and files attached
 * to it through OpenAiService. The first ask creates a thread that later asks reuse. Each ask
 * posts the message, requests the thread's next messages after beforeId, and subscribes so that on
 * completion beforeId moves to that response's message id. Uploaded files are tracked locally and,
 * when file search applies, put into one lazily created vector store; after each change the
 * assistant is updated with the full lists. close removes the thread, assistant, files and vector
 * store.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.AssistantContentSubscriber;
import fi.valnotia.ai.spring.assistant.Assistant;
import fi.valnotia.ai.spring.assistant.AssistantPrompt;
import fi.valnotia.ai.spring.assistant.AssistantResponse;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;
import fi.valnotia.ai.spring.provider.openai.response.files.OFile;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class OpenAiAssistant implements Assistant {

    private final OpenAiService openAiService;
    private final String provider;
    private final AssistantPrompt prompt;
    private final Duration timeout;
    private final String id;
    private String beforeId;
    private String threadId;
    private String vectorStoreId;
    private final List<String> fileIds = new ArrayList<>();
    private final List<String> vectorStoreFileIds = new ArrayList<>();
    private final boolean hasFileSearchTool;

    OpenAiAssistant(
        final OpenAiService openAiService,
        final String provider,
        final AssistantPrompt prompt,
        final String assistantId,
        final Duration timeout) {
        this.openAiService = openAiService;
        this.provider = provider;
        this.prompt = prompt;
        this.id = assistantId;
        this.timeout = timeout;
        // Computed once from the prompt's tools; files only go into a vector store when the
        // assistant was created with file_search.
        hasFileSearchTool = prompt.tools().stream()
            .map(OTool::type)
            .anyMatch("file_search"::equals);
    }

    @Override
    public AssistantResponse ask(final Message message) {
        if (threadId == null) {
            threadId = openAiService.createThread(provider).id();
        }
        openAiService.createMessage(provider, threadId, message, timeout);
        final NextMessagesPrompt nextMessagesPrompt = NextMessagesPrompt.builder(threadId, id)
            .setProvider(provider)
            .setBeforeId(beforeId)
            .setParameter("stream", prompt.getBooleanProperty("stream").orElse(false))
            .build();
        final AssistantResponse response = openAiService.getNextThreadMessages(nextMessagesPrompt, timeout);
        if (response instanceof final OpenAiAssistantResponse ota) {
            // addSubscriber calls onComplete at once if the response has already finished, so
            // beforeId is updated whether completion comes before or after this line. Other
            // response types leave beforeId unchanged.
            response.addSubscriber(new AssistantResponseConsumer(ota, this));
        }
        return response;
    }

    @Override
    public String addFile(final AiFile file) {
        return addFile(file, List.of("file_search", "code_interpreter"));
    }

    @Override
    public String addFile(final AiFile file, final List<String> tools) {
        // Rejected before anything is uploaded, so no file is left behind.
        if (tools == null || tools.isEmpty()) {
            throw new IllegalArgumentException("addFile called without tools");
        }
        final OFile uploadFileResponse = openAiService.uploadFile(provider, file);
        fileIds.add(uploadFileResponse.id());
        // Tool names other than file_search only satisfy the non-empty check above.
        if (tools.stream().anyMatch(tool -> "file_search".equals(tool)) && hasFileSearchTool) {
            addVectorStoreFile(uploadFileResponse.id());
        }
        // Sends the complete current file list and zero or one vector store id, since
        // withFilesAndStores replaces rather than appends.
        openAiService.modifyAssistant(
            prompt.withFilesAndStores(
                fileIds,
                vectorStoreId != null
                    ? List.of(vectorStoreId)
                    : List.of()),
            id);
        return uploadFileResponse.id();
    }

    private void addVectorStoreFile(final String fileId) {
        // The first file creates the store with that file already in it; later files are added to
        // the same store.
        if (vectorStoreId == null) {
            vectorStoreId = openAiService.createVectorStore(provider, List.of(fileId)).id();
        } else {
            openAiService.createVectorStoreFile(provider, vectorStoreId, fileId);
        }
        vectorStoreFileIds.add(fileId);
    }

    @Override
    public void deleteFile(final String fileId) {
        // Ids this object did not upload fail both checks and cause no remote call. The vector
        // store is kept even when its last file is removed.
        if (vectorStoreFileIds.remove(fileId)) {
            openAiService.deleteVectorStoreFile(
                provider,
                vectorStoreId,
                fileId);
        }
        if (fileIds.remove(fileId)) {
            openAiService.deleteFile(provider, fileId);
            AssistantPrompt updatedPrompt = prompt.withFilesAndStores(
                fileIds,
                vectorStoreId != null
                    ? List.of(vectorStoreId)
                    : List.of());
            openAiService.modifyAssistant(
                updatedPrompt,
                id);
        }
    }

    @Override
    public void close() {
        if (threadId != null) {
            openAiService.deleteThread(
                provider,
                threadId);
        }
        // The assistant is deleted through the prompt's model, while the other deletions use the
        // provider id.
        openAiService.deleteAssistant(prompt.model(), id);
        for (final String fileId : fileIds) {
            openAiService.deleteFile(provider, fileId);
        }
        if (vectorStoreId != null) {
            openAiService.deleteVectorStore(provider, vectorStoreId);
        }
    }

    @Override
    public String getProvider() {
        return provider;
    }

    private static class AssistantResponseConsumer implements AssistantContentSubscriber {

        private final OpenAiAssistantResponse response;
        private final OpenAiAssistant assistant;

        public AssistantResponseConsumer(final OpenAiAssistantResponse response, final OpenAiAssistant assistant) {
            this.response = response;
            this.assistant = assistant;
        }

        @Override
        public void onComplete(final String status) {
            // The next ask passes this id as beforeId.
            assistant.beforeId = response.getMessageId();
        }

        @Override
        public void onContent(final OpenAiAssistantResponse.AssistantContent content) {
            // Do nothing
        }
    }
}
