/*
 * A Vaadin view that loads a task chain YAML template, from the classpath resource named by the
 * URL parameter or from a user upload, then parses it, builds a hidden component for each step
 * that needs one, and runs the chain on a background thread. The step components and per-step
 * futures live in stepComponents and stepValues, and run() hands both maps to a
 * VaadinInputOutputProvider along with the progress bar. Input components complete their step's
 * future when the user submits a value. Steps must be initialised before run(), because run()
 * binds the provider to the maps as they are then. Detaching the view or rebuilding the steps
 * fails every pending future with an InterruptedException.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HtmlComponent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.UploadI18N;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;
import com.vaadin.flow.component.upload.receivers.MultiFileMemoryBuffer;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.OptionalParameter;
import com.vaadin.flow.server.StreamResource;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.TaskChainRunner;
import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.TaskChain;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.GzipValue;
import fi.valnotia.ai.taskchain.model.value.NamedValue;
import fi.valnotia.ai.taskchain.model.value.StringValue;
import fi.valnotia.ai.vaadin.cs.component.i18n.UploadI18nFactory;
import fi.valnotia.ai.vaadin.cs.taskchain.TaskChainPrintComponent;
import fi.valnotia.ai.vaadin.cs.taskchain.VaadinInputOutputProvider;
import fi.valnotia.utils.ContextUtils;

import jakarta.annotation.security.PermitAll;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.olli.FileDownloadWrapper;

/**
 * The route parameter picks the template, and all chain state is held in instance fields, so one
 * instance shows one chain at a time; loading a new template or rerunning replaces that state
 * instead of adding to it.
 */
@Uses(Icon.class)
@PermitAll
public class TaskChainView extends VerticalLayout implements HasUrlParameter<String>, HasDynamicTitle
{

	private static final Logger LOG = LoggerFactory.getLogger(TaskChainView.class);
	private static final long serialVersionUID = 1L;
	private final TaskChainRunner taskChainRunner;
	private final AsyncRunner asyncRunner;
	/**
	 * Created once and reused: later template loads only replace its text.
	 */
	private final TextArea templateArea = new TextArea(getTranslation("view.taskChainView.templateArea"));
	/**
	 * Container for step components
	 */
	private final VerticalLayout taskChainComponentLayout = new VerticalLayout();
	private final ProgressBar progressBar = new ProgressBar();
	/**
	 * Identity maps key by reference, so two steps that compare equal still get separate entries;
	 * only user-facing input steps (text, boolean, integer, number, file) register a future here.
	 */
	private final Map<Step, CompletableFuture<Value>> stepValues = new IdentityHashMap<>();
	private final Map<Step, Component> stepComponents = new IdentityHashMap<>();
	/**
	 * Starts as the translated default and is replaced by setTitle once a template is parsed.
	 */
	private String title = getTranslation("viewTitle.TaskChainView");
	/**
	 * Stays null until a template parses, which is what onAttach checks before running.
	 */
	private TaskChain taskChain;
	/**
	 * Recreated on every run so it binds to the current maps and UI.
	 */
	private VaadinInputOutputProvider ioProvider;

	@Autowired
	public TaskChainView(final TaskChainRunner taskChainRunner, final AsyncRunner asyncRunner)
	{
		this.taskChainRunner = taskChainRunner;
		this.asyncRunner = asyncRunner;
	}

	/**
	 * On navigation setParameter runs before the view is attached, so setupTaskChain skips run()
	 * and the chain starts here instead.
	 */
	@Override
	protected void onAttach(final AttachEvent attachEvent)
	{
		// Run task-chain when view is attached
		if (taskChain != null)
		{
			run();
		}
	}

	@Override
	protected void onDetach(final DetachEvent detachEvent)
	{
		// Failing the futures releases a run that is still waiting for user input; futures already
		// completed are unaffected by completeExceptionally.
		stepValues.values().forEach(v -> v.completeExceptionally(new InterruptedException("Task chain cancelled")));
	}

	@Override
	public String getPageTitle()
	{
		return title;
	}

	@Override
	public void setParameter(final BeforeEvent event, @OptionalParameter String template)
	{
		// Clears any content from an earlier parameter before building the new one.
		removeAll();
		if (template == null)
		{
			add(createUploadTaskChainInput());
		}
		else
		{
			try
			{
				// Only the part before a '?' names the template, e.g. "report?x=1" loads
				// "/task-chain/report.yml".
				final String[] parts = template.split("\\?");
				template = parts[0];
				// A missing resource gives a null stream, and the InputStreamReader constructor
				// then throws a NullPointerException, which the RuntimeException clause below
				// turns into a notification.
				try (Reader reader = new InputStreamReader(
					//Process the actual resource path parameter, not complete route
					TaskChainView.class.getResourceAsStream("/task-chain/%s.yml".formatted(template))
				))
				{
					setupTaskChain(reader, template);
				}
			}
			catch (final RuntimeException | IOException e)
			{
				LOG.error("Failed parsing task chain template ({})", template, e);
				displayErrorNotification(getTranslation("view.taskChainView.taskChainInitFailed"), e, 6000);
			}
		}
	}

	private Upload createUploadTaskChainInput()
	{
		final MemoryBuffer buffer = new MemoryBuffer();
		final Upload upload = new Upload(buffer);
		upload.getStyle().set("overflow", "unset");
		upload.setMaxFiles(1);
		// Limits template uploads to 2 MiB, i.e. 2097152 bytes, which the upload texts show as
		// "2097152B".
		final int maxFileSizeInBytes = 1024 * 1024 * 2;
		upload.setMaxFileSize(maxFileSizeInBytes);
		final UploadI18N i18n = UploadI18nFactory.getI18n(this::getTranslation, "%sB".formatted(maxFileSizeInBytes));
		i18n.getAddFiles().setOne(getTranslation("view.taskChainView.upload.addFiles"));
		upload.setI18n(i18n);
		upload.addFileRejectedListener(event ->
		{
			// Rejections (a second file or an oversized one) show the upload component's own
			// message.
			displayErrorNotification(event.getErrorMessage(), null, 5000);
		});
		upload.addSucceededListener(event ->
		{
			try
			{
				setupTaskChain(new InputStreamReader(buffer.getInputStream()), event.getFileName());
			}
			catch (IOException e)
			{
				// Clearing the file list lets the user upload a corrected template; with max files
				// set to 1 a failed file would otherwise block new ones.
				upload.clearFileList();
				LOG.error("Failed parsing task chain template ({})", event.getFileName(), e);
				displayErrorNotification(getTranslation("view.taskChainView.taskChainParsingFailed"), e, 10000);
			}
		});

		return upload;
	}

	/**
	 * Order matters: the editor receives the raw text first, then parsing sets taskChain, which
	 * setTitle and initSteps both read; the chain runs at once only when the view is already on
	 * screen, otherwise onAttach starts it.
	 */
	private void setupTaskChain(final Reader reader, final String templateName) throws IOException
	{
		String template = IOUtils.toString(reader);
		createTemplateSection(template);
		taskChain = TaskChain.parse(template);
		setTitle(templateName);
		initSteps();
		if (isAttached())
		{
			run();
		}
	}

	private void createTemplateSection(final String param)
	{
		templateArea.setValue(param);
		// Being attached means the editor and its buttons were built by an earlier call, so only
		// the text is replaced and the controls are not added twice.
		if (templateArea.isAttached())
		{
			return;
		}
		templateArea.setWidth("60%");
		templateArea.setMinWidth("10%");
		templateArea.setMaxWidth("95%");
		templateArea.setVisible(false);
		templateArea.getStyle().set("resize", "both"); // Allow resizing in both directions
		templateArea.getStyle().set("overflow", "auto"); // Ensure content adjusts smoothly

		Button displayTemplateButton = new Button(getTranslation("view.taskChainView.editTemplate"));
		Button saveTemplateButton = new Button(getTranslation("common.save"));
		Button rerunButton = new Button(getTranslation("view.taskChainView.rerun"));

		displayTemplateButton.addClickListener(e ->
		{
			templateArea.setVisible(!templateArea.isVisible());
			// The save button is shown only while the editor is open.
			saveTemplateButton.setVisible(templateArea.isVisible());
			displayTemplateButton.setText(templateArea.isVisible() ? getTranslation("view.taskChainView.hideTemplate") : getTranslation("view.taskChainView.editTemplate"));
		});
		saveTemplateButton.setVisible(false);
		saveTemplateButton.addClickListener(e ->
		{
			// Redo task chain setup
			try
			{
				// Re-parses the edited text under the current title; if it parses, the steps are
				// rebuilt and the chain runs again at once because the view is attached.
				setupTaskChain(new StringReader(templateArea.getValue()), title);
				Notification.show(getTranslation("view.taskChainView.taskChainUpdated"), 2000,
					Notification.Position.MIDDLE
				);
				templateArea.setVisible(false);
				displayTemplateButton.setText(getTranslation("view.taskChainView.editTemplate"));
				saveTemplateButton.setVisible(false);
			}
			catch (IOException ex)
			{
				LOG.error("Failed parsing task chain template ({})", title, ex);
				displayErrorNotification(getTranslation("view.taskChainView.taskChainParsingFailed"), ex, 10000);
			}
		});

		rerunButton.addClickListener(e ->
		{
			// Redo task chain setup
			initSteps();
			run();
		});
		rerunButton.addThemeVariants(ButtonVariant.LUMO_ERROR);
		HorizontalLayout buttonLayout = new HorizontalLayout(displayTemplateButton, saveTemplateButton, rerunButton);

		add(
			templateArea,
			buttonLayout
		);
	}

	private void run()
	{
		// The UI is captured on the request thread because UI.getCurrent() is not available on the
		// background thread that runs the chain.
		final UI ui = UI.getCurrent();
		ioProvider = new VaadinInputOutputProvider(ui, stepComponents, stepValues, progressBar);
		// The current context is passed along so the async task runs with it.
		asyncRunner.run(() -> runTaskChain(ui), ContextUtils.getContext());
	}

	/**
	 * Runs on the background thread, so every UI change goes through ui.access; a cancelled run
	 * surfaces as InterruptedException and is only logged, while other runtime failures show a
	 * notification.
	 */
	private void runTaskChain(final UI ui)
	{
		try
		{
			taskChainRunner.run(taskChain, ioProvider);
			ui.access(() ->
			{
				Span span = new Span(getTranslation("view.taskChainView.executionComplete"));
				span.addClassNames("font-bold", "text-m");
				taskChainComponentLayout.add(span);
			});
		}
		catch (InterruptedException e)
		{
			LOG.info("Task chain run was cancelled");
		}
		catch (RuntimeException e)
		{
			LOG.error("Task chain run failed", e);
			ui.access(() ->
				displayErrorNotification(getTranslation("view.taskChainView.taskChainRunFailed"), e, 5000));
		}
	}

	/**
	 * With an exception its message appears on a second line under the text; without one only the
	 * text is shown, for the given duration instead of the default 2000 ms.
	 */
	private static void displayErrorNotification(final String text, final Exception e, final int durationInMillis)
	{
		final Notification notification = createGenericErrorNotification();
		notification.setDuration(durationInMillis);
		if (e != null)
		{
			notification.add(new Div(new Text(text), new HtmlComponent("br"), new Text(e.getMessage())));
		}
		else
		{
			notification.setText(text);
		}
		notification.open();
	}

	private void setTitle(final String template)
	{
		// The chain's own name wins; otherwise the resource name or uploaded file name is used.
		title = taskChain.name() != null ? taskChain.name() : template;
		// Only updates the surrounding header when the view already sits inside a BaseLayout;
		// before attach there is no parent and only the page title changes.
		getParent().ifPresent(parent ->
		{
			if (parent instanceof BaseLayout baseLayout)
			{
				baseLayout.updateTitle(title);
			}
		});
	}

	private void initSteps()
	{
		// The progress bar starts hidden and indeterminate for each run.
		progressBar.setIndeterminate(true);
		progressBar.setVisible(false);
		add(progressBar);
		// The step container is added only once; later calls just empty it.
		if (!taskChainComponentLayout.isAttached())
		{
			add(taskChainComponentLayout);
		}
		taskChainComponentLayout.removeAll();
		stepComponents.clear();
		// Pending futures are failed before the map is cleared, so a run still waiting on an old
		// step stops instead of hanging.
		stepValues.values().forEach(v -> v.completeExceptionally(new InterruptedException("Task chain cancelled")));
		stepValues.clear();
		for (final Step step : taskChain.steps())
		{
			createComponent(step).ifPresent(component ->
			{
				// Components start hidden, and steps that yield no component get no stepComponents
				// entry.
				component.setVisible(false);
				taskChainComponentLayout.add(component);
				stepComponents.put(step, component);
			});
		}
	}

	private Optional<Component> createComponent(final Step step)
	{
		// Only the input, print and output step types get a component; any other type is left
		// without one.
		Optional<Component> component = switch (step.type())
		{
			case "input" -> createInput(step);
			case "print" -> Optional.of(new TaskChainPrintComponent(parsePrintLabel(step)));
			case "output" -> Optional.of(createFileDownloadWrapper(step));
			default -> Optional.empty();
		};
		return component;
	}

	private static FileDownloadWrapper createFileDownloadWrapper(final Step step)
	{
		FileDownloadWrapper downloadWrapper = new FileDownloadWrapper(new StreamResource("dummy", () -> null));
		// The download button carries the step label from parseLabel.
		downloadWrapper.wrapComponent(new Button(parseLabel(step)));
		return downloadWrapper;
	}

	private Optional<Component> createInput(final Step step)
	{
		// Mode defaults to "user": "hidden" yields no component and registers no future here, and
		// "display" shows the step like a print step.
		String mode = Optional.ofNullable(step.properties().get("mode")).map(Object::toString).orElse("user");
		if ("hidden".equals(mode))
		{
			return Optional.empty();
		}
		else if ("display".equals(mode))
		{
			return Optional.of(new TaskChainPrintComponent(parsePrintLabel(step)));
		}

		// A missing input_type makes orElseThrow throw NoSuchElementException, and an unknown one
		// throws IllegalArgumentException, both aborting initSteps.
		Component component = switch (step.getString("input_type").orElseThrow())
		{
			case "text" -> createTextInput(step);
			case "boolean" -> createBooleanInput(step);
			case "integer" -> createIntegerInput(step);
			case "number" -> createNumberInput(step);
			case "file" -> createFileInput(step);
			default -> throw new IllegalArgumentException(
				"Unknown input type: " + step.properties().get("input_type")
			);
		};
		return Optional.of(component);
	}

	private Component createTextInput(final Step step)
	{
		final Optional<String> defaultValue = step.getString("default");
		// Options must be strings; String.class::cast throws ClassCastException on anything else.
		final List<String> options = parseOptions(step, String.class::cast);
		if (!options.isEmpty())
		{
			return createSelectInput(
				step,
				options,
				defaultValue
			);
		}
		else
		{
			TextField field = new TextField(parseLabel(step));
			// Without min and max the text must hold at least 1 and at most Integer.MAX_VALUE
			// characters.
			field.setMinLength(step.getInt("min").orElse(1));
			field.setMaxLength(step.getInt("max").orElse(Integer.MAX_VALUE));
			step.description().ifPresent(field::setTooltipText);
			defaultValue.ifPresent(field::setValue);

			return createSubmitAwareComponent(step, field);
		}
	}

	private Component createBooleanInput(final Step step)
	{
		// Unticked is false by default; since Boolean false is neither null nor "", it can be
		// submitted as "false".
		final Checkbox field = new Checkbox(
			parseLabel(step),
			step.getBoolean("default").orElse(false)
		);
		step.description().ifPresent(field::setTooltipText);

		return createSubmitAwareComponent(step, field);
	}

	private Component createIntegerInput(final Step step)
	{
		// Each option must already be an Integer, e.g. options [1, 2.5] throws ClassCastException
		// on 2.5.
		final List<Integer> options = parseOptions(step, Integer.class::cast);
		if (!options.isEmpty())
		{
			return createSelectInput(step, options, step.getInt("default"));
		}
		else
		{
			IntegerField field = new IntegerField(parseLabel(step));
			step.getInt("min").ifPresent(field::setMin);
			step.getInt("max").ifPresent(field::setMax);
			step.description().ifPresent(field::setTooltipText);

			return createSubmitAwareComponent(step, field);
		}
	}

	private Component createNumberInput(final Step step)
	{
		// Each option must already be a Double instance, or the cast throws ClassCastException.
		final List<Double> options = parseOptions(step, Double.class::cast);
		if (!options.isEmpty())
		{
			return createSelectInput(step, options, step.getDouble("default"));
		}
		else
		{
			NumberField field = new NumberField(parseLabel(step));
			step.getDouble("min").ifPresent(field::setMin);
			step.getDouble("max").ifPresent(field::setMax);
			step.description().ifPresent(field::setTooltipText);

			return createSubmitAwareComponent(step, field);
		}
	}

	/**
	 * Shared by text, integer and number steps that list options; the default is applied only when
	 * present, so otherwise the select starts empty and cannot be submitted.
	 */
	private <T> Component createSelectInput(
		final Step step,
		final List<T> options,
		final Optional<T> defaultValue)
	{
		Select<T> field = new Select<>();
		field.setItems(options);
		defaultValue.ifPresent(field::setValue);
		field.setLabel(parseLabel(step));
		step.description().ifPresent(field::setTooltipText);
		field.setWidth("250px");

		return createSubmitAwareComponent(step, field);
	}

	private Component createFileInput(final Step step)
	{
		MultiFileMemoryBuffer buffer = new MultiFileMemoryBuffer();
		Upload upload = new Upload(buffer);
		upload.getStyle().set("overflow", "unset");
		upload.setMaxFiles(1);
		// The step's max is a byte limit here, defaulting to 10485760 bytes (10 MiB).
		int maxFileSizeInBytes = step.getInt("max").orElse(1024 * 1024 * 10); // 10mb default
		upload.setMaxFileSize(maxFileSizeInBytes);
		UploadI18N i18n = UploadI18nFactory.getI18n(this::getTranslation, "%sB".formatted(maxFileSizeInBytes));
		i18n.getAddFiles().setMany(parseLabel(step));
		i18n.getAddFiles().setOne(parseLabel(step));
		upload.setI18n(i18n);
		upload.addFileRejectedListener(event ->
		{
			String errorMessage = event.getErrorMessage();
			Notification notification =
				Notification.show(errorMessage, 5000,
					Notification.Position.MIDDLE
				);
			notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
		});
		// The future is registered while the step is being built, before any upload, so the runner
		// can wait on it.
		CompletableFuture<Value> future = new CompletableFuture<>();
		stepValues.put(step, future);
		upload.addSucceededListener(event ->
		{
			String fileName = event.getFileName();
			InputStream inputStream = buffer.getInputStream(fileName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The file is gzipped into memory, and the future completes with its name and
			// compressed bytes; an IO failure is rethrown as TaskChainException and the future
			// stays pending.
			try (GZIPOutputStream out = new GZIPOutputStream(baos))
			{
				IOUtils.copy(inputStream, out);
			}
			catch (IOException e)
			{
				throw new TaskChainException("Failed uploading file", e);
			}
			future.complete(new NamedValue(fileName, new GzipValue(baos.toByteArray())));
		});

		return upload;
	}

	/**
	 * Wraps a field with a Submit button whose click completes the step's future exactly once,
	 * since the field and button are then disabled.
	 */
	private Component createSubmitAwareComponent(
		final Step step,
		final AbstractField<?, ?> field)
	{
		HorizontalLayout inputLayout = new HorizontalLayout();
		inputLayout.setAlignItems(FlexComponent.Alignment.END);
		CompletableFuture<Value> future = new CompletableFuture<>();
		stepValues.put(step, future);
		Button button = new Button("Submit");
		// Enter blurs the field first so its pending value is committed before the simulated
		// button click reaches the server.
		Shortcuts.addShortcutListener(field, event ->
		{
			if (field instanceof Focusable focusable)
			{
				focusable.blur();
			}
			button.clickInClient();
		}, Key.ENTER).listenOn(field);
		button.addClickListener(e ->
		{
			// Rejects null, the empty string, or a field the client marked invalid, such as an
			// IntegerField below its min.
			if (field.getValue() == null || "".equals(field.getValue()) || field.getElement().getProperty("invalid", false))
			{
				displayErrorNotification(getTranslation("view.taskChainView.invalidValue"), null, 2000);
			}
			else
			{
				// Every field type is sent as text, e.g. an IntegerField holding 42 completes with
				// StringValue("42").
				future.complete(new StringValue(field.getValue().toString()));
				field.setEnabled(false);
				button.setEnabled(false);
			}
		});
		inputLayout.add(field, button);
		return inputLayout;
	}

	private static Notification createGenericErrorNotification()
	{
		final Notification notification = new Notification();
		notification.setDuration(2000);
		notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
		notification.setPosition(Notification.Position.MIDDLE);
		return notification;
	}

	private static <T> List<T> parseOptions(final Step step, final Function<Object, T> converter)
	{
		// A missing or non-list "options" gives an empty list, which the input builders take to
		// mean a plain field.
		final Object options = step.properties().get("options");
		final List<T> results = new ArrayList<>();
		if (options != null && options instanceof List<?> list)
		{
			for (Object option : list)
			{
				results.add(converter.apply(option));
			}
		}
		return results;
	}

	/**
	 * Tries to figure out best label to display for the print step.
	 * Prioritizes:
	 * 1. Step description
	 * 2. Step name
	 * 3. Step id
	 *
	 * @param step the step
	 * @return label
	 */
	private static String parsePrintLabel(final Step step)
	{
		// When description, name and id are all absent this returns null and the print component
		// has no label.
		if (step.description().isPresent())
		{
			return step.description().get();
		}
		else if (step.name() != null)
		{
			return step.name();
		}
		else if (step.id() != null)
		{
			return step.id();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Tries to figure out best label to use for the step input.
	 * Prioritizes:
	 * 1. Step name
	 * 2. Step id
	 * 3. Input type (guessed by converting the type to capitalized string, e.g. "text" -> "Text").
	 * 4. Step type (last resort, e.g. "input", "output")
	 *
	 * @param step the step
	 * @return label
	 */
	private static String parseLabel(final Step step)
	{
		if (step.name() != null)
		{
			return step.name();
		}
		else if (step.id() != null)
		{
			return step.id();
		}

		// Example: with no name or id and input_type "integer" the label is "Integer"; with
		// input_type absent or empty it is the step type, e.g. "output".
		return step.getString("input_type")
			.filter(s -> s != null && !s.isEmpty())
			.map(s -> s.substring(0, 1).toUpperCase() + s.substring(1))
			.orElse(step.type());
	}
}
