/*
 * Turns files dropped, picked or pasted into an Upload into lists of MessageContent, using the
 * given conversion service and options, and keeps the results keyed by the uploaded file name. The
 * upload handler copies each file to a temporary directory owned by this component, converts it
 * there, and deletes the copy. It then records the result and notifies the succeeded listeners
 * through UI.access. Removal, rejection and clear() all drop entries from the same two maps, and
 * close() must be called to delete the temporary directory itself.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.FileRemovedEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.vaadin.cs.convert.ConversionOption;
import fi.valnotia.ai.vaadin.cs.convert.MessageContentConversionService;
import fi.valnotia.utils.TemporaryDirectory;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Must be closed by its owner, because the temporary directory created in the constructor lives
 * until close().
 */
public class MessageContentConvertingUpload extends Composite<Upload> implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(MessageContentConvertingUpload.class);
    private final TemporaryDirectory tempDir;
    /**
     * Temporary copies by original file name, so removeFile and clear can delete a copy that is
     * still on disk.
     */
    private final Map<String, Path> uploadingFiles = new HashMap<>();
    /**
     * Conversion results by original file name; a second upload with the same name replaces the
     * first entry.
     */
    private final Map<String, List<MessageContent>> messageContents = new HashMap<>();
    /**
     * Set on attach and used on detach to find the browser-side paste handler stored under this
     * name on window.
     */
    private String pasteListenerId;
    private final List<BiConsumer<String, List<MessageContent>>> fileUploadListeners = new ArrayList<>();
    private final List<Consumer<String>> fileRemoveListeners = new ArrayList<>();
    private final List<BiConsumer<String, String>> fileRejectedListeners = new ArrayList<>();

    public MessageContentConvertingUpload(MessageContentConversionService conversionService, ConversionOption... options)
        throws IOException {
        // Throws IOException if the directory cannot be created, so a failed construction leaves
        // nothing to close.
        tempDir = new TemporaryDirectory(getClass().getName());

        Upload upload = getContent();
        upload.setUploadHandler((UploadHandler & Serializable)event -> {
            String fileName = event.getFileName();
            try {
                String extension = FilenameUtils.getExtension(fileName);
                // A random UUID keeps stored names unique while the extension is kept, e.g.
                // "report.pdf" becomes "<uuid>.pdf", presumably so the converter can tell the type
                // by its suffix.
                String tempFileName = "%s.%s".formatted(UUID.randomUUID().toString(), extension);
                Path path = tempDir.resolve(tempFileName);
                Files.copy(event.getInputStream(), path);
                // State is changed only inside UI.access, which runs the command under the UI's
                // session lock.
                event.getUI().access((Command & Serializable) () -> uploadingFiles.put(fileName, path));

                List<MessageContent> converted = conversionService.convertFile(path, options);
                // The copy is deleted right after conversion, whether or not the file is later
                // kept.
                deleteNoThrow(path);
                event.getUI().access((Command & Serializable) ()-> {
                    messageContents.put(fileName, converted);
                    fileUploadListeners.forEach(l -> l.accept(fileName, converted));
                });
            } catch (IOException e) {
                LOG.error("Failed to process uploaded file {}", fileName, e);
                // On failure the entry is dropped without notifying removed listeners, and the
                // exception is rethrown so the upload ends as failed.
                event.getUI().access((Command & Serializable) () -> removeFile(fileName, false));
                throw new UncheckedIOException(e);
            }
        });

        // Supported extensions are turned into the dotted form Upload expects, e.g. "pdf" becomes
        // ".pdf".
        upload.setAcceptedFileTypes(conversionService
            .getAllSupportedExtensions()
            .stream()
            .map((String extension) -> ".".concat(extension))
            .toArray(String[]::new));

        upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable)e ->
            rejectFile(e.getFileName(), e.getErrorMessage(), true));

        upload.addFileRemovedListener((ComponentEventListener<FileRemovedEvent> & Serializable)e -> removeFile(e.getFileName(), true));

        setupPasteListener();
    }

    private void setupPasteListener() {
        addAttachListener((ComponentEventListener<AttachEvent> & Serializable) e -> {
            // Built from the state node id so each instance registers its own handler name.
            pasteListenerId = "pasteListener_" + getElement().getNode().getId();
            // language=javascript
            UI.getCurrent().getElement().executeJs("""
                document.addEventListener('paste', window[$0] = event => {
                    function simulateDropWithMockDataTransfer(dropTargetElement, files) {
                        files = files.filter(file => !!file && file instanceof File);
                        const fileEntries = files.map(file => ({
                            isFile: true,
                            isDirectory: false,
                            name: file.name,
                            fullPath: '/' + file.name,
                            file: callback => setTimeout(() => callback(file), 0)
                        }));
                
                        const mockDataTransfer = {
                            files: files,
                            items: files.map((file, i) => ({
                                kind: 'file',
                                type: file.type,
                                getAsFile: () => file,
                                webkitGetAsEntry: () => fileEntries[i]
                            }))
                        };
                        
                        const dropEvent = new CustomEvent('drop', { bubbles: true, cancelable: true });
                        Object.defineProperty(dropEvent, 'dataTransfer', {
                            value: mockDataTransfer,
                            writable: false
                        });
                        dropTargetElement.dispatchEvent(dropEvent);
                    }

                    const files = [];
                    for (const item of event.clipboardData.items) {
                        const file = item.getAsFile();
                        if (file) files.push(file);
                    }
                    if (files.length > 0) {
                        simulateDropWithMockDataTransfer($1, files);
                    }
                })""", pasteListenerId, getElement());
        });

        // Removes the document-level paste handler on detach, so it does not keep dispatching
        // drops to a detached element.
        addDetachListener((ComponentEventListener<DetachEvent> & Serializable)e -> {
            if (pasteListenerId != null) {
                UI.getCurrent().getElement().executeJs("document.removeEventListener('paste', window[$0]); delete window[$0];", pasteListenerId);
            }
        });
    }

    @Override
    public void close() throws IOException {
        tempDir.close();
    }

    public Upload getUpload() {
        return getContent();
    }

    public Map<String, List<MessageContent>> getMessageContentsByFile() {
        return messageContents;
    }

    public List<MessageContent> getMessageContents() {
        return messageContents.values().stream().flatMap(List::stream).toList();
    }

    public Registration addSucceededListener(BiConsumer<String, List<MessageContent>> listener) {
        return Registration.addAndRemove(fileUploadListeners, listener);
    }

    public Registration addRemovedListener(Consumer<String> listener) {
        return Registration.addAndRemove(fileRemoveListeners, listener);
    }

    public Registration addFileRejectedListener(BiConsumer<String, String> listener) {
        return Registration.addAndRemove(fileRejectedListeners, listener);
    }

    /**
     * Resets everything without notifying any listener, deleting every tracked temporary copy
     * before the maps are emptied.
     */
    public void clear() {
        getContent().clearFileList();
        uploadingFiles.values().forEach(MessageContentConvertingUpload::deleteNoThrow);
        uploadingFiles.clear();
        messageContents.clear();
    }

    private void rejectFile(String fileName, String errorMessage, boolean notifyListeners) {
        // Removed listeners run first, then rejected listeners, and only when notifyListeners is
        // true.
        removeFile(fileName, notifyListeners);
        if (notifyListeners) {
            fileRejectedListeners.forEach(l -> l.accept(fileName, errorMessage));
            LOG.warn("File '{}' rejected: {}", fileName, errorMessage);
        }
    }

    private void removeFile(String fileName, boolean notifyListeners) {
        messageContents.remove(fileName);
        Path path = uploadingFiles.remove(fileName);
        if (path != null) {
            deleteNoThrow(path);
        }
        if (notifyListeners) {
            fileRemoveListeners.forEach(l -> l.accept(fileName));
        }
    }

    /**
     * Deletion failures are only logged, so cleanup never interrupts the caller.
     */
    private static void deleteNoThrow(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOG.error("Failed to delete file", e);
        }
    }
}
