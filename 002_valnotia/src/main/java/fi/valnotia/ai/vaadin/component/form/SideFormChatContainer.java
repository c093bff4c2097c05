/*
 * Shows a chat (message list plus message input) next to a form and exposes the form's value as
 * its own. Construction runs addComponents, which does the parent's setup, then addLayout to wrap
 * the form in formContainer, then reset. addMessageList and addInputs place the chat list and
 * input in messageContainer. On attach a window resize listener and the initial body width both
 * feed setInputWidths. That method switches between a side-by-side row above the breakpoint and a
 * stacked column with the form inside a collapsible Details at or below it.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.vaadin.component.ChatMessageContainer;
import fi.valnotia.ai.vaadin.component.i18n.MessageInputI18nFactory;
import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;
import fi.valnotia.utils.string.StringUtils;

public class SideFormChatContainer<C extends Component & HasSize & HasValueGetterSetter<TVal> & HasEnabled, TVal>
	extends ChatMessageContainer
	implements HasValueGetterSetter<TVal> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Width in pixels above which form and chat sit side by side; at or below it they stack.
	 * Defaults to 1200.
	 */
	private final int breakpoint;
	/**
	 * CSS width of the form column in the side-by-side layout, "400px" by default.
	 */
	private final String formWidth;
	
	/**
	 * True while the stacked layout is shown; setInputWidths compares it with the width's side of
	 * the breakpoint to skip rebuilding when nothing changed.
	 */
	private boolean isLayoutMobile = false;
	
	protected final Div inputContainer = new Div();
	protected final VerticalLayout messageContainer = new VerticalLayout();
	protected final VerticalLayout formContainer = new VerticalLayout();
	
	protected final C form;
	
	private final String formTitle;
	
	protected Registration listener;
	
	public SideFormChatContainer(C form, String formTitleTranslationKey, int breakpoint, String formWidth) {
		super(false);
		this.form = form;
		this.breakpoint = breakpoint;
		this.formWidth = formWidth;
		// Translated once; it serves both as the H3 heading and as the Details summary in the
		// stacked layout.
		formTitle = getTranslation(formTitleTranslationKey);
		addComponents();
	}
	
	public SideFormChatContainer(C form, String formTitleTranslationKey) {
		this(form, formTitleTranslationKey, 1200, "400px");
	}

	@Override
	public TVal getValue() {
		return form.getValue();
	}

	@Override
	public void setValue(TVal value) {
		form.setValue(value);
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		var page = attachEvent.getUI().getPage();
		listener = page.addBrowserWindowResizeListener(event -> setInputWidths(event.getWidth()));
		page.retrieveExtendedClientDetails(receiver -> {
			int width = receiver.getBodyClientWidth();
			// Set the opposite state so the first layout pass is not skipped
			isLayoutMobile = width > breakpoint;
			// With breakpoint 1200 and width 800 the flag becomes false, so setInputWidths does
			// not return early and builds the stacked layout.
			setInputWidths(receiver.getBodyClientWidth());
		});
	}
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Drops the resize listener added in onAttach so a detached container no longer rebuilds
		// on window changes.
		listener.remove();
		super.onDetach(detachEvent);
	}
	
	protected void setInputWidths(int width) {
		// Returns when the shown layout already fits the width: for example, with the flag false
		// and width 1500 > 1200, the row layout is already in place.
		if (isLayoutMobile != width > breakpoint)
			return;
		
		if (width > breakpoint) {
			inputContainer.removeClassName("flex-col");
			inputContainer.addClassName("flex-row");
			// Children are cleared and re-added so the order becomes messages first, form second.
			inputContainer.removeAll();
			formContainer.setWidth(formWidth);
			// Lifts the 80vh cap that the stacked layout applies.
			formContainer.setMaxHeight(null);
			messageContainer.setWidthFull();
			inputContainer.add(messageContainer, formContainer);
			isLayoutMobile = false;
		} else {
			inputContainer.removeClassName("flex-row");
			inputContainer.addClassName("flex-col");
			
			/* Remove rendered components */
			inputContainer.removeAll();

			formContainer.setWidthFull();
			formContainer.setMaxHeight(80, Unit.VH);
			
			// A new Details is made on each switch to stacked; the previous one was discarded by
			// removeAll and formContainer moves into this one.
			var details = new Details(this.formTitle);
			details.setWidthFull();
			details.add(formContainer);
			
			// In the stacked layout the collapsible form sits above the messages.
			inputContainer.add(details, messageContainer);
			messageContainer.setWidthFull();
			isLayoutMobile = true;
		}
	}

	@Override
	protected void addComponents() {
		
		super.addComponents();
		setPadding(false);
		addLayout();
		// reset sets the form to null, so any form used here must accept a null value.
		reset();
	}

	protected void addLayout() {
		inputContainer.setSizeFull();
		inputContainer.addClassName("flex");
		
		messageContainer.setSizeFull();
		messageContainer.setPadding(false);
		messageContainer.addClassName("overflow-hidden");
		
		formContainer.setHeightFull();
		formContainer.setPadding(false);
		formContainer.addClassName("overflow-scroll");
		// The heading is only added when the translated title has text.
		if (StringUtils.hasText(formTitle))
			formContainer.add(new H3(formTitle));
		form.setSizeFull();
		formContainer.add(form);
		
		add(inputContainer);
	}
	
	@Override
	protected void addMessageList() {
		chatMessageList.setId("chat-message-list-container");
		chatMessageList.setSizeFull();
		chatMessageList.getStyle().setBoxSizing(Style.BoxSizing.BORDER_BOX);
		messageContainer.add(chatMessageList);
		// Lets the message list take the height left over by the input.
		expand(chatMessageList);
	}
	
	@Override
	protected void addInputs() {
		chatMessageInput.setI18n(MessageInputI18nFactory.getI18n(this::getTranslation));
		chatMessageInput.setWidthFull();
		messageContainer.add(chatMessageInput);
	}

	@Override
	public void reset() {
		chatMessageList.reset();
		// Clears the form by giving it null rather than an empty value.
		form.setValue(null);
	}

	@Override
	public void setInputEnabled(Boolean enabled) {
		chatMessageInput.setEnabled(enabled);
		// Chat input and form are toggled together so neither stays editable while the other is
		// disabled.
		form.setEnabled(enabled);
	}

}
