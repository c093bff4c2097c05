/*
 * Shows a chat response as HTML with a row of file-download buttons and an optional
 * copy-to-clipboard button below it. Each DownloadButton record becomes a Button in the
 * constructor, but the anchors that make those buttons download are built on every attach and
 * removed on detach. CopyButton decides whether the copy button appears and which translation key
 * labels it.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Special component for showing chat response.
 */
public class TextWithDownload extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    private final HorizontalLayout downloadButtonsContainer = new HorizontalLayout();
    private final LinkedHashMap<DownloadButton, Button> downloadButtons;
    private List<Component> downloadWrappers;

    public TextWithDownload(String response, CopyButton copyButtonSetting, DownloadButton... downloadButtons) {
        // LinkedHashMap keeps the order the buttons were passed; equal records keep the button
        // created for the later one.
        this.downloadButtons = List.of(downloadButtons).stream()
            .collect(Collectors.toMap(Function.identity(), this::createDownloadButton, (a, b) -> b, LinkedHashMap::new));

        VerticalLayout contentContainer = new VerticalLayout(new Html(ChatUtils.convertToHtml(response)));
        contentContainer.setPadding(false);
        // The text area scrolls instead of growing, since expand() gives it the remaining height.
        contentContainer.getStyle().set("overflow", "scroll");

        HorizontalLayout buttonsContainer = new HorizontalLayout();
        buttonsContainer.setPadding(false);
        // The download row takes the spare width, which pushes the copy button to the far end.
        buttonsContainer.addAndExpand(downloadButtonsContainer);
        if (copyButtonSetting.isVisible()) {
            buttonsContainer.add(createCopyButton(response, copyButtonSetting.translationKey()));
        }

        downloadButtonsContainer.setPadding(false);
        // allow wrapping
        downloadButtonsContainer.getStyle().set("flex-wrap", "wrap");

        add(contentContainer, buttonsContainer);
        expand(contentContainer);
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // New anchors are created on each attach, so a reattached component gets fresh download
        // links around the same buttons.
        downloadWrappers = downloadButtons.entrySet().stream()
            .map(TextWithDownload::wrapDownloadButton)
            .map(Component.class::cast)
            .toList();
        downloadButtonsContainer.add(downloadWrappers);
        super.onAttach(attachEvent);
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Removes exactly the wrappers added in onAttach, then forgets them until the next attach.
        downloadButtonsContainer.remove(downloadWrappers);
        downloadWrappers = null;
        super.onDetach(detachEvent);
    }

    private Button createCopyButton(String text, String buttonTranslationKey) {
        Button btn = new Button(new Icon(VaadinIcon.COPY));
        if (StringUtils.hasText(buttonTranslationKey)) {
            btn.setText(getTranslation(buttonTranslationKey));
        }
        btn.addThemeVariants(ButtonVariant.LUMO_ICON);
        btn.setAriaLabel("Copy");
        btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> {
            // The copy happens in the browser; the icon then switches to a check mark and stays
            // that way.
            UI.getCurrent().getPage().executeJs("navigator.clipboard.writeText($0)", text);
            btn.setIcon(new Icon(VaadinIcon.CHECK));
        });

        return btn;
    }

    private Button createDownloadButton(DownloadButton downloadButtonOptions) {
        Button downloadButton = new Button();
        if (StringUtils.hasText(downloadButtonOptions.translationKey())) {
            downloadButton.setText(getTranslation(downloadButtonOptions.translationKey()));
        }
        if (downloadButtonOptions.icon() != null) {
            // Buttons with an icon are styled as primary icon buttons; without one only the text,
            // if any, is shown.
            downloadButton.setIcon(downloadButtonOptions.icon());
            downloadButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_PRIMARY);
        }

        return downloadButton;
    }

    private static Anchor wrapDownloadButton(Map.Entry<DownloadButton, Button> downloadButton) {
        return wrapButton(downloadButton.getValue(), downloadButton.getKey().filename(), downloadButton.getKey().data());
    }

    private static Anchor wrapButton(Button downloadButton, String filename, byte[] data) {
        // The file is built on each download from the stored bytes and always sent as
        // application/octet-stream.
        return DownloadUtils.createDownloadAnchor(() -> new AiFile(data, "application/octet-stream", filename), downloadButton);
    }

    public record CopyButton(boolean isVisible, String translationKey) {

        public static CopyButton withTranslation(String translationKey) {
            return new CopyButton(true, translationKey);
        }

        /**
         * Visible with no key, so createCopyButton leaves the text unset and only the icon shows.
         */
        public static final CopyButton ICON_ONLY = new CopyButton(true, null);
        public static final CopyButton HIDDEN = new CopyButton(false, null);
    }

    public record DownloadButton(byte[] data, String filename, String translationKey, Component icon) {

        public DownloadButton(byte[] data, String filename, String translationKey) {
            // Without an explicit icon, a Line Awesome download icon is used.
            this(data, filename, translationKey, LineAwesomeIcon.DOWNLOAD_SOLID.create());
        }

        public DownloadButton(byte[] data, String filename) {
            this(data, filename, null);
        }
    }
}
