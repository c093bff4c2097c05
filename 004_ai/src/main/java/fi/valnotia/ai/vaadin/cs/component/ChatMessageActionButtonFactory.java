package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static factory for the copy and download controls shown on chat messages. Copy runs entirely in
 * the browser, while download converts the message on the server.
 */
public class ChatMessageActionButtonFactory {
	private static final Logger LOG = LoggerFactory.getLogger(ChatMessageActionButtonFactory.class);

	/**
	 * Browser script for rich copy: $0 is the plain text and $1 is the HTML. It degrades to plain
	 * text when ClipboardItem writing is unavailable, and to a hidden textarea with execCommand
	 * when no Clipboard API exists. A thrown error retries with plain text only.
	 */
	private static final String FUNCTION_COPY_RICH_TEXT =
		/*language=js*/
		"""
			async function copyRichText() {
				try {
					if (navigator.clipboard && navigator.clipboard.write) {
						const clipboardItem = new ClipboardItem({
						"text/plain": new Blob([$0], { type: "text/plain" }),
						"text/html": new Blob([$1], { type: "text/html" }),
						});
			
						await navigator.clipboard.write([clipboardItem]);
					} else if (navigator.clipboard && navigator.clipboard.writeText) {
						// Fallback to plain text only
						await navigator.clipboard.writeText($0);
					} else {
						// Legacy fallback
						const textArea = document.createElement("textarea");
						textArea.value = $0;
						textArea.style.position = "fixed";
						textArea.style.opacity = "0";
						document.body.appendChild(textArea);
						textArea.select();
						document.execCommand("copy");
						document.body.removeChild(textArea);
					}
				} catch (error) {
					console.log("Rich text copy failed, falling back to plain text", error);
					await navigator.clipboard.writeText($0);
				}
			}
			
			copyRichText();
			""";
		/**
		 * Browser script for plain copy with $0 as the text. Failures are only logged to the
		 * browser console and never reach the server.
		 */
		private static final String FUNCTION_COPY_PLAIN_TEXT =
			/*language=js*/
			"""
				async function copyPlainText() {
					try {
						if (navigator.clipboard && navigator.clipboard.writeText) {
							await navigator.clipboard.writeText($0);
						} else {
							const textArea = document.createElement("textarea");
							textArea.value = $0;
							textArea.style.position = "fixed";
							textArea.style.opacity = "0";
							document.body.appendChild(textArea);
							textArea.select();
							document.execCommand("copy");
							document.body.removeChild(textArea);
						}
					} catch (error) {
						console.error("Copy failed:", error);
					}
				}
				
				copyPlainText();
				""";

	/**
	 * Runs in the browser one second after a click and sets the icon inside element $0 back to the
	 * copy icon. The server-side icon set to CHECK on click is not changed by this.
	 */
	private static final String FUNCTION_UPDATE_ICON =
		/*language=js*/
		"""
			setTimeout(() => {
			    const icon = $0.querySelector('vaadin-icon');
			    if (icon) icon.setAttribute('icon', 'vaadin:copy');
			}, 1000);
			""";

	private ChatMessageActionButtonFactory() {
		// Prevent instantiation
	}

	/**
	 * Functional interface for generating custom filenames based on message content and
	 * format.
	 */
	@FunctionalInterface
	public interface FilenameGenerator {
		/**
		 * Generates a filename for the downloaded message.
		 *
		 * @param message
		 *            the message content (raw markdown or text)
		 * @param format
		 *            the download format being used
		 * @return the desired filename (without extension)
		 */
		String generate(String message, DownloadFormat format);
	}

	/**
	 * Creates a copy button that copies the message content to clipboard.
	 *
	 * @param value
	 *            the content value to copy
	 * @param config
	 *            copy configuration
	 * @param ui
	 *            the UI to use for translations (can be null)
	 * @return the copy button component
	 */
	public static Component createCopyButton(CopyValue value, CopyConfig config, UI ui) {
		Button copyButton = new Button(new Icon(VaadinIcon.COPY));

		if (config.showText()) {
			copyButton.setText(getTranslation(ui, "common.copy", "Copy"));
		} else {
			copyButton.addThemeVariants(ButtonVariant.LUMO_ICON);
		}

		copyButton.setAriaLabel(getTranslation(ui, "common.copy", "Copy content"));
		copyButton.getElement().setAttribute("title",
			getTranslation(ui, "common.copy.tooltip", "Copy content to clipboard"));
		copyButton.getStyle().setFontSize("var(--lumo-font-size-s)")
			.setPadding("var(--lumo-space-xs) var(--lumo-space-s)");

		// The intersection cast makes the lambda Serializable, so the listener can be stored with
		// a serialized session.
		copyButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			copyButton.setIcon(new Icon(VaadinIcon.CHECK));

			if (!config.rawMessage()) {
				copyButton.getElement().executeJs(FUNCTION_COPY_RICH_TEXT, value.raw(), value.html());
			} else {
				copyButton.getElement().executeJs(FUNCTION_COPY_PLAIN_TEXT, value.raw());
			}

			// Falls back to the UI bound to the current request. Without any UI the icon simply
			// stays as the check mark.
			UI currentUI = ui != null ? ui : UI.getCurrent();
			if (currentUI != null) {
				currentUI.getElement().executeJs(FUNCTION_UPDATE_ICON, copyButton.getElement());
			}
		});

		return copyButton;
	}

	/**
	 * Creates a copy button that uses the same string as both raw and HTML content.
	 */
	public static Component createCopyButton(String value, CopyConfig config, UI ui) {
		return createCopyButton(new CopyValue(value, value), config, ui);
	}

	/**
	 * Creates an action menu bar with copy and/or download options.
	 *
	 * @param value
	 *            the content value for copying
	 * @param message
	 *            the message content for downloading (raw markdown)
	 * @param copyConfig
	 *            copy configuration (can be null)
	 * @param downloadConfig
	 *            download configuration (can be null)
	 * @param ui
	 *            the UI to use for translations (can be null)
	 * @return the MenuBar component, or null if neither feature is enabled
	 */
	public static Component createActionMenuBar(CopyValue value, String message, CopyConfig copyConfig,
		DownloadConfig downloadConfig, UI ui) {

		boolean hasCopy = copyConfig != null && copyConfig.copyEnabled();
		boolean hasDownload = downloadConfig != null && downloadConfig.downloadEnabled();

		// Callers must handle null here, since no component is created when both features are off.
		if (!hasCopy && !hasDownload) {
			return null;
		}

		MenuBar menuBar = new MenuBar();
		menuBar.addThemeVariants(MenuBarVariant.LUMO_SMALL);

		// Add copy action if enabled
		if (hasCopy) {
			MenuItem copyItem = menuBar.addItem(new Icon(VaadinIcon.COPY),
				getTranslation(ui, "common.copy.tooltip", "Copy content to clipboard"));
			copyItem.addClassName("text-s");

			if (copyConfig.showText()) {
				copyItem.add(getTranslation(ui, "common.copy", "Copy"));
			}

			copyItem.setAriaLabel(getTranslation(ui, "common.copy", "Copy content"));
			copyItem.addClickListener((ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
				// Clears both the icon and the optional label, so the label has to be added again
				// after the check icon to keep the same order.
				copyItem.removeAll();
				copyItem.add(new Icon(VaadinIcon.CHECK));
				if (copyConfig.showText()) {
					copyItem.add(getTranslation(ui, "common.copy", "Copy"));
				}

				if (!copyConfig.rawMessage()) {
					copyItem.getElement().executeJs(FUNCTION_COPY_RICH_TEXT, value.raw(), value.html());
				} else {
					copyItem.getElement().executeJs(FUNCTION_COPY_PLAIN_TEXT, value.raw());
				}

				UI currentUI = ui != null ? ui : UI.getCurrent();
				if (currentUI != null) {
					currentUI.getElement().executeJs(FUNCTION_UPDATE_ICON, copyItem.getElement());
				}
			});
		}

		// Add download action if enabled
		if (hasDownload) {
			MenuItem downloadItem = menuBar.addItem(new Icon(VaadinIcon.DOWNLOAD),
				getTranslation(ui, "common.download.tooltip", "Download content"));
			downloadItem.addClassName("text-s");

			if (downloadConfig.showText()) {
				downloadItem.add(getTranslation(ui, "common.download", "Download"));
			}

			downloadItem.setAriaLabel(getTranslation(ui, "common.download", "Download content"));

			// If multiple formats, create submenu, otherwise direct action
			List<DownloadFormat> formats = downloadConfig.getFormats();
			// getFormats never returns an empty list, so this branch chooses between a direct
			// click and a submenu. A list holding the same format twice still gets a submenu.
			if (formats.size() == 1) {
				// Single format - direct download
				downloadItem.addClickListener(
					(ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> triggerDownload(message,
						formats.getFirst(), downloadConfig, ui));
			} else {
				// Multiple formats - submenu with format options
				SubMenu subMenu = downloadItem.getSubMenu();
				for (DownloadFormat format : formats) {
					// For DOCX the key is "common.download.format.docx" and the fallback text is
					// "Download as docx".
					String formatLabel = getTranslation(ui, "common.download.format.%s".formatted(format.name().toLowerCase()), "Download as %s".formatted(format.name().toLowerCase()));
					MenuItem formatItem = subMenu.addItem(formatLabel);
					formatItem.addClassName("text-s");
					formatItem.addClickListener(
						(ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> triggerDownload(message,
							format, downloadConfig, ui));
				}
			}
		}

		return menuBar;
	}

	/**
	 * Triggers the download of the message in the specified format.
	 *
	 * @param message
	 *            the message content (raw markdown)
	 * @param format
	 *            the format to download
	 * @param config
	 *            download configuration (for filename generator)
	 * @param ui
	 *            the UI to use
	 */
	private static void triggerDownload(String message, DownloadFormat format, DownloadConfig config, UI ui) {
		// Convert message to requested format
		byte[] fileData = convertMessageToBytes(message, format);
		// Null means conversion failed and was logged, so no download is started.
		if (fileData == null) {
			return; // Error already logged
		}

		// Trigger download; the file and its name are created when the download requests them
		UI currentUI = ui != null ? ui : UI.getCurrent();
		if (currentUI == null) {
			return;
		}
		DownloadUtils.download(() -> new AiFile(fileData, format.getMimeType(), generateFilename(message, format, config)), currentUI::add);
	}

	/**
	 * Converts the message markdown to the requested format bytes.
	 *
	 * @param message
	 *            the message to convert (markdown)
	 * @param format
	 *            the target format
	 * @return byte array of the converted message, or null if the conversion failed
	 */
	private static byte[] convertMessageToBytes(String message, DownloadFormat format) {
		try {
			// The switch expression must cover every DownloadFormat, so a new format will not
			// compile until a case is added here.
			return switch (format) {
				case DOCX -> ChatUtils.convertToDocx(message);
				case MARKDOWN -> message.getBytes(StandardCharsets.UTF_8);
			};
		} catch (RuntimeException | IOException e) {
			LOG.error("Failed to convert message to {}", format, e);
			return null;
		}
	}

	/**
	 * Generates a filename for the downloaded message.
	 *
	 * @param message
	 *            the message content
	 * @param format
	 *            the download format
	 * @param config
	 *            download configuration (for custom filename generator)
	 * @return the generated filename with extension
	 */
	private static String generateFilename(String message, DownloadFormat format, DownloadConfig config) {
		// Use custom filename generator if provided
		if (config != null && config.filenameGenerator() != null) {
			try {
				// A null name makes endsWith throw. That exception is caught below and leads to
				// the default name.
				String customName = config.filenameGenerator().generate(message, format);

				// Ensure the filename has the correct extension
				String filenameWithExtension = customName.endsWith(".%s".formatted(format.getExtension())) ? customName
					: "%s.%s".formatted(customName, format.getExtension());

				// Validate filename
				if (isValidFilename(filenameWithExtension)) {
					return filenameWithExtension;
				}

				// Falls through to the default name below.
				LOG.warn("Invalid filename generated: '{}', falling back to default", filenameWithExtension);

			} catch (RuntimeException e) {
				LOG.error("Error generating custom filename, falling back to default", e);
			}
		}

		// Fallback to default filename generation
		return "chat-message-%s.%s".formatted(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE),
			format.getExtension());
	}

	/**
	 * Validates a filename for security and filesystem compatibility.
	 *
	 * @param filename
	 *            the filename to validate
	 * @return true if valid, false otherwise
	 */
	private static boolean isValidFilename(String filename) {
		if (filename == null || filename.isBlank()) {
			return false;
		}

		// Reject path separators and other characters not allowed in filenames
		if (filename.matches(".*[\\x00<>:\"/\\\\|?*].*")) {
			return false;
		}

		// Check reasonable length (255 is standard max on most filesystems)
		if (filename.length() > 255) {
			return false;
		}

		return true;
	}

	/**
	 * Gets translated text based on UI availability.
	 */
	private static String getTranslation(UI ui, String key, String defaultValue, Object... params) {
		try {
			// Without a UI the default is used. A UI that throws while translating also yields the
			// default, whereas a missing key follows whatever getTranslation returns.
			return ui != null ? ui.getTranslation(key, params) : defaultValue;
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Configuration for message copy functionality.
	 */
	public record CopyConfig(boolean copyEnabled, boolean rawMessage, boolean showText,
		ChatAvatarItem.Sender.Type... senderTypes) {

		/**
		 * Default sender types that should show copy buttons (AI, AI_MODEL).
		 */
		private static final ChatAvatarItem.Sender.Type[] DEFAULT_SENDER_TYPES = new ChatAvatarItem.Sender.Type[]{
			ChatAvatarItem.Sender.Type.AI, ChatAvatarItem.Sender.Type.AI_MODEL};

		/**
		 * Creates a configuration with copy disabled.
		 */
		public static CopyConfig disabled(){
			// Passing no sender types leaves an empty array, which allowedTypes treats as AI and
			// AI_MODEL.
			return new CopyConfig(false, false, false);
		}

		/**
		 * Creates a configuration for raw-message mode without text label.
		 */
		public static CopyConfig raw(){
			return new CopyConfig(true, true, false);
		}

		/**
		 * Creates a configuration for raw-message mode with optional text label.
		 */
		public static CopyConfig raw(boolean showText){
			return new CopyConfig(true, true, showText);
		}

		/**
		 * Creates a configuration for rich-HTML mode without text label.
		 */
		public static CopyConfig html(){
			return new CopyConfig(true, false, false);
		}

		/**
		 * Creates a configuration for rich-HTML mode with optional text label.
		 */
		public static CopyConfig html(boolean showText){
			return new CopyConfig(true, false, showText);
		}

		/**
		 * Determines if a copy button should be added for the given sender.
		 *
		 * @param sender
		 *            the sender to check
		 * @return true if a copy button should be added
		 */
		public boolean shouldAddCopyButton(ChatAvatarItem.Sender sender) {
			// A null sender always gets no button, even when copying is enabled.
			if (!copyEnabled() || sender == null) {
				return false;
			}

			List<ChatAvatarItem.Sender.Type> allowedTypes = allowedTypes();
			return allowedTypes.stream().anyMatch(type -> type == sender.type());
		}

		private List<ChatAvatarItem.Sender.Type> allowedTypes() {
			// A null or empty senderTypes array falls back to AI and AI_MODEL. Otherwise only the
			// listed types are allowed.
			return senderTypes == null || senderTypes.length == 0 ? Arrays.asList(DEFAULT_SENDER_TYPES)
				: Arrays.asList(senderTypes);
		}
	}

	/**
	 * Value wrapper used by copy button creation.
	 */
	public record CopyValue(String raw, String html) {
	}

	/**
	 * Supported download formats.
	 */
	public enum DownloadFormat {
		DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
		MARKDOWN("md", "text/markdown");

		private final String extension;
		private final String mimeType;

		DownloadFormat(String extension, String mimeType) {
			this.extension = extension;
			this.mimeType = mimeType;
		}

		public String getExtension() {
			return extension;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/**
	 * Configuration for message download functionality. Supports download for DOCX and
	 * MARKDOWN formats.
	 *
	 * Usage examples:
	 *
	 * <pre>
	 * // Single format (direct button)
	 * DownloadConfig config = DownloadConfig.builder()
	 * 	.showText().withSenders(AI).withFormat(DOCX).build();
	 *
	 * // Multiple formats (dropdown button)
	 * DownloadConfig config = DownloadConfig.builder()
	 * 	.showText().withSenders(AI).withAllFormats().build();
	 *
	 * // Custom filename
	 * DownloadConfig config = DownloadConfig.builder()
	 * 	.withSenders(AI).withFormat(DOCX)
	 * 	.withFilenameGenerator((msg, fmt) -> "my-file").build();
	 * </pre>
	 *
	 * Configuration record for download functionality. Use the builder pattern via
	 * {@link #builder()} for fluent configuration.
	 */
	public record DownloadConfig(boolean downloadEnabled, boolean showText, List<ChatAvatarItem.Sender.Type> senderTypes,
		List<DownloadFormat> formats, FilenameGenerator filenameGenerator) {
		/**
		 * Default sender types that should show download buttons (AI, AI_MODEL).
		 */
		private static final ChatAvatarItem.Sender.Type[] DEFAULT_SENDER_TYPES = new ChatAvatarItem.Sender.Type[]{
			ChatAvatarItem.Sender.Type.AI, ChatAvatarItem.Sender.Type.AI_MODEL};

		/**
		 * Creates a DownloadConfig with download disabled.
		 */
		public static DownloadConfig disabled(){
			// getFormats and allowedTypes turn these nulls into their defaults, so the accessors
			// still return usable lists.
			return new DownloadConfig(false, false, null, null, null);
		}

		/**
		 * Creates a DownloadConfig with simple enabled configuration.
		 */
		public static DownloadConfig enabled(ChatAvatarItem.Sender.Type... senderTypes){
			// This overload shows the text label.
			return enabled(true, senderTypes);
		}

		/**
		 * Creates a DownloadConfig with optional text label.
		 */
		public static DownloadConfig enabled(boolean showText, ChatAvatarItem.Sender.Type... senderTypes){
			// An empty senderTypes gives an empty list, which allowedTypes treats as AI and
			// AI_MODEL.
			return new DownloadConfig(true, showText, Arrays.asList(senderTypes), null, null);
		}

		/**
		 * Creates a builder for fluent configuration.
		 */
		public static Builder builder(){
			return new Builder();
		}

		/**
		 * Determines if a download button should be added for the given sender.
		 */
		public boolean shouldAddDownloadButton(ChatAvatarItem.Sender sender) {
			if (!downloadEnabled() || sender == null) {
				return false;
			}

			List<ChatAvatarItem.Sender.Type> allowedTypes = allowedTypes();
			return allowedTypes.stream().anyMatch(type -> type == sender.type());
		}

		private List<ChatAvatarItem.Sender.Type> allowedTypes() {
			// An empty list means the defaults, not "no senders", so there is no way to allow no
			// sender types while download stays enabled.
			return (senderTypes == null || senderTypes.isEmpty()) ? Arrays.asList(DEFAULT_SENDER_TYPES) : senderTypes;
		}

		/**
		 * Gets the formats to use, defaulting to all formats if none specified.
		 */
		public List<DownloadFormat> getFormats() {
			// The fallback follows enum declaration order, DOCX then MARKDOWN, which is also the
			// submenu order.
			return formats != null && !formats.isEmpty() ? formats : Arrays.asList(DownloadFormat.values());
		}

		/**
		 * Builder for DownloadConfig.
		 */
		public static class Builder {
			private boolean showText = false;
			private List<ChatAvatarItem.Sender.Type> senderTypes = new ArrayList<>();
			private List<DownloadFormat> formats = new ArrayList<>();
			private FilenameGenerator filenameGenerator = null;

			private Builder() {
				// Private constructor, use DownloadConfig.builder()
			}

			/**
			 * Sets whether to show text labels on buttons.
			 */
			public Builder showText(boolean showText) {
				this.showText = showText;
				return this;
			}

			/**
			 * Shows text labels on buttons.
			 */
			public Builder showText() {
				return showText(true);
			}

			/**
			 * Sets which sender types should show download buttons.
			 */
			public Builder withSenders(ChatAvatarItem.Sender.Type... types) {
				// Calls accumulate: withSenders(AI).withSenders(USER) allows both types.
				senderTypes.addAll(Arrays.asList(types));
				return this;
			}

			/**
			 * Adds a format to support (defaults to all if none are added).
			 */
			public Builder withFormat(DownloadFormat format) {
				// Formats accumulate without removing duplicates:
				// withFormat(DOCX).withAllFormats() gives DOCX, DOCX, MARKDOWN, which shows three
				// submenu entries.
				this.formats.add(format);
				return this;
			}

			/**
			 * Sets which formats to support (defaults to all if not called).
			 */
			public Builder withFormats(DownloadFormat... formats) {
				this.formats.addAll(Arrays.asList(formats));
				return this;
			}

			/**
			 * Uses all available formats (default behavior).
			 */
			public Builder withAllFormats() {
				this.formats.addAll(Arrays.asList(DownloadFormat.values()));
				return this;
			}

			/**
			 * Sets a custom filename generator function.
			 */
			public Builder withFilenameGenerator(FilenameGenerator filenameGenerator) {
				this.filenameGenerator = filenameGenerator;

				return this;
			}

			/**
			 * Builds the DownloadConfig.
			 */
			public DownloadConfig build() {
				// A built config is always enabled, and empty lists become null so the record's
				// defaults apply.
				return new DownloadConfig(true, showText, senderTypes.isEmpty() ? null : senderTypes,
					formats.isEmpty() ? null : formats, filenameGenerator);
			}
		}
	}
}
