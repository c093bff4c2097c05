/*
 * Builds an icon button, wrapped in a full-width row, that copies chat text to the browser
 * clipboard. On click it swaps the icon to a check mark and runs browser-side JavaScript chosen by
 * CopyConfig.rawMessage. That script copies either plain text only, or plain text plus HTML taken
 * from CopyValue. It then schedules a browser timer that restores the copy icon after one second.
 * CopyConfig also decides, per message sender, whether a copy button is added at all.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import fi.valnotia.ai.vaadin.cs.component.ChatAvatarItem.Sender;

import java.util.Arrays;
import java.util.List;

public class CopyButtonFactory {

    private CopyButtonFactory() {}

    /**
     * ui may be null: the labels then use their defaults, and the icon reset uses UI.getCurrent()
     * instead.
     */
    public static Component createCopyButton(CopyValue value, CopyConfig config, UI ui) {
        Button copyButton = new Button(new Icon(VaadinIcon.COPY));
        copyButton.addThemeVariants(ButtonVariant.LUMO_ICON);

        copyButton.setAriaLabel(getTranslation(ui, "common.copy", "Copy content"));
        copyButton.getElement()
                .setAttribute("title", getTranslation(ui, "common.copy.tooltip", "Copy content to clipboard"));

        copyButton.getStyle().set("font-size", "var(--lumo-font-size-s)").set("padding",
                "var(--lumo-space-xs) var(--lumo-space-s)");

        // In HTML mode the script gets value.raw() as $0 and value.html() as $1. It first tries a
        // ClipboardItem holding both types, then writeText of the raw text, then a hidden textarea
        // with execCommand. On any error it retries writeText with the raw text. In raw mode only
        // the raw text is sent, and errors are only logged in the browser console.
        copyButton.addClickListener(e -> {
            copyButton.setIcon(new Icon(VaadinIcon.CHECK));

            // Copy content based on configuration
            if (!config.rawMessage()) {
                // Copy as HTML if available
                copyButton.getElement().executeJs("""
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
                        """, value.raw(), value.html());
            } else {
                // Copy as plain text only
                copyButton.getElement().executeJs("""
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
                        """, value.raw());
            }

            // Reset icon after delay
            UI currentUI = ui != null ? ui : UI.getCurrent();
            // If neither the given UI nor UI.getCurrent() is available, no reset is scheduled and
            // the check icon stays.
            if (currentUI != null) {
                // The button element passed as $0 arrives in the browser as its DOM node, and
                // after 1000 ms its inner vaadin-icon is set back to vaadin:copy.
                currentUI.getElement().executeJs(
                        """
                                setTimeout(() => {
                                    $0.querySelector('vaadin-icon').setAttribute('icon', 'vaadin:copy');
                                }, 1000);
                                """,
                        copyButton.getElement());
            }
        });

        // Callers receive this layout rather than the button itself.
        HorizontalLayout buttonContainer = new HorizontalLayout(copyButton);
        buttonContainer.setWidthFull();
        buttonContainer.setSpacing(false);
        buttonContainer.setPadding(false);
        buttonContainer.getStyle().set("margin-top", "var(--lumo-space-xs)");

        return buttonContainer;
    }

    // Convenience method for simple String input
    public static Component createCopyButton(String value, CopyConfig config, UI ui) {
        // The same string serves as both raw and HTML text, so in HTML mode the text/html part
        // equals the plain text.
        return createCopyButton(new CopyValue(value, value), config, ui);
    }

    /**
     * Returns defaultValue directly when ui is null or when the lookup throws. Otherwise it passes
     * both the key and defaultValue to ui.getTranslation.
     */
    private static String getTranslation(UI ui, String key, String defaultValue) {
        try {
            return ui != null ? ui.getTranslation(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public record CopyValue(String raw, String html) {}

    /**
     * If senderTypes is null or empty, shouldAddCopyButton falls back to AI and AI_MODEL; the
     * three factories pass none, so they always use these defaults.
     */
    public record CopyConfig(boolean copyEnabled, boolean rawMessage, Sender.Type... senderTypes) {
        private static final Sender.Type[] DEFAULT_SENDER_TYPES = { Sender.Type.AI, Sender.Type.AI_MODEL };

        public static CopyConfig disabled() {
            return new CopyConfig(false, false);
        }

        public static CopyConfig raw() {
            return new CopyConfig(true, true);
        }

        public static CopyConfig html() {
            return new CopyConfig(true, false);
        }

        /**
         * Example: html() with a sender of type AI has copyEnabled true and the default list {AI,
         * AI_MODEL}, so the match gives true. A null sender, or disabled(), gives false.
         */
        public boolean shouldAddCopyButton(Sender sender) {
            if (!copyEnabled() || sender == null) {
                return false;
            }

            return allowedTypes().stream()
                    .anyMatch(type -> type == sender.type());
        }

        private List<Sender.Type> allowedTypes() {
            return senderTypes == null || senderTypes.length == 0 ? Arrays.asList(DEFAULT_SENDER_TYPES)
                    : Arrays.asList(senderTypes);
        }
    }
}
