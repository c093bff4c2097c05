/*
 * Shows a tool's documentation text in a closable dialog with a PDF download. The PDF conversion
 * starts as soon as the dialog is constructed and runs on the common ForkJoin pool. The pending
 * result is stored in a static expiring map keyed by the full documentation text, so dialogs with
 * identical text share one conversion. The dialog content is built only on the first open, which
 * waits for the PDF. If the conversion failed, the dialog shows the text without a download
 * button.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Unit;

import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.utils.collection.ExpiringMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class ToolDocumentationComponent extends DialogWithClose {
    /**
     * This map is static, so it is shared by every dialog in the JVM across users. Entries are
     * created with a ten-minute duration.
     */
    private static final ExpiringMap<String, CompletableFuture<byte[]>> pdfFutures =
            new ExpiringMap<>(Duration.ofMinutes(10), 10);

    private final String documentation;
    private final String toolName;

    /**
     * Prevents the content from being added again when the same dialog is closed and reopened.
     */
    private boolean contentAdded = false;

    public ToolDocumentationComponent(String documentation, String toolName) {
        this.documentation = documentation;
        this.toolName = toolName;
        pdfFutures.computeIfAbsent(documentation, ToolDocumentationComponent::dataFuture);
        setMinWidth(40, Unit.PERCENTAGE);
        setMinHeight(30, Unit.PERCENTAGE);
        setMaxWidth(80, Unit.PERCENTAGE);
        setMaxHeight(90, Unit.PERCENTAGE);
    }

    @Override
    public void open() {
        if (!contentAdded) {
            addResponseContent();
            contentAdded = true;
        }
        super.open();
    }

    private void addResponseContent() {
        TextWithDownload responseContent = buildDownloadDialog();
        responseContent.setHeightFull();
        add(responseContent);
    }

    private TextWithDownload buildDownloadDialog() {
        try {
            // Future.get() blocks the calling UI thread until the PDF conversion finishes.
            return new TextWithDownload(documentation, TextWithDownload.CopyButton.HIDDEN,
                    new TextWithDownload.DownloadButton(pdfFutures.get(documentation).get(), "%s.pdf".formatted(toolName), "common.download"));
        } catch (InterruptedException | ExecutionException ex) {
            // A failed or interrupted conversion falls back to showing the text only, with no
            // download button.
            return new TextWithDownload(documentation, TextWithDownload.CopyButton.HIDDEN);
        }
    }

    private static CompletableFuture<byte[]> dataFuture(String documentation) {
        // supplyAsync without an executor runs on ForkJoinPool.commonPool(). Each conversion first
        // triggers the map's cleanup of expired entries.
        return CompletableFuture.supplyAsync(() -> {
            try {
                pdfFutures.cleanup();
                return ChatUtils.convertToPdf(documentation);
            } catch (IOException ex) {
                // Wrapping the IOException fails the future, so get() throws ExecutionException
                // and buildDownloadDialog uses its text-only fallback.
                throw new UncheckedIOException(ex);
            }
        });
    }
}
