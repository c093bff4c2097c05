/*
 * Lays out a chat panel as a column: a scrolling message list, a floating scroll-to-bottom button,
 * a row of suggested questions and a message input. Server calls add or replace items in the list
 * and request scrolls. JavaScript attached to the list tracks in the browser whether the user has
 * scrolled up, and keeps the result in an _autoScrollEnabled flag on the list element that
 * scrollToEnd reads. The browser scripts find the list and the button container by fixed element
 * IDs. The questions are hidden when a message is submitted, a bubble is clicked or an item is
 * added.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.dom.Style;

import fi.valnotia.ai.vaadin.cs.component.i18n.MessageInputI18nFactory;
import fi.valnotia.ai.vaadin.cs.entity.ToolQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

public class ChatMessageContainer extends VerticalLayout {
	private static final long serialVersionUID = 1L;

	// Auto-scroll configuration
	private static final int SCROLL_THRESHOLD = 20;
	
	// Container IDs for scroll behaviour 
	private static final String SCROLL_BUTTON_CONTAINER_ID = "scroll-button-container";
	/**
	 * The browser scripts in scrollToEnd look up the message list by this ID, just as they find
	 * the button container by the ID above.
	 */
	private static final String CHAT_MESSAGE_LIST_CONTAINER_ID = "chat-message-list-container";

	/**
	 * Receivers of question-bubble clicks, given an optional system message and the user message;
	 * whether this list is empty decides visibility in setQuestions and addQuestionClickListener.
	 */
	protected final List<BiConsumer<Optional<String>, String>> bubbleClickListeners = new ArrayList<>();

	protected final MessageInput chatMessageInput = new MessageInput();
	protected final ChatMessageList chatMessageList = new ChatMessageList();
	protected final Button scrollToBottomButton = new Button(VaadinIcon.ARROW_DOWN.create());
	
	protected final Div scrollButtonContainer = new Div();

	/**
	 * Not final because setQuestions swaps in a new instance; it starts with no questions.
	 */
	protected ToolQuestionsComponent questionsComponent = new ToolQuestionsComponent(List.of());

	/**
	 * Passing false builds nothing, so a subclass can assign its own fields and then call
	 * addComponents itself; otherwise the overridable add steps would run before those fields are
	 * set. A null argument throws on unboxing.
	 */
	protected ChatMessageContainer(Boolean addComponents) {
		if(addComponents) {
			addComponents();
		}
	}

	public ChatMessageContainer() {
		this(true);
	}

	protected void addComponents() {
		addClassNames("w-full",
                "flex",
                "flex-auto");
		setSizeFull();
		addClassNames(
				"flex-auto",
				"overflow-hidden");

		// Enable relative positioning for absolute scroll button
		getStyle().set("position", "relative");

		// Children go in this order: list, button container, questions, input. The button
		// container is absolutely positioned, so it takes no row, and the position: relative set
		// above makes its 80px bottom offset count from this container.
		addMessageList();
		setupScrollToBottomButton();
		addQuestionsComponent();
		addInputs();
	}

	protected void addMessageList() {
		chatMessageList.setId(CHAT_MESSAGE_LIST_CONTAINER_ID);
		chatMessageList.setSizeFull();
		add(chatMessageList);
		expand(chatMessageList);

		// Set up native scroll event listener for auto-scroll detection
		setupScrollListener();
	}
	
	protected void setupScrollListener() {
		// Scrolling up anywhere turns auto-scroll off, and coming within the threshold of the
		// bottom turns it back on. Example: with scrollHeight 1000 and clientHeight 400, scrolling
		// up from 585 to 500 disables it and, with 100 px left (not under 20), shows the button.
		// Scrolling down to 590 leaves 10 px, which re-enables it and hides the button.
		// lastScrollTop lives in this closure and is clamped at 0.
		chatMessageList.getElement().executeJs("""
			const el = this;
			const scrollButtonId = $0;
			const scrollThreshold = $1;

			el._autoScrollEnabled = true;

			function getScrollButton() {
				return document.getElementById(scrollButtonId);
			}

			function isAtBottom() {
				return el.scrollHeight - el.scrollTop - el.clientHeight < scrollThreshold;
			}

			function updateScrollButtonVisibility() {
				const scrollButton = getScrollButton();
				if (scrollButton) {
					const shouldShow = !el._autoScrollEnabled && !isAtBottom();
					scrollButton.style.display = shouldShow ? 'block' : 'none';
				}
			}

			let lastScrollTop = 0;
			function onScroll() {
				const currentScroll = el.scrollTop;
				if (currentScroll < lastScrollTop) {
					el._autoScrollEnabled = false;
				} else if (isAtBottom()) {
					el._autoScrollEnabled = true;
				}
				lastScrollTop = currentScroll <= 0 ? 0 : currentScroll;

				updateScrollButtonVisibility();
			}

			el.addEventListener('scroll', () => onScroll(), { passive: true });
			""", SCROLL_BUTTON_CONTAINER_ID, SCROLL_THRESHOLD);
	}

	protected void setupScrollToBottomButton() {
		scrollToBottomButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ICON);
		scrollToBottomButton.setTooltipText(getTranslation("common.scrollToBottom"));
		scrollToBottomButton.addClickListener((event) -> this.forceScrollToEnd());

		// Style the button to be circular and floating
		scrollToBottomButton.getStyle()
			.setBorderRadius("50%")
			.setWidth("36px")
			.setHeight("36px")
			.setDisplay(Style.Display.GRID)
			.setJustifyContent(Style.JustifyContent.CENTER)
			.setBoxShadow("0 2px 8px rgba(0,0,0,0.15)");

		// Configure container div with absolute positioning
		scrollButtonContainer.setId(SCROLL_BUTTON_CONTAINER_ID);
		// Starts hidden, and only the browser scripts change its display, by ID; left 50% with
		// translateX(-50%) centres it horizontally and the z-index keeps it above the messages.
		scrollButtonContainer.getStyle()
			.setPosition(Style.Position.ABSOLUTE)
			.setBottom("80px")
			.setLeft("50%")
			.setTransform("translateX(-50%)")
			.setZIndex(100)
			.set("pointer-events", "auto")
			.setDisplay(Style.Display.NONE);

		scrollButtonContainer.add(scrollToBottomButton);

		add(scrollButtonContainer);
	}
	
	protected void addQuestionsComponent() {
		add(questionsComponent);
		questionsComponent.addBubbleClickListener(this::onBubbleClick);
		// Submitting text hides the suggested questions until setQuestions or reset shows them
		// again.
		chatMessageInput.addSubmitListener(event -> setQuestionsVisible(false));
	}

	protected void addInputs() {
		chatMessageInput.setI18n(MessageInputI18nFactory.getI18n(this::getTranslation));
		chatMessageInput.setWidthFull();
		
		chatMessageInput.addClassName("mobile-responsive-input");

		// The handler is kept on window, so running this again removes the earlier resize listener
		// before adding a new one, and only one stays registered. At widths of 480 px or less the
		// send button shows a paperplane icon. At larger widths it gets back the text captured on
		// the first run, or 'Send' if that text was empty. The handler runs once after 100 ms and
		// then on every resize.
		chatMessageInput.getElement().executeJs("""
        	let originalText = '';
        
        	if (window.setupMessageInputButton) {
        		window.removeEventListener('resize', window.setupMessageInputButton);
        	}
        	window.setupMessageInputButton = () => {
        		const button = this.querySelector('vaadin-button');
        		if (!button) return;
        
        		if (!originalText) {
        			originalText = button.textContent || 'Send';
        		}
        
        		const isMobile = window.innerWidth <= 480;
        		if (isMobile) {
        			button.innerHTML = '';
        			const icon = document.createElement('vaadin-icon');
        			icon.setAttribute('icon', 'vaadin:paperplane');
        			icon.setAttribute('slot', 'prefix');
        			icon.style.height = '28px';
        			icon.style.width = '28px';
        			icon.style.marginLeft = '5px';
        			icon.style.display = 'inline-block';
        			button.appendChild(icon);
        		} else {
        			button.innerHTML = originalText;
        		}
        	};
        
        	setTimeout(window.setupMessageInputButton, 100);
        
        	window.addEventListener('resize', window.setupMessageInputButton);
        """);
		
		chatMessageInput.focus();

		add(chatMessageInput);
	}

	/**
	 * The new component takes the old one's place in the layout and is shown only when a click
	 * listener is registered.
	 */
	public void setQuestions(List<ToolQuestion> questions) {
		ToolQuestionsComponent old = questionsComponent;

		questionsComponent = new ToolQuestionsComponent(questions);

		setQuestionsVisible(!bubbleClickListeners.isEmpty());

		replace(old, questionsComponent);
		questionsComponent.addBubbleClickListener(this::onBubbleClick);
	}

	public void reset() {
		chatMessageList.reset();

		// Shows the questions even when no click listener is registered, unlike setQuestions.
		setQuestionsVisible(true);
		
		// Reset scroll state
		chatMessageList.getElement().executeJs("this._autoScrollEnabled = true;");
		
		// Hide the scroll button
		getElement().executeJs("""
			const scrollButton = document.getElementById($0);
			if (scrollButton) {
				scrollButton.style.display = 'none';
			}
		""", SCROLL_BUTTON_CONTAINER_ID);
	}
	
	public void setInputEnabled(Boolean enabled) {
		chatMessageInput.setEnabled(enabled);
		// Re-runs the window-level button setup from addInputs 50 ms after enabling, so the icon
		// or text matches the window width again.
		if (enabled) {
			chatMessageInput.getElement().executeJs("""
				setTimeout(() => {
					if (window.setupMessageInputButton) {
						window.setupMessageInputButton();
					}
				}, 50);
			""");
		}
	}
	
	public void setQuestionsVisible(boolean visible) {
		this.questionsComponent.setVisible(visible);
	}

	public void addSubmitListener(ComponentEventListener<MessageInput.SubmitEvent> listener) {
		chatMessageInput.addSubmitListener(listener);
	}

	public void addQuestionClickListener(BiConsumer<Optional<String>, String> listener) {
		bubbleClickListeners.add(listener);
		setQuestionsVisible(!bubbleClickListeners.isEmpty());
	}
	
	/**
	 * Replaces oldItem in place instead of appending; like the other addItem forms, it hides the
	 * questions.
	 */
	public void addItem(final ChatAvatarItem item, final ChatAvatarItem oldItem) {
		setQuestionsVisible(false);
		chatMessageList.addItem(item, oldItem);
	}

	public void addItem(final ChatAvatarItem item, final boolean isReplacement) {
		setQuestionsVisible(false);
		chatMessageList.addItem(item, isReplacement);
	}

	public void addItem(final ChatAvatarItem item) {
		addItem(item, false);
	}
	
	public void removeLastItem() {
		chatMessageList.removeLastItem();
	}

	public void scrollToEnd(boolean force) {
		// Scrolls smoothly to the bottom when forced or when auto-scroll is on; if the user has
		// scrolled up and force is false, nothing happens. Forcing turns auto-scroll back on and
		// hides the button 100 ms later.
		getElement().executeJs("""
			const el = document.getElementById($0);
			if (el) {
				const shouldScroll = $1 || el._autoScrollEnabled;
				if (shouldScroll) {
					el.scrollTo({
						top: el.scrollHeight,
						left: 0,
						behavior: 'smooth'
					});

					if ($1) {
						el._autoScrollEnabled = true;

						setTimeout(() => {
							const scrollButton = document.getElementById($2);
							if (scrollButton) {
								scrollButton.style.display = 'none';
							}
						}, 100);
					}
				}
			}
		""", CHAT_MESSAGE_LIST_CONTAINER_ID, force, SCROLL_BUTTON_CONTAINER_ID);
	}

	public void scrollToEnd() {
		scrollToEnd(false);
	}
	
	public void forceScrollToEnd() {
		scrollToEnd(true);
	}

	public void focus() {
		chatMessageInput.focus();
	}
	
	protected void onBubbleClick(Optional<String> systemMessage, String userMessage) {
		// Listeners run in registration order, and the questions are hidden after they all return.
		bubbleClickListeners.forEach(l -> l.accept(systemMessage, userMessage));
		
		setQuestionsVisible(false);
	}
	
	/**
	 * Defaults of no extra menu items and a 1000 px breakpoint, which subclasses may override.
	 */
	public List<? extends Component> getExtraMenuItems() {
		return List.of();
	}
	
	protected int getMenuBreakpointPx() {
		return 1000;
	}
	
}
