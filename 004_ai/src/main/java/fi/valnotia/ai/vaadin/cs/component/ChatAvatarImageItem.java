/*
 * Builds a chat entry holding an optional text paragraph followed by a responsive grid of images.
 * Each image has an action menu over its top-left corner and a download link over its top-right.
 * Every constructor ends in the first one, which builds the whole content statically and hands it
 * to ChatAvatarItem for the avatar and header layout. Each image is served through a DownloadUtils
 * handler, and clicking the menu's show item serves the same data again in a full-height dialog.
 * An optional Consumer fills an extra submenu for each image.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.theme.lumo.LumoUtility;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.List;
import java.util.function.Consumer;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class ChatAvatarImageItem extends ChatAvatarItem {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The content is built by a static method because it must exist before the super constructor
     * runs. A null subMenuBuilder leaves out the extra submenu.
     */
    public ChatAvatarImageItem(Sender sender, String message, List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
        super(sender,
              createContent(message, resultImages, subMenuBuilder));
    }

    public ChatAvatarImageItem(Sender sender, List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
        this(sender, null, resultImages, subMenuBuilder);
    }

    public ChatAvatarImageItem(Sender sender, String message, List<AiFile> resultImages) {
        this(sender, message, resultImages, null);
    }

    public ChatAvatarImageItem(Sender sender, List<AiFile> resultImages) {
        this(sender, null, resultImages);
    }

    private static Component createContent(String message, List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
        var content = new Div();

        if (StringUtils.hasText(message)) {
            content.add(new Paragraph(message));
        }
        content.add(createImageContent(resultImages, subMenuBuilder));

        return content;
    }

    /**
     * resultImages is iterated directly, so it must not be null; an empty list gives an empty form
     * layout.
     */
    private static Component createImageContent(List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
        FormLayout imageContent = new FormLayout();
        imageContent.setWidthFull();
        // The layout uses one column below 600px, two from 600px, three from 900px and four from
        // 1200px. For example, five images in a 1000px layout fill a row of three and a row of
        // two.
        imageContent.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1),
                                        new FormLayout.ResponsiveStep("600px", 2),
                                        new FormLayout.ResponsiveStep("900px", 3),
                                        new FormLayout.ResponsiveStep("1200px", 4));

        for (var img : resultImages) {
            Div item = createImageComponent(img, subMenuBuilder);
            item.getElement().getStyle().setMarginTop("1em");
            item.addClassName("inline");

            // The flex wrapper is the form layout's cell, while the image block inside it stays
            // inline.
            var container = new Div(item);
            container.addClassName("flex");
            imageContent.add(container);
        }

        return imageContent;
    }

    private static Div createImageComponent(AiFile image, Consumer<SubMenu> subMenuBuilder) {
        // Each time the handler needs content, the supplier builds a new AiFile from the image's
        // data, MIME type and file name. The file name is also used as the alt text.
        Image imageItem = new Image(DownloadUtils.createDownloadHandler(() -> new AiFile(image.data(),
                                                                                         image.mimeType(),
                                                                                         image.fileName())),
                                    image.fileName());
        imageItem.setMaxWidth(100.0f, Unit.PERCENTAGE);
        imageItem.setMaxHeight(50.0f, Unit.VH);

        // Create the controls shown over the image
        Component imageMenu = createImageMenu(image, subMenuBuilder);
        Component downloadButton = createImageDownloadButton(image);

        // Add image, menu and button to main container
        var imageContainer = new Div(imageMenu, downloadButton, imageItem);
        // Relative positioning makes this container the reference box for the absolutely placed
        // menu and download link, so both sit on the image's corners.
        imageContainer.addClassNames(LumoUtility.Position.RELATIVE);

        return imageContainer;
    }

    /**
     * Returns an icon-only menu pinned to the container's top-left. Its show item opens the image
     * in a dialog. When subMenuBuilder is given, an ellipsis item carries a submenu that the
     * builder fills.
     */
    private static MenuBar createImageMenu(AiFile image, Consumer<SubMenu> subMenuBuilder) {
        MenuBar menuBar = new MenuBar();
        menuBar.addThemeVariants(MenuBarVariant.LUMO_ICON, MenuBarVariant.LUMO_PRIMARY);
        menuBar.addClassNames(LumoUtility.Position.ABSOLUTE);
        menuBar.setHeight(2.5f, Unit.EM);
        menuBar.getElement().getStyle().set("left", "0");

        // Show button
        MenuItem showBtn =
                menuBar.addItem(LineAwesomeIcon.SEARCH_PLUS_SOLID.create(),
                                menuBar.getTranslation("component.chatImageItem.show"));
        showBtn.addClickListener((e) -> {
            // A new dialog is made on every click, so the image is fetched again each time; open
            // attaches the dialog to the current UI.
            Dialog dialog = createDialog(image);
            dialog.open();
        });

        // Create sub-buttons menu
        if (subMenuBuilder != null) {
            SubMenu subItems =
                    menuBar.addItem(LineAwesomeIcon.ELLIPSIS_H_SOLID.create())
                           .getSubMenu();
            subMenuBuilder.accept(subItems);
        }

        return menuBar;
    }

    private static Component createImageDownloadButton(AiFile image) {
        // The anchor has empty text: the nested button gives it its icon and tooltip, while the
        // anchor downloads a new AiFile built from the image's fields.
        Anchor downloadAnchor = DownloadUtils.createDownloadAnchor("",
                                                                   () -> new AiFile(image.data(),
                                                                                    image.mimeType(),
                                                                                    image.fileName()));
        Button downloadButton = new Button(LineAwesomeIcon.DOWNLOAD_SOLID.create());
        downloadButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_PRIMARY);
        downloadButton.setTooltipText(downloadButton.getTranslation("component.chatImageItem.download"));
        downloadButton.getElement().getStyle().set("margin", "calc(var(--lumo-space-xs) / 2)");

        downloadAnchor.add(downloadButton);
        downloadAnchor.addClassName(LumoUtility.Position.ABSOLUTE);
        downloadAnchor.setHeight(2.5f, Unit.EM);
        // It has the same 2.5em height as the menu, so the two corner controls line up.
        downloadAnchor.getElement().getStyle().set("right", "0");

        return downloadAnchor;
    }

    /**
     * Builds a full-height dialog with its own image resource and a close button pinned near its
     * right edge.
     */
    private static Dialog createDialog(AiFile image) {
        Image dialogImage = new Image(DownloadUtils.createDownloadHandler(() -> new AiFile(image.data(),
                                                                                           image.mimeType(),
                                                                                           image.fileName())),
                                      image.fileName());
        Dialog dialog = new Dialog();
        dialog.setHeightFull();
        Button closeBtn =
                new Button(LineAwesomeIcon.TIMES_SOLID.create());
        closeBtn.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_TERTIARY);
        closeBtn.addClickListener(e -> dialog.close());
        closeBtn.addClassName(LumoUtility.Position.ABSOLUTE);
        closeBtn.getElement().getStyle().set("right", "var(--lumo-space-l)");
        dialog.add(closeBtn);

        Div content = new Div();
        content.addClassNames("flex", "items-center",
                              "justify-center");
        // Full size plus flex centring lets the image's 100% maximum width and height resolve
        // against the dialog. Large images shrink to fit, and smaller ones stay centred.
        content.setSizeFull();
        dialogImage.setMaxWidth(100.0f, Unit.PERCENTAGE);
        dialogImage.setMaxHeight(100.0f, Unit.PERCENTAGE);
        content.add(dialogImage);
        dialog.add(content);

        return dialog;
    }
}
