package fi.valnotia.ai.vaadin.cs.util;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;
import com.vaadin.flow.server.streams.InputStreamDownloadHandler;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.utils.NullSafetyUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for download functionality in Vaadin applications.
 *
 * <p>
 * This class provides helper methods for creating download components and handling download logic,
 * with special handling for Microsoft Teams native app environments (Desktop and Mobile).
 * </p>
 *
 * <p>
 * <b>Context:</b> In Vaadin applications, anchor elements with download attributes typically trigger
 * page refreshes/navigation events when clicked. This is problematic in some environments where
 * the navigation event breaks the application state (e.g., disconnects the UI or crashes the webview).
 * By preventing the default navigation behavior and programmatically triggering the download,
 * the application allows the user to download files without losing their current state.
 * </p>
 */
public class DownloadUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadUtils.class);

    /**
     * Creates a download anchor component with the specified text and download data.
     *
     * @param anchorText   Text to display as a link.
     * @param component    Component to add inside the download anchor.
     * @param dataSupplier Supplier that provides the file data to download.
     * @return Anchor component configured for download.
     */
    public static Anchor createDownloadAnchor(String anchorText, Component component, Supplier<AiFile> dataSupplier) {
        // A null text becomes an empty label, so the overloads without text give a link holding
        // only the child component. The empty href is replaced in configureDownload, or left empty
        // on the Teams path.
        var anchor = new Anchor("", NullSafetyUtils.denull(anchorText, ""));
        if (component != null) {
            anchor.add(component);
        }
        configureDownload(anchor, dataSupplier);
        return anchor;
    }

    /**
     * Creates a download anchor component with the specified text and file data.
     *
     * @param anchorText Text to display as a link.
     * @param dataSupplier Supplier that provides the file data to download.
     * @return Anchor component configured for download.
     */
    public static Anchor createDownloadAnchor(String anchorText, Supplier<AiFile> dataSupplier) {
        return createDownloadAnchor(anchorText, null, dataSupplier);
    }

    /**
     * Creates a download anchor component with the specified file data and a child component.
     *
     * @param dataSupplier Supplier that provides the file data to download.
     * @param component Component to add inside the download anchor.
     * @return Anchor component configured for download.
     */
    public static Anchor createDownloadAnchor(Supplier<AiFile> dataSupplier, Component component) {
        return createDownloadAnchor(null, component, dataSupplier);
    }

    /**
     * Configures an anchor component for download functionality.
     *
     * <p>
     * When running in the Teams environment (Desktop or Mobile application), the download is handled via JavaScript
     * to avoid navigation events. Otherwise, a standard Vaadin download handler is attached.
     * </p>
     *
     * @param anchor       The anchor component to configure.
     * @param dataSupplier Supplier that provides the file data to download.
     */
    public static void configureDownload(Anchor anchor, Supplier<AiFile> dataSupplier) {
        // The environment is checked once, when the anchor is configured. With no current UI the
        // check is false and the standard handler is attached.
        if (isTeamsNativeApp()) {
            configureTeamsAnchor(anchor, dataSupplier);
        } else {
            anchor.setHref(createDownloadHandler(dataSupplier));
        }
    }

    /**
     * Initiates a file download.
     * <p>
     * In the Teams environment the download is triggered directly via JavaScript. Otherwise a temporary
     * anchor component is created and clicked via JavaScript to trigger the browser's download mechanism.
     * The temporary anchor is added to a layout provided by the caller and removed after the click happened,
     * preserving the context.
     * </p>
     *
     * @param dataSupplier Supplier that provides the file data to download.
     * @param add          Consumer for the layout component to receive the temporary link.
     */
    public static void download(Supplier<AiFile> dataSupplier, Consumer<Component> add) {
        var ui = UI.getCurrent();
        if (isTeamsNativeApp(ui)) {
            // On the Teams path the supplier is called at once, in this request. On the other path
            // it is called only when the browser fetches the handler URL.
            var data = dataSupplier.get();
            if (data == null || data.data() == null) {
                LOG.warn("Download data supplier returned null for Teams download");
                return;
            }
            executeTeamsDownload(ui, data);
        } else {
            // The link stays hidden and exists only to start the download. The click script runs
            // once the link is in the page.
            var handler = (InputStreamDownloadHandler) createDownloadHandler(dataSupplier);
            var downloadLink = new Anchor(handler, "");
            downloadLink.setDownload(true);
            downloadLink.getStyle().set("display", "none");

            // The link must be attached through the caller's layout before the click script can
            // act on it. this.remove() takes it out of the browser DOM only, so the component is
            // removed from the server-side layout once its download has been served; detached
            // earlier, its handler would be gone.
            handler.whenComplete(ignored -> downloadLink.removeFromParent());
            add.accept(downloadLink);
            downloadLink.getElement().executeJs("this.click(); this.remove();");
        }
    }

    /**
     * Creates a download handler for the given data supplier.
     *
     * @param dataSupplier Supplier that provides the file data to download.
     * @return DownloadHandler configured with the provided data supplier.
     */
    public static DownloadHandler createDownloadHandler(Supplier<AiFile> dataSupplier) {
        // The intersection cast makes the callback Serializable together with the anchor that
        // keeps it.
        return DownloadHandler.fromInputStream((InputStreamDownloadCallback & Serializable) event -> {
            try {
                var data = dataSupplier.get();
                // A null file or null byte array is answered with HTTP 500 rather than an
                // exception.
                if (data == null || data.data() == null) {
                    LOG.warn("Download data supplier returned null");
                    return DownloadResponse.error(500, "No data available for download");
                }
                // The content length is the byte count of the data, for example 2048 for a
                // 2048-byte file.
                return new DownloadResponse(new ByteArrayInputStream(data.data()), data.fileName(), data.mimeType(), data.data().length);
            } catch (RuntimeException e) {
                LOG.error("Error while preparing download", e);
                return DownloadResponse.error(500, "Error while preparing download");
            }
        });
    }

    /**
     * Checks if the current environment is the Teams native application.
     * 
     * <p>
     * Teams Desktop/Mobile app environments are detected using the browser's user agent string.
     * If the user agent contains "Teams" or "Electron", it is considered to be running in the Teams native app.
     *
     * @return True if running in Teams environment, false otherwise.
     */
    public static boolean isTeamsNativeApp() {
        return isTeamsNativeApp(UI.getCurrent());
    }

    /**
     * Checks if the provided UI is running in the Teams native application.
     *
     * @param ui The UI instance to check.
     * @return True if running in Teams environment, false otherwise.
     */
    public static boolean isTeamsNativeApp(UI ui) {
        // Without a UI, session or browser details, the check falls back to false and the standard
        // download path is used.
        if (ui == null || ui.getSession() == null || ui.getSession().getBrowser() == null) {
            LOG.warn("UI is null, cannot infer Teams context");
            return false;
        }
        var userAgent = ui.getSession().getBrowser().getUserAgent();
        // The match is a case-sensitive substring test. "Electron" matches any Electron-based
        // client, not only Teams.
        return userAgent != null && (userAgent.contains("Teams") || userAgent.contains("Electron"));
    }

    /**
     * Configures an anchor component for download functionality specifically for Teams environment.
     * <p>
     * This method prevents the default navigation event of the anchor (which would usually cause a page reload)
     * and instead manually triggers the download via JavaScript after retrieving the data.
     * </p>
     *
     * @param anchor The anchor component to configure.
     * @param dataSupplier Supplier that provides the file data to download.
     */
    private static void configureTeamsAnchor(Anchor anchor, Supplier<AiFile> dataSupplier) {
        // The server-side click listener fetches the data and pushes it back in a script. A null
        // file from the supplier is logged and skipped in executeTeamsDownload.
        anchor.getElement().addEventListener("click", (DomEventListener & Serializable) event -> {
            var ui = UI.getCurrent();
            executeTeamsDownload(ui, dataSupplier.get());
        });
        // This capture-phase browser listener cancels the anchor's default navigation. The click
        // event still reaches the server listener registered above.
        anchor.getElement().executeJs("this.addEventListener('click', function(e) { e.preventDefault(); }, true);");
    }

    /**
     * Executes the JavaScript logic to trigger the file download in the browser.
     *
     * <p>
     * Converts the binary data to a Base64-encoded string and uses a Data URI to trigger
     * the download via a temporary anchor element.
     * </p>
     *
     * @param ui   The UI instance to execute the JavaScript.
     * @param data The file data to be downloaded.
     */
    private static void executeTeamsDownload(UI ui, AiFile data) {
        if (ui == null || data == null || data.data() == null) {
            LOG.warn("UI or download data is null, cannot execute Teams download");
            return;
        }
        // The whole file travels Base64-encoded inside the script call, about a third larger, for
        // example 3 MB of data becomes 4 MB of text. The file name and MIME type go in as
        // parameters, not spliced into the script text.
        ui.getPage().executeJs("""
                var link = document.createElement('a');
                link.download = $0;
                link.href = 'data:' + $1 + ';base64,' + $2;
                document.body.appendChild(link);
                link.click();
                document.body.removeChild(link);
                """, data.fileName(), data.mimeType(), Base64.getEncoder().encodeToString(data.data())
        );
    }
}
