/*
 * Chat view that places a message list, suggested questions and the message input beside an
 * editable side form, and exposes the form's value as its own. On attach it reads the browser
 * width and listens for resizes. setInputWidths then switches between a wide layout, with messages
 * and form side by side, and a narrow one, where the form folds into a collapsible section above
 * the messages. The title shows in an H3 in the wide layout and in the section summary in the
 * narrow one. Each copy has an info icon that shows only when a tooltip is set.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.theme.lumo.LumoUtility.Display;
import com.vaadin.flow.theme.lumo.LumoUtility.FlexDirection;
import com.vaadin.flow.theme.lumo.LumoUtility.FontSize;
import com.vaadin.flow.theme.lumo.LumoUtility.Margin;
import com.vaadin.flow.theme.lumo.LumoUtility.Overflow;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageContainer;
import fi.valnotia.ai.vaadin.cs.component.ToolQuestionsComponent;
import fi.valnotia.ai.vaadin.cs.component.i18n.MessageInputI18nFactory;
import fi.valnotia.ai.vaadin.cs.entity.ToolQuestion;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Container for chat messages and a side form.
 * @param <C> Side form type.
 * @param <TVal> Side form result type.
 */
public class SideFormChatContainer<C extends Component & HasSize & HasValueGetterSetter<TVal> & HasEnabled, TVal>
    extends ChatMessageContainer implements HasValueGetterSetter<TVal> {

  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * Body width in pixels above which the wide layout is used. A width equal to it counts as
   * narrow.
   */
  private final int breakpoint;
  private final String formWidth;

  /**
   * Tracks which layout is applied, so setInputWidths rebuilds only when the width crosses the
   * breakpoint.
   */
  private boolean isLayoutMobile = false;

  /**
   * Stays empty until the first setInputWidths call fills it with one of the two layouts.
   */
  protected final Div inputContainer = new Div();
  protected final VerticalLayout messageContainer = new VerticalLayout();
  protected final VerticalLayout formContainer = new VerticalLayout();
  protected final H3 formTitleComponent = new H3();
  protected final Div formTitleInfoIcon = createInfoIcon(false);
  protected final Span formSummaryComponent = new Span();
  protected final Div formSummaryInfoIcon = createInfoIcon(true);
  /**
   * Manual tooltips do not react to hover or focus, so both stay hidden until setFormTitleTooltip
   * gives them text.
   */
  private final Tooltip titleTooltip = Tooltip.forComponent(formTitleComponent).withManual(true);
  private final Tooltip summaryTooltip = Tooltip.forComponent(formSummaryComponent).withManual(true);

  /**
   * The side form.
   */
  protected final C form;

  /**
   * Resize listener registration from the latest attach. It is removed on detach, so re-attaching
   * does not stack listeners.
   */
  protected Registration listener;

  /**
   * Constructor.
   * @param form Form.
   * @param formTitleTranslationKey Form title translation key.
   * @param breakpoint Width above which the form is shown beside the messages.
   * @param formWidth Width of the form.
   */
  public SideFormChatContainer(C form, String formTitleTranslationKey, int breakpoint, String formWidth) {
    super(false);
    // form must be assigned before addComponents, which places it in the layout and resets it to
    // null.
    this.form = form;
    this.breakpoint = breakpoint;
    this.formWidth = formWidth;

    // The title stays hidden until the wide layout is applied, and both icons stay hidden until a
    // tooltip has text.
    formTitleComponent.setVisible(false);
    formTitleInfoIcon.setVisible(false);
    formSummaryInfoIcon.setVisible(false);

    addComponents();
    setFormTitle(getTranslation(formTitleTranslationKey));
  }

  public SideFormChatContainer(C form, String formTitleTranslationKey) {
    // By default the wide layout is used above 1200 pixels, with the form 400px wide.
    this(form, formTitleTranslationKey, 1_200, "400px");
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
    final Page page = attachEvent.getUI().getPage();
    listener = page.addBrowserWindowResizeListener(event -> setInputWidths(event.getWidth()));
    // The resize listener fires only on changes, so the current width is read here once to apply
    // the first layout.
    page.getExtendedClientDetails()
        .refresh(details -> {
          final int width = details.getBodyClientWidth();
          // Start from the opposite layout so that the initial layout is always applied
          isLayoutMobile = width > breakpoint;
          setInputWidths(width);
        });
  }

  @Override
  protected void onDetach(DetachEvent detachEvent) {
    listener.remove();
    super.onDetach(detachEvent);
  }

  protected void setInputWidths(int width) {
    // Skips the rebuild when the applied layout already matches. With breakpoint 1200 and the wide
    // layout in place, a resize to 1300 returns here, while a resize to 1000 falls through to the
    // narrow branch. At attach, width 1300 sets isLayoutMobile to true, so the wide branch runs.
    if (isLayoutMobile != width > breakpoint) {
      return;
    }
    if (width > breakpoint) {
      inputContainer.removeClassName(FlexDirection.COLUMN);
      inputContainer.addClassName(FlexDirection.ROW);

      // Children are removed and re-added in the new order. In the wide row the messages come
      // first and the form second.
      inputContainer.removeAll();
      formTitleComponent.setVisible(true);
      formContainer.setWidth(formWidth);
      formContainer.setMaxHeight(null);
      messageContainer.setWidthFull();
      inputContainer.add(messageContainer, formContainer);

      isLayoutMobile = false;
    } else {
      inputContainer.removeClassName(FlexDirection.ROW);
      inputContainer.addClassName(FlexDirection.COLUMN);

      inputContainer.removeAll();
      formContainer.setWidthFull();
      // Caps the folded form at 80% of the viewport height.
      formContainer.setMaxHeight(80, Unit.VH);
      formTitleComponent.setVisible(false);

      // A new Details is made on each switch to narrow. Its summary shows the title, and the form
      // container moves inside it, above the messages.
      final Details details = new Details(formSummaryComponent);
      details.setWidthFull();
      details.add(formContainer);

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
    // reset runs after the layout is built, clearing the chat list and the form and showing the
    // questions.
    reset();
  }

  protected void addLayout() {
    inputContainer.setSizeFull();
    inputContainer.addClassName(Display.FLEX);

    messageContainer.setSizeFull();
    messageContainer.setPadding(false);
    messageContainer.addClassName(Overflow.HIDDEN);

    formContainer.setHeightFull();
    formContainer.addClassName(Overflow.SCROLL);
    formContainer.add(formTitleComponent);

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
    expand(chatMessageList);
  }

  @Override
  protected void addQuestionsComponent() {
    messageContainer.add(questionsComponent);
    questionsComponent.addBubbleClickListener(this::onBubbleClick);
    // Sending a message hides the suggested questions, and reset shows them again.
    chatMessageInput.addSubmitListener(e -> questionsComponent.setVisible(false));
  }

  @Override
  protected void addInputs() {
    chatMessageInput.setI18n(MessageInputI18nFactory.getI18n(this::getTranslation));
    chatMessageInput.setWidthFull();
    messageContainer.add(chatMessageInput);
  }

  @Override
  public void setQuestions(List<ToolQuestion> questions) {
    final ToolQuestionsComponent old = questionsComponent;
    questionsComponent = new ToolQuestionsComponent(questions);
    // The replacement is visible only when bubbleClickListeners is non-empty. It takes the old
    // component's place in messageContainer, so the order is kept. The click listener is added
    // again because this is a new component.
    questionsComponent.setVisible(!bubbleClickListeners.isEmpty());
    messageContainer.replace(old, questionsComponent);
    questionsComponent.addBubbleClickListener(this::onBubbleClick);
  }

  @Override
  public void reset() {
    chatMessageList.reset();
    // The form type must accept null as its empty value here.
    form.setValue(null);
    questionsComponent.setVisible(true);
  }

  /**
   * Sets all child inputs and forms enabled.
   * @param enabled Enabled.
   */
  @Override
  public void setInputEnabled(Boolean enabled) {
    chatMessageInput.setEnabled(enabled);
    form.setEnabled(enabled);
  }

  /**
   * Sets the title of the chat context form.
   * @param value Title.
   */
  public void setFormTitle(String value) {
    // Clearing first stops repeated calls from stacking titles. The same icon divs are moved back
    // in after the text.
    formTitleComponent.removeAll();
    formSummaryComponent.removeAll();
    formTitleComponent.add(value);
    formSummaryComponent.add(value);
    formTitleComponent.add(formTitleInfoIcon);
    formSummaryComponent.add(formSummaryInfoIcon);
  }

  /**
   * Sets the tooltip of the chat context form title.
   * @param tooltip Tooltip message.
   */
  public void setFormTitleTooltip(String tooltip) {
    titleTooltip.setText(tooltip);
    summaryTooltip.setText(tooltip);

    // A null or blank tooltip switches both tooltips back to manual, so they do not appear on
    // hover, and hides both icons.
    final boolean hasTooltip = StringUtils.hasText(tooltip);
    titleTooltip.setManual(!hasTooltip);
    summaryTooltip.setManual(!hasTooltip);
    formTitleInfoIcon.setVisible(hasTooltip);
    formSummaryInfoIcon.setVisible(hasTooltip);
  }

  private static Div createInfoIcon(boolean alignBottom) {
    final var infoIcon = LineAwesomeIcon.INFO_CIRCLE_SOLID.create();
    // A null value sets no vertical-align. Only the summary icon, created with true, is aligned to
    // the text bottom.
    infoIcon.getStyle().set("vertical-align", alignBottom ? "text-bottom" : null);
    final var icon = new Div(infoIcon);
    icon.addClassNames(Display.INLINE_BLOCK, Margin.Left.SMALL, FontSize.XSMALL);
    return icon;
  }
}
