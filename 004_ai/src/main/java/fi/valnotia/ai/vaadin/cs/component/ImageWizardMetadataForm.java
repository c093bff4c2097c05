/*
 * Collects the settings for an image generation request in a Vaadin layout and exposes them as one
 * ImageWizardMetadata record through getValue and setValue. The constructor resolves a default
 * model from the models the optional ImageModelConfiguration allows, builds and lays out the
 * fields, then calls reset. Changes to model, enhance, image count, filetype or keep seed call
 * updateVisibleFields, which uses the selected model to decide visibility, item lists and forced
 * values, with an AtomicBoolean guard against re-entry. Uploaded input images are kept in one list
 * that the upload receiver fills, the remove listener prunes, resetImageInput clears and getValue
 * copies.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.upload.Upload;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.model.Flux;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.ImageModelConfiguration;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.form.AiFileDialog;
import fi.valnotia.ai.vaadin.cs.component.i18n.UploadI18nFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Implements HasValueGetterSetter so callers can read and write the whole form as a single record
 * instead of touching each field.
 */
public class ImageWizardMetadataForm extends VerticalLayout implements HasValueGetterSetter<ImageWizardMetadataForm.ImageWizardMetadata> {

    private static final long serialVersionUID = 1L;

    /**
     * The GPT names are matched as prefixes with startsWith, so they also match model keys that
     * carry a quality suffix such as "gpt-image-2-low"; the Gemini names are matched exactly with
     * equals.
     */
    private static final String GPT_IMAGE_1_5 = "gpt-image-1.5";
    private static final String GPT_IMAGE_2 = "gpt-image-2";
    private static final String GEMINI_3_IMAGE = "gemini-3-pro-image";
    private static final String GEMINI_2_5_IMAGE = "gemini-2.5-flash-image";
    /**
     * LinkedHashMap keeps insertion order, so getFirstKey returns the first key put in the static
     * block ("1:1" here, "auto" in both GPT maps), and that key becomes the default aspect ratio.
     */
    protected static final Map<String, String> ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI = new LinkedHashMap<>();
    protected static final Map<String, String> ASPECT_RATIO_TRANSLATIONS_GPT = new LinkedHashMap<>();
    /**
     * Assigned in the static block as a copy of the GPT map taken after its four entries are
     * added, so it holds those four in order, followed by the two larger sizes.
     */
    protected static final Map<String, String> ASPECT_RATIO_TRANSLATIONS_GPT_IMAGE_2;
    /**
     * Each key is a model id sent on as the form's model value, and each value is a translation
     * key for its label; the insertion order sets the order of the model select and decides which
     * model getFirstAvailableModel falls back to.
     */
    protected static final Map<String, String> MODEL_NAME_TRANSLATIONS = new LinkedHashMap<>();
    protected static final Map<String, String> BACKGROUND_TRANSLATIONS = new LinkedHashMap<>();
    protected static final List<String> FILETYPES = List.of("png", "jpg", "webp");
    // Gemini models are not offered WebP output
    protected static final List<String> FILETYPES_GEMINI = List.of("png", "jpg");
    protected static final String[] SUPPORTED_INPUT_FILETYPES = new String[] {"image/png", "image/jpeg", "image/webp"};
    /**
     * Enforced both by the count field's min and max and by its change listener, which also clamps
     * typed values.
     */
    protected static final int MAX_NUM_IMAGES = 4;
    /**
     * Used as the upload's max file count; setEnabled swaps it for 0 to stop new uploads while the
     * form is disabled.
     */
    protected static final int MAX_NUM_INPUT_IMAGES = 3;

    static {
        ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI.put("1:1", "component.imageMetadata.aspectRatio.square");
        ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI.put("9:16", "component.imageMetadata.aspectRatio.tall");
        ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI.put("16:9", "component.imageMetadata.aspectRatio.wide");
        ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI.put("2:3", "component.imageMetadata.aspectRatio.portrait");
        ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI.put("3:2", "component.imageMetadata.aspectRatio.landscape");
        ASPECT_RATIO_TRANSLATIONS_GPT.put("auto", "component.imageMetadata.aspectRatio.auto");
        ASPECT_RATIO_TRANSLATIONS_GPT.put("1024x1024", "component.imageMetadata.aspectRatio.square");
        ASPECT_RATIO_TRANSLATIONS_GPT.put("1024x1536", "component.imageMetadata.aspectRatio.portrait");
        ASPECT_RATIO_TRANSLATIONS_GPT.put("1536x1024", "component.imageMetadata.aspectRatio.landscape");
        // The copy is made here, after the GPT map is filled, so the four GPT sizes come before
        // the 2k and 4k entries and "auto" stays the first key.
        ASPECT_RATIO_TRANSLATIONS_GPT_IMAGE_2 = new LinkedHashMap<>(ASPECT_RATIO_TRANSLATIONS_GPT);
        ASPECT_RATIO_TRANSLATIONS_GPT_IMAGE_2.put("2560x1440", "component.imageMetadata.aspectRatio.2k");
        ASPECT_RATIO_TRANSLATIONS_GPT_IMAGE_2.put("3840x2160", "component.imageMetadata.aspectRatio.4k");
        MODEL_NAME_TRANSLATIONS.put(OpenAi.GPT_IMAGE_1.name() + "-high", "component.imageMetadata.model.gpt-1.high");
        MODEL_NAME_TRANSLATIONS.put(OpenAi.GPT_IMAGE_1.name() + "-medium", "component.imageMetadata.model.gpt-1.medium");
        MODEL_NAME_TRANSLATIONS.put(OpenAi.GPT_IMAGE_1.name() + "-low", "component.imageMetadata.model.gpt-1.low");
        MODEL_NAME_TRANSLATIONS.put("gpt-image-1.5-high", "component.imageMetadata.model.gpt-1.5.high");
        MODEL_NAME_TRANSLATIONS.put("gpt-image-1.5-medium", "component.imageMetadata.model.gpt-1.5.medium");
        MODEL_NAME_TRANSLATIONS.put("gpt-image-1.5-low", "component.imageMetadata.model.gpt-1.5.low");
        MODEL_NAME_TRANSLATIONS.put("gpt-image-2-high", "component.imageMetadata.model.gpt-2.high");
        MODEL_NAME_TRANSLATIONS.put("gpt-image-2-medium", "component.imageMetadata.model.gpt-2.medium");
        MODEL_NAME_TRANSLATIONS.put("gpt-image-2-low", "component.imageMetadata.model.gpt-2.low");
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_1_1_PRO_ULTRA.name(), "component.imageMetadata.model.ultra");
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_1_1_PRO.name(), "component.imageMetadata.model.pro");
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_DEV.name(), "component.imageMetadata.model.dev");
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_SCHNELL.name(), "component.imageMetadata.model.schnell");
        MODEL_NAME_TRANSLATIONS.put(GEMINI_3_IMAGE, "component.imageMetadata.model.gemini-3-pro-image");
        MODEL_NAME_TRANSLATIONS.put(GEMINI_2_5_IMAGE, "component.imageMetadata.model.gemini-2.5-flash-image");
        BACKGROUND_TRANSLATIONS.put("auto", "component.imageMetadata.background.auto");
        BACKGROUND_TRANSLATIONS.put("opaque", "component.imageMetadata.background.opaque");
        BACKGROUND_TRANSLATIONS.put("transparent", "component.imageMetadata.background.transparent");
    }

    /**
     * Shared by the upload receiver, the file-removed listener, resetImageInput and getValue; it
     * holds the bytes of every uploaded input image in memory until cleared.
     */
    protected final List<AiFile> uploadedInputFiles = new ArrayList<>();
    /**
     * Set while updateVisibleFields runs, so listeners fired by its own setValue calls return at
     * once instead of recursing.
     */
    protected final AtomicBoolean isUpdatingVisibleFields = new AtomicBoolean(false);
    protected final InputWithTooltip<Select<String>> modelSelect = new InputWithTooltip<>(new Select<>(), getTranslation("component.imageMetadata.model"),
            getTranslation("component.imageMetadata.model.tooltip"));
    protected final InputWithTooltip<IntegerField> imageCountField = new InputWithTooltip<>(new IntegerField(), getTranslation("component.imageMetadata.imageCount"),
            getTranslation("component.imageMetadata.imageCount.tooltip"));
    /**
     * Starts with the Flux/Gemini ratios; reset and updateVisibleFields replace the items with the
     * set for the selected model.
     */
    protected final InputWithTooltip<SelectWithTranslations<String>> aspectRatioSelect = new InputWithTooltip<>(new SelectWithTranslations<>(ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI),
            getTranslation("component.imageMetadata.aspectRatio"),
            getTranslation("component.imageMetadata.aspectRatio.tooltip"));
    protected final InputWithTooltip<Select<String>> filetypeSelect = new InputWithTooltip<>(new Select<>(), getTranslation("component.imageMetadata.filetype"),
            getTranslation("component.imageMetadata.filetype.tooltip"));
    protected final InputWithTooltip<Button> fileInputButton = new InputWithTooltip<>(new Button(), getTranslation("component.imageMetadata.fromFile"),
            getTranslation("component.imageMetadata.fromFile.tooltip"));
    protected final InputWithTooltip<SelectWithTranslations<String>> backgroundSelect = new InputWithTooltip<>(new SelectWithTranslations<>(BACKGROUND_TRANSLATIONS),
            getTranslation("component.imageMetadata.background"), getTranslation("component.imageMetadata.background.tooltip"));
    /**
     * Enhance starts checked and keep seed unchecked, the same values reset restores.
     */
    protected final Checkbox enhanceCheckbox = new Checkbox(true);
    protected final Checkbox keepSeedCheckbox = new Checkbox(false);
    /**
     * The receiver reads the whole stream into a byte array and appends it as an AiFile; the
     * checked IOException is wrapped in UncheckedIOException because the lambda cannot throw it.
     */
    protected final InputWithTooltip<Upload> imageInputUpload = new InputWithTooltip<>(new Upload(event -> {
        try {
            var in = event.getInputStream();
            byte[] data = in.readAllBytes();

            AiFile aiFile = new AiFile(data, event.getContentType(), event.getFileName());
            uploadedInputFiles.add(aiFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }), getTranslation("component.imageMetadata.inputImages"), getTranslation("component.imageMetadata.inputImages.tooltip"));

    protected final InputWithTooltip<TextArea> contextField = new InputWithTooltip<>(new TextArea(), getTranslation("component.imageMetadata.context"), getTranslation("component.imageMetadata.context.tooltip"));
    protected final Checkbox rawModeCheckbox = new Checkbox(false);
    protected final ImageWizardStyleSelect styleSelect = new ImageWizardStyleSelect();
    /**
     * Passed to a new AiFileDialog on each click of the file input button; files picked there go
     * to this callback and never into uploadedInputFiles.
     */
    protected final Consumer<AiFile> fileInputCallback;
    /**
     * Resolved once in the constructor and reused by every reset, so it is always a model that
     * passed isModelAvailable, or the Flux dev fallback.
     */
    protected final String defaultModel;
    /**
     * May be null, in which case isModelAvailable treats every model as available.
     */
    protected final ImageModelConfiguration imageModelConfiguration;

    /**
     * Each shorter constructor delegates to the three-argument one, with Flux dev as the requested
     * default and no configuration unless one is given.
     */
    public ImageWizardMetadataForm(Consumer<AiFile> fileInputCallback) {
        this(fileInputCallback, Flux.FLUX_DEV.name(), null);
    }

    public ImageWizardMetadataForm(Consumer<AiFile> fileInputCallback, ImageModelConfiguration imageModelConfiguration) {
        this(fileInputCallback, Flux.FLUX_DEV.name(), imageModelConfiguration);
    }

    public ImageWizardMetadataForm(Consumer<AiFile> fileInputCallback, String defaultModel) {
        this(fileInputCallback, defaultModel, null);
    }

    public ImageWizardMetadataForm(Consumer<AiFile> fileInputCallback, String defaultModel, ImageModelConfiguration imageModelConfiguration) {
        this.fileInputCallback = fileInputCallback;
        this.imageModelConfiguration = imageModelConfiguration;
        // imageModelConfiguration must already be assigned here because isModelAvailable reads it,
        // and addComponents must come after this line because reset uses defaultModel; a null or
        // disallowed request falls back to getFirstAvailableModel.
        this.defaultModel = (defaultModel != null && isModelAvailable(defaultModel)) ? defaultModel : getFirstAvailableModel();
        addComponents();
        setPadding(false);
    }

    public void initStyleDbValues(ImageStyleRepository imageStyleRepository, UserProfileService userProfileService) {
        styleSelect.initDb(imageStyleRepository, userProfileService);
    }

    /**
     * Setting the model and count fires their listeners, which already run updateVisibleFields;
     * the explicit call at the end still derives visibility when no setter changed a value and so
     * fired no listener.
     */
    public void reset() {
        enhanceCheckbox.setValue(true);
        modelSelect.getInputField().setValue(defaultModel);
        imageCountField.getInputField().setValue(1);

        // The aspect ratio items and value come from defaultModel directly, so they match the
        // model even before updateVisibleFields runs.
        var aspectRatioTranslations = aspectRatioTranslationsFor(defaultModel);
        aspectRatioSelect.getInputField().setItems(aspectRatioTranslations);
        aspectRatioSelect.getInputField().setValue(getFirstKey(aspectRatioTranslations));
        // Gemini models get the list without webp; "png" is in both lists, so the next line always
        // picks a listed item.
        filetypeSelect.getInputField().setItems(isGeminiImageModel(defaultModel) ? FILETYPES_GEMINI : FILETYPES);
        filetypeSelect.getInputField().setValue("png");
        backgroundSelect.getInputField().setValue("auto");
        keepSeedCheckbox.setValue(false);
        // A null value clears any style chosen before.
        styleSelect.setValue(null);
        resetImageInput();
        contextField.getInputField().clear();
        rawModeCheckbox.setValue(false);
        updateVisibleFields();
    }

    @Override
    public void setEnabled(boolean enabled) {
        enhanceCheckbox.setEnabled(enabled);
        modelSelect.setEnabled(enabled);
        imageCountField.setEnabled(enabled);
        aspectRatioSelect.setEnabled(enabled);
        filetypeSelect.setEnabled(enabled);
        fileInputButton.setEnabled(enabled);
        backgroundSelect.setEnabled(enabled);
        keepSeedCheckbox.setEnabled(enabled);
        styleSelect.setEnabled(enabled);
        imageInputUpload.getInputField().setMaxFiles(enabled ? MAX_NUM_INPUT_IMAGES : 0);
        contextField.setEnabled(enabled);
        rawModeCheckbox.setEnabled(enabled);
    }

    @Override
    public ImageWizardMetadata getValue() {
        // The record holds imageCount as an int, so an empty count field is reported as 1.
        // List.copyOf gives an unmodifiable snapshot that later uploads or removals do not change.
        Integer imageCount = imageCountField.getInputField().getValue();
        return new ImageWizardMetadata(enhanceCheckbox.getValue(), modelSelect.getInputField().getValue(), imageCount != null ? imageCount : 1,
                aspectRatioSelect.getInputField().getValue(),
                filetypeSelect.getInputField().getValue(),
                backgroundSelect.getInputField().getValue(), keepSeedCheckbox.getValue(), styleSelect.getValue(), List.copyOf(uploadedInputFiles),
                contextField.getInputField().getValue(),
                rawModeCheckbox.getValue());
    }

    /**
     * A null record resets the form; a non-null record sets every field except the uploaded input
     * images, which keep whatever uploadedInputFiles already holds.
     */
    @Override
    public void setValue(ImageWizardMetadata value) {
        if(value == null) {
            reset();
            return;
        }

        enhanceCheckbox.setValue(value.enhance());
        // Setting the model first fires updateVisibleFields, which swaps the aspect ratio and
        // filetype items for that model before the record's own values are applied below.
        modelSelect.getInputField().setValue(value.model());
        imageCountField.getInputField().setValue(value.imageCount());
        aspectRatioSelect.getInputField().setValue(value.aspectRatio());
        filetypeSelect.getInputField().setValue(value.filetype());
        backgroundSelect.getInputField().setValue(value.background());
        keepSeedCheckbox.setValue(value.keepSeed());
        styleSelect.setValue(value.imageStyle());
        contextField.getInputField().setValue(value.context());
        rawModeCheckbox.setValue(value.rawMode());
        // Re-derives visibility and forced values once all record values are in place, since
        // listener runs during the setters saw only part of them.
        updateVisibleFields();
    }

    /**
     * Fields are configured and their listeners attached before reset, so reset's setValue calls
     * already drive updateVisibleFields.
     */
    protected void addComponents() {
        setSizeFull();
        addMetadataForm();
        reset();
    }

    protected void addMetadataForm() {
        initModelSelect();
        initImageCount();
        aspectRatioSelect.setWidthFull();
        backgroundSelect.setWidthFull();
        initFiletype();
        initFileInput();
        initKeepSeed();
        initRawMode();
        initImageUpload();
        initEnhance();
        contextField.setWidthFull();
        contextField.setMaxHeight(5, Unit.EM);
        initFormLayout();
    }

    /**
     * One column below 300px, two columns from 300px and four from 600px; at four columns the
     * model select takes half a row and the upload and context fields take a full row each.
     */
    protected void initFormLayout() {
        var generalFieldsLayout = new FormLayout(modelSelect, imageCountField, aspectRatioSelect, filetypeSelect,
                fileInputButton, backgroundSelect, enhanceCheckbox, keepSeedCheckbox, rawModeCheckbox, imageInputUpload, contextField, styleSelect);
        generalFieldsLayout.setWidthFull();
        generalFieldsLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1), new FormLayout.ResponsiveStep("300px", 2),
                new FormLayout.ResponsiveStep("600px", 4));
        generalFieldsLayout.setColspan(modelSelect, 2);
        generalFieldsLayout.setColspan(enhanceCheckbox, 2);
        generalFieldsLayout.setColspan(keepSeedCheckbox, 2);
        generalFieldsLayout.setColspan(rawModeCheckbox, 2);
        generalFieldsLayout.setColspan(imageInputUpload, 4);
        generalFieldsLayout.setColspan(contextField, 4);
        generalFieldsLayout.setColspan(styleSelect, 2);
        add(generalFieldsLayout);
    }

    protected void initFileInput() {
        fileInputButton.getInputField().setText(getTranslation("component.imageMetadata.fromFile"));
        enhanceCheckbox.setWidthFull();
        // A new dialog is built on every click, accepting the same MIME types as the upload field.
        fileInputButton.getInputField().addClickListener(e -> {
            var fileDialog = new AiFileDialog(fileInputCallback, SUPPORTED_INPUT_FILETYPES);
            fileDialog.open();
        });
    }

    protected void initEnhance() {
        enhanceCheckbox.setLabel(getTranslation("component.imageMetadata.enhance"));
        enhanceCheckbox.setTooltipText(getTranslation("component.imageMetadata.enhance.tooltip"));
        enhanceCheckbox.setWidthFull();
        enhanceCheckbox.addValueChangeListener(e -> updateVisibleFields());
    }

    protected void initModelSelect() {
        modelSelect.getInputField().setItems(getAvailableModels());
        // A model without an entry in the translation map uses its own name as the translation
        // key.
        modelSelect.getInputField().setItemLabelGenerator(model -> getTranslation(MODEL_NAME_TRANSLATIONS.getOrDefault(model, model)));
        modelSelect.setWidthFull();
        modelSelect.getInputField().addValueChangeListener(e -> {
            updateVisibleFields();
        });
    }

    protected void updateVisibleFields() {
        // Methods updateVisibleFields() and setValue() update each other's values and need to be
        // protected against loops or setting values to components and setting values back to this class.
        if (isUpdatingVisibleFields.getAndSet(true)) {
            return;
        }
        // Every decision below is derived from the model currently in the select, together with
        // the enhance checkbox.
        var selectedModel = modelSelect.getInputField().getValue();
        var isFluxUltra = Flux.FLUX_1_1_PRO_ULTRA.name().equals(selectedModel);
        var isGpt = isGptImageModel(selectedModel);
        var isGemini = isGeminiImageModel(selectedModel);
        var isEnhance = enhanceCheckbox.getValue();
        // Gemini image models generate a single image
        var isImageCountAvailable = !isGemini;
        // Gemini uses different supported formats than OpenAI/Flux; show only what the model can generate.
        var supportedFiletypes = isGemini ? FILETYPES_GEMINI : FILETYPES;
        // The selection is read before the items are replaced so it can be restored; for example
        // webp chosen for Flux becomes png after a switch to a Gemini model, since Gemini's list
        // has no webp.
        String selectedFiletype = filetypeSelect.getInputField().getValue();
        filetypeSelect.getInputField().setItems(supportedFiletypes);
        if (selectedFiletype != null && supportedFiletypes.contains(selectedFiletype)) {
            filetypeSelect.getInputField().setValue(selectedFiletype);
        } else {
            filetypeSelect.getInputField().setValue(supportedFiletypes.get(0));
        }

        // Raw mode is shown only for Flux 1.1 Pro Ultra and forced off for every other model, so
        // getValue never reports raw mode for them.
        rawModeCheckbox.setVisible(isFluxUltra);
        if (!isFluxUltra) {
            rawModeCheckbox.setValue(false);
        }

        // File input works only for Flux models
        fileInputButton.setVisible(!isGpt && !isGemini);

        // A null count is left as it is; for a Gemini model any other count, such as 3, becomes 1.
        if (!isImageCountAvailable && imageCountField.getInputField().getValue() != null && imageCountField.getInputField().getValue() != 1) {
            imageCountField.getInputField().setValue(1);
        }

        // Keep seed works only for Flux models
        boolean keepSeedVisible = !isGpt && !isGemini && imageCountField.getInputField().getValue() != null && imageCountField.getInputField().getValue() == 1;
        keepSeedCheckbox.setVisible(keepSeedVisible);
        if (!keepSeedVisible && Boolean.TRUE.equals(keepSeedCheckbox.getValue())) {
            keepSeedCheckbox.setValue(false);
        }

        // Background selection is available for GPT image models with other than JPG output
        boolean isBackgroundSelectAvailable = isGpt && !"jpg".equals(filetypeSelect.getInputField().getValue());
        backgroundSelect.setVisible(isBackgroundSelectAvailable);
        if (!isBackgroundSelectAvailable) {
            backgroundSelect.getInputField().setValue("auto");
        }

        // Image input is only available for GPT and Gemini models
        imageInputUpload.setVisible(isGpt || isGemini);
        // Switching to a model without image input drops both the listed uploads and their
        // buffered bytes.
        if (!isGpt && !isGemini) {
            resetImageInput();
        }

        // A ratio valid for the new model is kept; otherwise the first key is used, for example
        // "16:9" from Flux becomes "auto" for a GPT model, and "3840x2160" becomes "auto" on a
        // switch from gpt-image-2 to gpt-image-1.5.
        var aspectRatioTranslations = aspectRatioTranslationsFor(selectedModel);
        var selectedAspectRatio = aspectRatioSelect.getInputField().getValue();
        aspectRatioSelect.getInputField().setItems(aspectRatioTranslations);
        if (aspectRatioTranslations.containsKey(selectedAspectRatio)) {
            aspectRatioSelect.getInputField().setValue(selectedAspectRatio);
        } else {
            aspectRatioSelect.getInputField().setValue(getFirstKey(aspectRatioTranslations));
        }

        // Style and context are only shown while enhance is checked, but their values are not
        // cleared when hidden.
        styleSelect.setVisible(isEnhance);

        contextField.setVisible(isEnhance);

        if (Boolean.TRUE.equals(keepSeedCheckbox.getValue()) && imageCountField.getInputField().getValue() != null &&
                imageCountField.getInputField().getValue() > 1) {
            imageCountField.getInputField().setValue(1);
        }

        // The count is hidden for Gemini models and while keep seed is checked; in both cases it
        // has already been set to 1 above.
        imageCountField.setVisible(isImageCountAvailable && !keepSeedCheckbox.getValue());

        // Enable all components
        setEnabled(true);
        // Cleared only at the end, so that the next user change can run the update again.
        isUpdatingVisibleFields.set(false);
    }

    protected void initImageCount() {
        imageCountField.setWidthFull();
        imageCountField.getInputField().setStepButtonsVisible(true);
        imageCountField.getInputField().setMin(1);
        imageCountField.getInputField().setMax(MAX_NUM_IMAGES);
        // A typed value such as 7 becomes 4, and 0 becomes 1; the clamping setValue fires this
        // listener again, so updateVisibleFields can run twice for one edit.
        imageCountField.getInputField().addValueChangeListener(e -> {
            if (e.getValue() != null && e.getValue() > MAX_NUM_IMAGES) {
                imageCountField.getInputField().setValue(MAX_NUM_IMAGES);
            } else if (e.getValue() != null && e.getValue() < 1) {
                imageCountField.getInputField().setValue(1);
            }
            updateVisibleFields();
        });
    }

    /**
     * Starts with all three types; updateVisibleFields later narrows the list for Gemini, and this
     * listener lets the background select react when jpg is chosen.
     */
    protected void initFiletype() {
        filetypeSelect.getInputField().setItems(FILETYPES);
        filetypeSelect.getInputField().setValue("png");
        filetypeSelect.getInputField().addValueChangeListener(e -> updateVisibleFields());
        modelSelect.setWidthFull();
    }

    protected void initKeepSeed() {
        keepSeedCheckbox.setLabel(getTranslation("component.imageMetadata.keepSeed"));
        keepSeedCheckbox.setTooltipText(getTranslation("component.imageMetadata.keepSeed.tooltip"));
        keepSeedCheckbox.addValueChangeListener(e -> updateVisibleFields());
    }

    /**
     * Raw mode has no listener, since its value affects no other field.
     */
    protected void initRawMode() {
        rawModeCheckbox.setLabel(getTranslation("component.imageMetadata.rawMode"));
        rawModeCheckbox.setTooltipText(getTranslation("component.imageMetadata.rawMode.tooltip"));
    }

    /**
     * The upload accepts the same MIME types and file count that setEnabled restores, with texts
     * built from this component's translations.
     */
    protected void initImageUpload() {
        imageInputUpload.getInputField().setMaxFiles(MAX_NUM_INPUT_IMAGES);
        imageInputUpload.getInputField().setAcceptedFileTypes(SUPPORTED_INPUT_FILETYPES);
        imageInputUpload.getInputField().setI18n(UploadI18nFactory.getI18n(this::getTranslation));
        imageInputUpload.setWidthFull();
        // Only uploadedInputFiles is updated here, so the list matches the files still shown in
        // the upload.
        imageInputUpload.getInputField().addFileRemovedListener(event -> {
            // Only the first entry with the removed file's name is dropped, so another upload
            // that shares the name stays.
            for (int i = 0; i < uploadedInputFiles.size(); i++) {
                if (uploadedInputFiles.get(i).fileName().equals(event.getFileName())) {
                    uploadedInputFiles.remove(i);
                    break;
                }
            }
        });
    }

    /**
     * Clears the upload's visible list and the buffered files together so they stay in step.
     */
    protected void resetImageInput() {
        imageInputUpload.getInputField().clearFileList();
        uploadedInputFiles.clear();
    }

    /**
     * Returns the first key in iteration order, which is insertion order for the LinkedHashMaps
     * used here, or null for an empty map.
     */
    private static <T> T getFirstKey(Map<T, ?> map) {
        return map.keySet().stream().findFirst().orElse(null);
    }

    /**
     * Keeps the order of MODEL_NAME_TRANSLATIONS, which is the order the model select shows.
     */
    protected List<String> getAvailableModels() {
        return MODEL_NAME_TRANSLATIONS.keySet().stream()
                .filter(this::isModelAvailable)
                .toList();
    }

    /**
     * Returns false only when the name falls in a model family whose flag the configuration lacks;
     * a name that matches no family is available. With a configuration set, modelName must not be
     * null, because startsWith is called on it.
     */
    protected boolean isModelAvailable(String modelName) {
        // If no configuration is provided, assume all models are available
        if (imageModelConfiguration == null) {
            return true;
        }

        boolean isFluxModel = modelName.startsWith(Flux.FLUX_DEV.name()) ||
                modelName.startsWith(Flux.FLUX_SCHNELL.name()) ||
                modelName.startsWith(Flux.FLUX_1_1_PRO.name()) ||
                modelName.startsWith(Flux.FLUX_1_1_PRO_ULTRA.name());

        if (isFluxModel) {
            if (!imageModelConfiguration.has(ImageModelConfiguration.ImageModel.FLUX)) {
                return false;
            }
        }

        // The GPT image 1 check excludes names starting with "gpt-image-1.5", so those are judged
        // only by the GPT_IMAGE_1_5 flag below.
        if (isGptImage1Model(modelName)) {
            if (!imageModelConfiguration.has(ImageModelConfiguration.ImageModel.GPT_IMAGE_1)) {
                return false;
            }
        }

        if (isGptImage15Model(modelName)) {
            if (!imageModelConfiguration.has(ImageModelConfiguration.ImageModel.GPT_IMAGE_1_5)) {
                return false;
            }
        }

        if (isGptImage2Model(modelName)) {
            if (!imageModelConfiguration.has(ImageModelConfiguration.ImageModel.GPT_IMAGE_2)) {
                return false;
            }
        }

        if (GEMINI_2_5_IMAGE.equals(modelName)) {
            if (!imageModelConfiguration.has(ImageModelConfiguration.ImageModel.GEMINI_2_5_IMAGE)) {
                return false;
            }
        }

        if (GEMINI_3_IMAGE.equals(modelName)) {
            if (!imageModelConfiguration.has(ImageModelConfiguration.ImageModel.GEMINI_3_IMAGE)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prefers Flux dev when it is listed, otherwise the first available model in map order; when
     * nothing is available it still returns Flux dev, which is then missing from the model select.
     */
    protected String getFirstAvailableModel() {
        List<String> availableModels = getAvailableModels();
        if (availableModels.isEmpty()) {
            return Flux.FLUX_DEV.name(); // Fallback
        }

        if (availableModels.contains(Flux.FLUX_DEV.name())) {
            return Flux.FLUX_DEV.name();
        }

        return availableModels.get(0);
    }

    /**
     * Aspect ratio translation keys depend on the selected model. Gemini models share the Flux set.
     */
    private static Map<String, String> aspectRatioTranslationsFor(String modelName) {
        // gpt-image-2 must be tested before the general GPT check, because isGptImageModel also
        // matches it and would return the smaller GPT set.
        if (isGptImage2Model(modelName)) {
            return ASPECT_RATIO_TRANSLATIONS_GPT_IMAGE_2;
        }
        if (isGptImageModel(modelName)) {
            return ASPECT_RATIO_TRANSLATIONS_GPT;
        }
        return ASPECT_RATIO_TRANSLATIONS_FLUX_GEMINI;
    }

    /**
     * A null name returns false; otherwise any name starting with one of the three GPT prefixes
     * matches, including names with a quality suffix.
     */
    public static boolean isGptImageModel(String modelName) {
        if (modelName == null) {
            return false;
        }
        return modelName.startsWith(OpenAi.GPT_IMAGE_1.name()) || modelName.startsWith(GPT_IMAGE_1_5) || modelName.startsWith(GPT_IMAGE_2);
    }

    private static boolean isGptImage1Model(String modelName) {
        return modelName != null && modelName.startsWith(OpenAi.GPT_IMAGE_1.name()) && !modelName.startsWith(GPT_IMAGE_1_5);
    }

    private static boolean isGptImage15Model(String modelName) {
        return modelName != null && modelName.startsWith(GPT_IMAGE_1_5);
    }

    private static boolean isGptImage2Model(String modelName) {
        return modelName != null && modelName.startsWith(GPT_IMAGE_2);
    }

    /**
     * Comparing with the constant on the left makes a null name return false instead of throwing.
     */
    public static boolean isGeminiImageModel(String modelName) {
        return GEMINI_3_IMAGE.equals(modelName) || GEMINI_2_5_IMAGE.equals(modelName);
    }

    /**
     * getValue fills inputFiles with an unmodifiable copy and reports an empty count as 1;
     * setValue ignores inputFiles.
     */
    public record ImageWizardMetadata(boolean enhance, String model, int imageCount, String aspectRatio, String filetype, String background, boolean keepSeed, String imageStyle,
            List<AiFile> inputFiles, String context,
            boolean rawMode) {
    }
}
