/*
 * Finds the routed views marked with ToolRedirectTarget by scanning the Spring Boot application's
 * scan packages once at construction, and keys them by their Route value. It describes the tools
 * the current user's roles allow in a system-prompt fragment, and exposes a function spec that the
 * chat model can call. When a call with that function name arrives, it checks the tool id and the
 * user's roles, then opens a confirmation dialog through ui.access. It blocks on a future until
 * the user confirms, declines, closes the dialog or the UI detaches, and on confirmation navigates
 * to the tool. Calls with any other function name go to an optional fallback handler.
 */
package fi.valnotia.ai.tool;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.json.annotation.Description;
import fi.valnotia.ai.spring.util.Ref;
import fi.valnotia.ai.vaadin.cs.annotation.NonSecure;
import fi.valnotia.ai.vaadin.cs.annotation.Secure;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.ai.vaadin.cs.view.ChatHistoryAwareView;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.util.AnnotatedTypeScanner;
import org.springframework.stereotype.Service;

@Service
public class ToolRedirectService {

    private static final Logger LOG = LoggerFactory.getLogger(ToolRedirectService.class);

    /**
     * Query parameter that is set to "1" on the navigation URL when the user confirms a redirect.
     */
    public static final String QUERY_TOOL_REDIRECTED_FLAG = "tool-redirect";

    /**
     * Formatted in two passes: at class init, %s becomes the function name and %%s becomes %s;
     * getSystemMessageToolInfo later fills that %s with the tool list.
     */
    private static final String BASE_TOOL_INFO = """
                    ## TOOL REDIRECTION
                    You have access to a tool redirection function. If a user's request would be better served by a specialized tool, you should suggest redirecting them. Available tools:
                    %%s

                    Use the %s function to show the user a confirmation dialog for redirection with a clear explanation of why the tool is more suitable for their request.
                    """.formatted(ToolRedirectDialog.SPEC.getFunctionName());

    private final I18NProvider i18nProvider;
    /**
     * Keyed by each target's Route value, which is both the toolId the model must send and the
     * navigation target; the map is built once and not changed afterwards.
     */
    private final Map<String, TargetClass> availableTools;
    private final ApplicationContext applicationContext;

    /**
     * Construction fails with IllegalStateException if there is no SpringBootApplication bean, or
     * if two targets share a Route value (Collectors.toMap rejects duplicate keys).
     */
    ToolRedirectService(ApplicationContext applicationContext, I18NProvider i18nProvider) {
        this.i18nProvider = i18nProvider;
        this.availableTools = findAvailableTargets(applicationContext);
        this.applicationContext = applicationContext;
        LOG.debug("Available tools for redirection in {}", availableTools.keySet());
    }

    public static BiFunction<UI, FunctionCall, Optional<MessageContent>> delegateFunctionCallHandler(Ref<ToolRedirectService> toolRedirectServiceRef) {
        return delegateFunctionCallHandler(toolRedirectServiceRef, null);
    }

    /**
     * The service is looked up through the Ref each time the function runs, not when the function
     * is built; a null Ref yields a text reply instead of an exception.
     */
    public static BiFunction<UI, FunctionCall, Optional<MessageContent>> delegateFunctionCallHandler(Ref<ToolRedirectService> toolRedirectServiceRef,
                                                                                                     BiFunction<UI, FunctionCall, Optional<MessageContent>> fallbackHandler) {
        return (ui, call) -> toolRedirectServiceRef != null ?
                toolRedirectServiceRef.get().handleFunctionCall(ui, call, fallbackHandler) :
                Optional.of(MessageContent.text("Tool redirection service is not available."));
    }

    public BiFunction<UI, FunctionCall, Optional<MessageContent>> getFunctionCallHandler() {
        return getFunctionCallHandler(null);
    }

    /**
     * Binds this instance; calls that are not redirections are passed to fallbackHandler when one
     * is given.
     */
    public BiFunction<UI, FunctionCall, Optional<MessageContent>> getFunctionCallHandler(BiFunction<UI, FunctionCall, Optional<MessageContent>> fallbackHandler) {
        return (ui, call) -> handleFunctionCall(ui, call, fallbackHandler);
    }

    public FunctionSpec<?> getFunctionSpec() {
        return ToolRedirectDialog.SPEC;
    }

    /**
     * The tool list is joined to the caller's system text with a newline, and callingClass marks
     * which tool is current.
     */
    public Message appendSystemMessage(Class<?> callingClass, String systemMessage) {
        return Message.system(systemMessage
                .concat("\n")
                .concat(getSystemMessageToolInfo(callingClass)));
    }

    public String getSystemMessageToolInfo() {
        return getSystemMessageToolInfo(null);
    }

    /**
     * Only tools whose allowed roles match the user are listed, and names are translated in
     * Locale.ROOT. A tool whose class is callingClass or a superclass of it yields "-CURRENT->
     * **Name** (route): description"; any other tool yields "-> **Name** (route): description".
     */
    public String getSystemMessageToolInfo(Class<?> callingClass) {
        return BASE_TOOL_INFO.formatted(
                availableTools.entrySet().stream()
                        .filter(e -> AuthUtils.isUserInRole(e.getValue().allowedRoles()))
                        .map(entry -> "-%s **%s** (%s): %s".formatted(
                                callingClass != null && entry.getValue().clazz().isAssignableFrom(callingClass) ? "CURRENT->" : ">",
                                getRootTranslation(entry.getValue().target().nameTranslationKey()),
                                entry.getKey(),
                                entry.getValue().target().aiDescription()
                        ))
                        .collect(Collectors.joining("\n")));
    }

    public Optional<MessageContent> handleFunctionCall(UI ui, FunctionCall call) {
        return handleFunctionCall(ui, call, null);
    }

    /**
     * Returns empty when a redirect is confirmed, or when the name does not match and there is no
     * fallback; otherwise it returns a text result for the model.
     */
    public Optional<MessageContent> handleFunctionCall(UI ui, FunctionCall call, BiFunction<UI, FunctionCall, Optional<MessageContent>> fallbackHandler) {
        if (ToolRedirectDialog.SPEC.getFunctionName().equals(call.getFunctionName())) {
            var request = call.toResult(ToolRedirectDialog.SPEC);
            return handleToolRedirection(ui, request).map(MessageContent::text);
        } else {
            return fallbackHandler != null ? fallbackHandler.apply(ui, call) : Optional.empty();
        }
    }

    private Optional<String> handleToolRedirection(UI ui, ToolRedirectDialog request) {
        applicationContext.getBeansOfType(ChatHistoryAwareView.class).forEach((name, bean) -> {
            LOG.info("Found ChatHistoryAwareView bean: {}", bean.getClass());
        });

        // The toolId comes from the model's arguments, so it is checked against the scanned routes
        // before any UI is shown, and errors go back as text instead of being thrown.
        if (!availableTools.containsKey(request.toolId)) {
            return Optional.of("Tool redirection failed: Invalid tool ID '%s'.".formatted(request.toolId()));
        }

        // Roles are checked again here because the id comes from the model's arguments, not from
        // the filtered list.
        if (!AuthUtils.isUserInRole(availableTools.get(request.toolId).allowedRoles())) {
            return Optional.of("Tool redirection failed: User is not allowed to access tool '%s'.".formatted(request.toolId()));
        }

        var callbackFuture = new CompletableFuture<Boolean>();
        ui.access((Serializable & Command) () -> showToolRedirectionDialog(ui::getTranslation, request, callbackFuture));
        // get() blocks this thread while ui.access runs the dialog once the session lock is free,
        // so this method must not run on a thread that holds that UI's lock, or the wait never
        // ends.
        try {
            // get() has no timeout. The future is completed by the dialog's buttons, its close
            // listener, or the UI being detached.
            if (Boolean.TRUE.equals(callbackFuture.get())) {
                // For example, with a chat id of abc the navigation gets
                // ?tool-redirect=1&chatId=abc (the order of the parameters is not fixed).
                var params = new HashMap<String, String>();
                params.put(QUERY_TOOL_REDIRECTED_FLAG, "1");

                AiChatComponent.CHAT_ID.get().ifPresent(chatId -> {
                    params.put("chatId", chatId);
                });

                LOG.debug("Redirecting user to tool: {} ({})", request.toolId(), params);
                // Navigation changes UI state from this thread, so it also goes through ui.access;
                // returning empty sends no text result after a successful redirect.
                ui.access((Serializable & Command) () -> ui.navigate(request.toolId(), QueryParameters.simple(params)));
                return Optional.empty();
            }
        } catch (InterruptedException | ExecutionException e) {
            LOG.error("Error handling tool redirection", e);
            return Optional.of("Error handling tool redirection: %s".formatted(e.getMessage()));
        }

        // Reached when the future yields false: the cancel button, closing the dialog, or a
        // detached UI.
        return Optional.of("User declined tool redirection");
    }

    /**
     * Runs inside ui.access, so UI.getCurrent() is the target UI. t is ui::getTranslation, so the
     * text follows the user's locale, unlike the root-locale names in the system message.
     */
    private void showToolRedirectionDialog(VaadinTranslations t, ToolRedirectDialog request, CompletableFuture<Boolean> callbackFuture) {
        var dialog = new Dialog();
        dialog.setCloseOnEsc(true);
        // Clicks outside are ignored, so the dialog only closes through Esc or the two buttons.
        dialog.setCloseOnOutsideClick(false);
        // Closing the dialog without a button (e.g. Esc) counts as declining
        dialog.addOpenedChangeListener(event -> {
            if (!event.isOpened()) {
                callbackFuture.complete(false);
            }
        });
        // A detached UI (closed tab, expired session) counts as declining
        var detachRegistration = UI.getCurrent().addDetachListener(event -> callbackFuture.complete(false));
        // The detach listener is removed once the future has an answer, so it does not stay
        // registered on the UI.
        callbackFuture.whenComplete((result, error) -> detachRegistration.remove());

        var header = new H3(t.getTranslation("tool.toolRedirect.title"));

        var content = new Div();
        content.add(new Paragraph(request.reasoning()));

        // The warning shows only when the view on screen has the Secure annotation and the target
        // has NonSecure.
        if (UI.getCurrent().getCurrentView().getClass().isAnnotationPresent(Secure.class) &&
                availableTools.get(request.toolId()).isNonSecure()) {
            var secureWarning = new Span(t.getTranslation("tool.toolRedirect.secureWarning"));
            secureWarning.addClassNames("text-warning", "text-s");
            secureWarning.getStyle().set("font-style", "italic");
            content.add(secureWarning);
        }

        // Create buttons
        var confirmButton = new Button(t.getTranslation("tool.toolRedirect.confirm",
                t.getTranslation(availableTools.get(request.toolId()).target().nameTranslationKey())));
        confirmButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        confirmButton.addClickListener(event -> {
            // Completing with true must happen before close(): the close fires the opened-change
            // listener, whose complete(false) then has no effect because the future is already
            // done.
            callbackFuture.complete(true);
            dialog.close();
        });

        var cancelButton = new Button(t.getTranslation("tool.toolRedirect.cancel"));
        cancelButton.addClickListener(event -> {
            callbackFuture.complete(false);
            dialog.close();
        });

        var buttons = new HorizontalLayout(confirmButton, cancelButton);
        buttons.setSpacing(true);
        buttons.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        buttons.setWidthFull();

        var layout = new VerticalLayout(header, content, buttons);
        layout.setPadding(false);
        layout.setSpacing(true);
        layout.setAlignItems(FlexComponent.Alignment.START);
        layout.setMaxWidth("400px");

        dialog.add(layout);
        dialog.open();
    }

    /**
     * Locale.ROOT gives the model names that are the same whatever the user's locale.
     */
    private String getRootTranslation(String key) {
        return i18nProvider.getTranslation(key, Locale.ROOT);
    }

    /**
     * Only types that carry both ToolRedirectTarget and Route are kept; types without Route are
     * dropped silently.
     */
    private static Map<String, TargetClass> findAvailableTargets(ApplicationContext applicationContext) {
        final Class<?> appClass = findApplicationClass(applicationContext);
        final Set<String> basePackages = findConfiguredBasePackages(appClass);

        return new AnnotatedTypeScanner(ToolRedirectTarget.class)
                .findTypes(basePackages)
                .stream()
                .filter(b -> b.isAnnotationPresent(Route.class))
                .collect(Collectors.toMap(b -> b.getAnnotation(Route.class).value(), TargetClass::of));
    }

    private static Class<?> findApplicationClass(ApplicationContext applicationContext) {
        return applicationContext.getBeansWithAnnotation(SpringBootApplication.class)
                .values()
                .stream()
                .map(Object::getClass)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No SpringBootApplication found in context"));
    }

    /**
     * Sources are used in priority order: an explicit ComponentScan, then SpringBootApplication's
     * scan attributes, then the application class's own package. For example, an app class in a.b
     * with no attributes gives {"a.b"}. ComponentScan used only as a meta-annotation of
     * SpringBootApplication is not found by getAnnotation.
     */
    private static Set<String> findConfiguredBasePackages(Class<?> appClass) {
        final var basePackages = new HashSet<String>();
        var componentScan = findAnnotation(appClass, ComponentScan.class);
        if (componentScan != null) {
            basePackages.addAll(List.of(componentScan.value()));
            basePackages.addAll(List.of(componentScan.basePackages()));
            for (var clazz : componentScan.basePackageClasses()) {
                basePackages.add(clazz.getPackageName());
            }
        }
        if (basePackages.isEmpty()) {
            final var springBootApp = appClass.getAnnotation(SpringBootApplication.class);
            basePackages.addAll(List.of(springBootApp.scanBasePackages()));
            for (var clazz : springBootApp.scanBasePackageClasses()) {
                basePackages.add(clazz.getPackageName());
            }
        }
        if (basePackages.isEmpty()) {
            basePackages.add(appClass.getPackageName());
        }
        return basePackages;
    }

    /**
     * Returns the first match going up the superclass chain, stopping before Object; returns null
     * if no class has the annotation.
     */
    private static <A extends Annotation> A findAnnotation(Class<?> clazz,
                                                           Class<A> annotationType) {
        do {
            var annotation = clazz.getAnnotation(annotationType);
            if (annotation != null) {
                return annotation;
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null && !clazz.equals(Object.class));
        return null;
    }

    /**
     * allowedRoles is null when the class has no RolesAllowed; Set.of throws
     * IllegalArgumentException if a role name is repeated in RolesAllowed.
     */
    private record TargetClass(ToolRedirectTarget target,
                               Class<?> clazz,
                               boolean isNonSecure,
                               Set<String> allowedRoles) {

        public static TargetClass of(Class<?> clazz) {
            return new TargetClass(
                    clazz.getAnnotation(ToolRedirectTarget.class),
                    clazz,
                    clazz.isAnnotationPresent(NonSecure.class),
                    Optional.ofNullable(clazz.getAnnotation(RolesAllowed.class))
                            .map(RolesAllowed::value)
                            .map(Set::of)
                            .orElse(null)
            );
        }

    }

    /**
     * The record is both the function's argument type and its spec; toolId must equal one of the
     * Route keys in availableTools.
     */
    @Description("A dialog for the user to change to a more suitable tool")
    private record ToolRedirectDialog(@Description("The identifier of the tool to redirect to") String toolId,
                                      @Description("The dialog contents shown to the user") String reasoning) {
        static final FunctionSpec<ToolRedirectDialog> SPEC = FunctionSpec.of(ToolRedirectDialog.class);
    }
}
