/*
 * Builds a chat entry whose body is an optional text paragraph followed by a responsive grid of
 * in-memory images. Each image gets an overlaid menu at its top left and a download button at its
 * top right. All constructors funnel into the four-argument one, which builds the content
 * statically and hands it to the parent row with the current time. The image bytes come from each
 * AiFile's data() through a StreamResource. The enlarge action builds a fresh dialog per click,
 * with its own resource over the same bytes.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.theme.lumo.LumoUtility;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.utils.string.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import org.vaadin.lineawesome.LineAwesomeIcon;
import org.vaadin.olli.FileDownloadWrapper;

public class ChatAvatarImageItem extends ChatAvatarItem {
	private static final long serialVersionUID = 1L;

	public ChatAvatarImageItem(String user, String message, List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
		// The content has to exist before super runs, so it is built by static helpers that touch
		// no instance state.
		super(user, createContent(message, resultImages, subMenuBuilder));
	}

	public ChatAvatarImageItem(String user, List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
		this(user, null, resultImages, subMenuBuilder);
	}

	public ChatAvatarImageItem(String user, String message, List<AiFile> resultImages) {
		this(user, message, resultImages, null);
	}

	public ChatAvatarImageItem(String user, List<AiFile> resultImages) {
		this(user, null, resultImages);
	}

	/**
	 * The paragraph is added only when StringUtils.hasText accepts the message, so the
	 * constructors without a message show images alone.
	 */
	private static Component createContent(String message, List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
		Div content = new Div();

		if (StringUtils.hasText(message)) {
			content.add(new Paragraph(message));
		}

		content.add(createImageContent(resultImages, subMenuBuilder));

		return content;
	}

	/**
	 * The column count follows the layout width: one column below 600px, two from 600px, three
	 * from 900px and four from 1200px. For example, a 1000px-wide layout shows three images per
	 * row. resultImages must not be null because it is iterated directly; an empty list gives an
	 * empty grid.
	 */
	private static Component createImageContent(List<AiFile> resultImages, Consumer<SubMenu> subMenuBuilder) {
		FormLayout imageContent = new FormLayout();
		imageContent.setWidthFull();
		imageContent.setResponsiveSteps(
			new FormLayout.ResponsiveStep("0", 1),
			new FormLayout.ResponsiveStep("600px", 2),
			new FormLayout.ResponsiveStep("900px", 3),
			new FormLayout.ResponsiveStep("1200px", 4)
		);

		for (AiFile img : resultImages) {
			Div item = createImageComponent(img, subMenuBuilder);
			item.getElement().getStyle().setMarginTop("1em");
			item.addClassName("inline");

			Div container = new Div(item);
			container.addClassName("flex");

			imageContent.add(container);
		}

		return imageContent;
	}

	private static Div createImageComponent(AiFile image, Consumer<SubMenu> subMenuBuilder) {
		// The factory is cast to InputStreamFactory & Serializable so the lambda can be serialized
		// with the component. Each request opens a new ByteArrayInputStream, so the bytes can be
		// read any number of times. The same resource feeds both the shown image and the download
		// button.
		StreamResource resource = new StreamResource(image.fileName(), (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(image.data()));

		Image imageItem = new Image(resource, image.fileName());
		// The image is capped at the container's width and half the viewport height, so tall
		// images do not push the chat far down.
		imageItem.setMaxWidth(100f, Unit.PERCENTAGE);
		imageItem.setMaxHeight(50f, Unit.VH);

		Component imageMenu = createImageMenu(image, subMenuBuilder);
		Component downloadButton = createImageDownloadButton(resource);

		// The container is marked relative, so the absolutely positioned menu (left: 0) and
		// download wrapper (right: 0) sit over the image's top corners.
		Div imageContainer = new Div(imageMenu, downloadButton, imageItem);
		imageContainer.addClassNames("relative");

		return imageContainer;
	}

	private static MenuBar createImageMenu(AiFile image, Consumer<SubMenu> subMenuBuilder) {
		MenuBar menuBar = new MenuBar();
		menuBar.addThemeVariants(MenuBarVariant.LUMO_ICON, MenuBarVariant.LUMO_PRIMARY);
		menuBar.addClassNames("absolute");
		menuBar.setHeight(2.5f, Unit.EM);
		menuBar.getElement().getStyle().set("left", "0");

		MenuItem showBtn = menuBar.addItem(LineAwesomeIcon.SEARCH_PLUS_SOLID.create(), menuBar.getTranslation("componen.chatImageItem.show"));
		// A new dialog is built on every click rather than kept, so no dialog component lives with
		// the item between openings.
		showBtn.addClickListener((ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
			Dialog dialog = createDialog(image);
			dialog.open();
		});

		// The extra ellipsis item appears only when a builder is given. The builder is called once
		// per image and receives only that image's SubMenu, not the AiFile.
		if (subMenuBuilder != null) {
			SubMenu subItems = menuBar.addItem(LineAwesomeIcon.ELLIPSIS_H_SOLID.create()).getSubMenu();

			subMenuBuilder.accept(subItems);
		}

		return menuBar;
	}

	private static Component createImageDownloadButton(StreamResource resource) {
		// The wrapper, not the button, carries the resource and the absolute position; the button
		// only supplies the visible icon and tooltip.
		FileDownloadWrapper download = new FileDownloadWrapper(resource);
		Button downloadButton = new Button(LineAwesomeIcon.DOWNLOAD_SOLID.create());
		downloadButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_PRIMARY);
		downloadButton.setTooltipText(downloadButton.getTranslation("componen.chatImageItem.download"));
		downloadButton.getElement().getStyle().set("margin", "calc(var(--lumo-space-xs) / 2)");

		download.wrapComponent(downloadButton);
		download.addClassName("absolute");
		download.setHeight(2.5f, Unit.EM);
		download.getElement().getStyle().set("right", "0");

		return download;
	}

	/**
	 * Opens a full-height dialog with a close button pinned at the top right. The image is
	 * centered in a full-size flex box and limited to 100% of its width and height, so it scales
	 * down to fit without cropping.
	 */
	private static Dialog createDialog(AiFile image) {
		// This resource is separate from the thumbnail's, but it uses the same file name and
		// bytes.
		StreamResource resource = new StreamResource(image.fileName(), (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(image.data()));

		Dialog dialog = new Dialog();
		dialog.setHeightFull();

		Button closeBtn = new Button(LineAwesomeIcon.TIMES_SOLID.create());
		closeBtn.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_TERTIARY);
		closeBtn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> dialog.close());
		closeBtn.addClassName("absolute");
		closeBtn.getElement().getStyle().set("right", "var(--lumo-space-l)");

		dialog.add(closeBtn);

		Div content = new Div();
		content.addClassNames(LumoUtility.Display.FLEX, LumoUtility.AlignItems.CENTER, LumoUtility.JustifyContent.CENTER);
		content.setSizeFull();

		Image dialogImage = new Image(resource, image.fileName());
		dialogImage.setMaxWidth(100f, Unit.PERCENTAGE);
		dialogImage.setMaxHeight(100f, Unit.PERCENTAGE);

		content.add(dialogImage);

		dialog.add(content);

		return dialog;
	}

}
