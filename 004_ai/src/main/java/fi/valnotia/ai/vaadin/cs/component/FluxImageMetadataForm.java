/*
 * Builds a Vaadin form that collects settings for a Flux image generation request: model, image
 * count, aspect ratio, output file type, prompt enhancement, seed reuse, raw mode, style and extra
 * context. The constructor lays out the fields and then applies defaults. Value-change listeners
 * keep dependent fields in step: raw mode follows the model, keep-seed follows a count of one,
 * style and context follow enhance, and keep-seed locks the count. getValue and setValue convert
 * between the field states and an ImageWizardMetadata record. The from-file button opens a dialog
 * that passes the chosen file to the callback supplied at construction.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.model.Flux;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.form.AiFileDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FluxImageMetadataForm extends VerticalLayout implements HasValueGetterSetter<FluxImageMetadataForm.ImageWizardMetadata> {

    private static final long serialVersionUID = 1;

    /**
     * Both maps keep insertion order, so the selects list their options in the order they are put
     * below; keys are the stored values and values are translation keys for the labels.
     */
    private static final Map<String, String> ASPECT_RATIO_TRANSLATIONS = new LinkedHashMap<>();
    private static final Map<String, String> MODEL_NAME_TRANSLATIONS = new LinkedHashMap<>();
    /**
     * Output file types are shown as plain text, since filetypeSelect has no label generator.
     */
    private static final List<String> FILETYPES = List.of("png", "jpg", "webp");
    /**
     * MIME types handed to AiFileDialog to limit which files can be picked as input.
     */
    private static final String[] SUPPORTED_INPUT_FILETYPES = new String[] {"image/png", "image/jpeg", "image/webp"};

    /**
     * Shared upper bound for the image count field's min/max and for its clamping listener.
     */
    private static final int MAX_NUM_IMAGES = 4;

    static {
        ASPECT_RATIO_TRANSLATIONS.put("9:16", "component.imageMetadata.aspectRatio.tall");
        ASPECT_RATIO_TRANSLATIONS.put("16:9", "component.imageMetadata.aspectRatio.wide");
        ASPECT_RATIO_TRANSLATIONS.put("1:1", "component.imageMetadata.aspectRatio.square");
        ASPECT_RATIO_TRANSLATIONS.put("2:3", "component.imageMetadata.aspectRatio.portrait");
        ASPECT_RATIO_TRANSLATIONS.put("3:2", "component.imageMetadata.aspectRatio.landscape");

        // Keys are enum constant names, so the model value travels through the form and record as
        // a String, not as a Flux.
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_1_1_PRO_ULTRA.name(), "component.imageMetadata.model.ultra");
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_1_1_PRO.name(), "component.imageMetadata.model.pro");
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_DEV.name(), "component.imageMetadata.model.dev");
        MODEL_NAME_TRANSLATIONS.put(Flux.FLUX_SCHNELL.name(), "component.imageMetadata.model.schnell");
    }

    private final Select<String> modelSelect = new Select<>();
    private final IntegerField imageCountField = new IntegerField();
    private final Select<String> aspectRatioSelect = new Select<>();
    private final Select<String> filetypeSelect = new Select<>();
    protected final Button fileInputButton = new Button();
    protected final Checkbox enhanceCheckbox = new Checkbox(true);
    protected final Checkbox keepSeedCheckbox = new Checkbox(false);
    private final TextArea contextField = new TextArea();
    private final FluxStyleSelect styleSelect = new FluxStyleSelect();
    protected final Checkbox rawModeCheckbox = new Checkbox(false);

    /**
     * The callback is read only inside the button's click lambda, so assigning it after
     * addComponents still works.
     */
    private final Consumer<AiFile> fileInputCallback;

    public FluxImageMetadataForm(Consumer<AiFile> fileInputCallback) {
        addComponents();

        this.fileInputCallback = fileInputCallback;
    }

    /**
     * Fills the style select from the repositories; the constructor does not do this, so callers
     * must invoke it before styles can be chosen.
     */
    public void initStyleDbValues(ImageStyleRepository imageStyleRepository, UserProfileService userProfileService) {
        styleSelect.initDb(imageStyleRepository, userProfileService);
    }

    /**
     * Each setValue that changes a value fires the listeners registered in the init methods, so
     * dependent states follow; for example FLUX_DEV disables and unchecks raw mode, and a count of
     * 1 enables keep-seed.
     */
    public void reset() {
        enhanceCheckbox.setValue(true);
        modelSelect.setValue(Flux.FLUX_DEV.name());
        imageCountField.setValue(1);
        aspectRatioSelect.setValue("1:1");
        filetypeSelect.setValue("png");
        keepSeedCheckbox.setValue(false);
        styleSelect.setValue(null);
        contextField.clear();
        rawModeCheckbox.setValue(false);
    }

    /**
     * Each dependent field is enabled only when the flag and its controlling condition both hold;
     * with a count of 2, keep-seed stays disabled even for enabled true.
     */
    public void setEnabled(boolean enabled) {
        enhanceCheckbox.setEnabled(enabled);
        modelSelect.setEnabled(enabled);
        imageCountField.setEnabled(enabled);
        aspectRatioSelect.setEnabled(enabled);
        filetypeSelect.setEnabled(enabled);
        fileInputButton.setEnabled(enabled);
        // Comparing via Integer.equals avoids unboxing when the field is empty.
        keepSeedCheckbox.setEnabled(enabled && Integer.valueOf(1).equals(imageCountField.getValue()));
        styleSelect.setEnabled(enabled && enhanceCheckbox.getValue());
        contextField.setEnabled(enabled && enhanceCheckbox.getValue());
        rawModeCheckbox.setEnabled(enabled && Flux.FLUX_1_1_PRO_ULTRA.name().equals(modelSelect.getValue()));
    }

    @Override
    public ImageWizardMetadata getValue() {
        // The record's imageCount is a primitive int, so the field's Integer is unboxed here; the
        // count listener replaces an empty field with 1.
        return new ImageWizardMetadata(enhanceCheckbox.getValue(), modelSelect.getValue(), imageCountField.getValue(), aspectRatioSelect.getValue(), filetypeSelect.getValue(), keepSeedCheckbox.getValue(), styleSelect.getValue(), contextField.getValue(), rawModeCheckbox.getValue());
    }

    @Override
    public void setValue(ImageWizardMetadata value) {
        // A null value restores the defaults instead of clearing every field.
        if (value == null) {
            reset();
            return;
        }
        // Raw mode is set after the model, because a change to a non-ULTRA model unchecks raw
        // mode; setting it earlier could lose the value. Keep-seed likewise follows the count,
        // whose listener sets its enabled state.
        enhanceCheckbox.setValue(value.enhance());
        modelSelect.setValue(value.model());
        imageCountField.setValue(value.imageCount());
        aspectRatioSelect.setValue(value.aspectRatio());
        filetypeSelect.setValue(value.filetype());
        keepSeedCheckbox.setValue(value.keepSeed());
        styleSelect.setValue(value.imageStyle());
        contextField.setValue(value.context());
        rawModeCheckbox.setValue(value.rawMode());
    }

    private void addComponents() {
        setSizeFull();

        addMetadataForm();

        // Defaults are applied only after all listeners exist, so they take effect on the
        // dependent fields.
        reset();
    }

    private void addMetadataForm() {
        // The init methods register labels and listeners before the fields are placed in the
        // layout below.
        initModelSelect();
        initImageCount();
        initAspectRatio();
        initFiletype();
        initFileInput();
        initKeepSeed();
        initRawMode();
        initEnhance();

        contextField.setLabel(getTranslation("component.imageMetadata.context"));
        contextField.setWidthFull();
        contextField.setMaxHeight(5, Unit.EM);

        FormLayout generalFieldsLayout = new FormLayout(
                modelSelect, imageCountField, aspectRatioSelect, filetypeSelect, fileInputButton, enhanceCheckbox,
                keepSeedCheckbox, rawModeCheckbox, contextField
        );
        generalFieldsLayout.setWidthFull();
        // One column below 300px, two from 300px and four from 600px; with a span of 2, the model
        // and checkboxes take half a row in four columns and a full row in two, while context
        // always fills the row.
        generalFieldsLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("300px", 2),
                new FormLayout.ResponsiveStep("600px", 4)
        );
        generalFieldsLayout.setColspan(modelSelect, 2);
        generalFieldsLayout.setColspan(enhanceCheckbox, 2);
        generalFieldsLayout.setColspan(keepSeedCheckbox, 2);
        generalFieldsLayout.setColspan(rawModeCheckbox, 2);
        generalFieldsLayout.setColspan(contextField, 4);
        add(generalFieldsLayout);

        styleSelect.setWidthFull();
        // The style select sits below the form grid, outside its columns.
        add(styleSelect);
    }

    private void initFileInput() {
        fileInputButton.setText(getTranslation("component.imageMetadata.fromFile"));
        enhanceCheckbox.setWidthFull();

        // A new dialog is built on each click, so no dialog state carries over between uses.
        fileInputButton.addClickListener(e -> {
            Dialog fileDialog = new AiFileDialog(fileInputCallback, SUPPORTED_INPUT_FILETYPES);
            fileDialog.open();
        });
    }

    private void initEnhance() {
        enhanceCheckbox.setLabel(getTranslation("component.imageMetadata.enhance"));
        enhanceCheckbox.setWidthFull();

        enhanceCheckbox.addValueChangeListener(e -> {
            boolean val = e.getValue();
            styleSelect.setEnabled(val);
            contextField.setEnabled(val);
        });
    }

    private void initModelSelect() {
        modelSelect.setLabel(getTranslation("component.imageMetadata.model"));
        modelSelect.setItems(MODEL_NAME_TRANSLATIONS.keySet());
        // An unmapped model name is used directly as its own translation key.
        modelSelect.setItemLabelGenerator(model -> getTranslation(MODEL_NAME_TRANSLATIONS.getOrDefault(model, model)));
        modelSelect.setWidthFull();

        // Only FLUX_1_1_PRO_ULTRA allows raw mode; switching to any other model disables it and
        // also clears it, so getValue never reports raw mode for those models.
        modelSelect.addValueChangeListener(e -> {
            rawModeCheckbox.setEnabled(Flux.FLUX_1_1_PRO_ULTRA.name().equals(e.getValue()));
            if (!Flux.FLUX_1_1_PRO_ULTRA.name().equals(e.getValue())) {
                rawModeCheckbox.setValue(false);
            }
        });
    }

    private void initImageCount() {
        imageCountField.setLabel(getTranslation("component.imageMetadata.imageCount"));
        imageCountField.setWidthFull();
        imageCountField.setStepButtonsVisible(true);
        imageCountField.setMin(1);
        imageCountField.setMax(MAX_NUM_IMAGES);

        // Clamps typed values into 1..MAX_NUM_IMAGES, e.g. 7 becomes 4, 0 becomes 1 and an empty field becomes 1.
        imageCountField.addValueChangeListener(e -> {
            if (e.getValue() == null) {
                imageCountField.setValue(1);
            } else if (e.getValue() > MAX_NUM_IMAGES) {
                imageCountField.setValue(MAX_NUM_IMAGES);
            } else if (e.getValue() < 1) {
                imageCountField.setValue(1);
            }
            // Reads the field after clamping, so keep-seed is enabled only when the final count is
            // exactly 1.
            keepSeedCheckbox.setEnabled(Integer.valueOf(1).equals(imageCountField.getValue()));
        });
    }

    private void initFiletype() {
        filetypeSelect.setLabel(getTranslation("component.imageMetadata.filetype"));
        filetypeSelect.setItems(FILETYPES);
        // png is also the value reset applies, so the field starts valid even before reset runs.
        filetypeSelect.setValue("png");
        modelSelect.setWidthFull();

    }

    private void initAspectRatio() {
        aspectRatioSelect.setLabel(getTranslation("component.imageMetadata.aspectRatio"));
        aspectRatioSelect.setItems(ASPECT_RATIO_TRANSLATIONS.keySet());
        // Items come only from the map's keys, so the lookup finds a translation key for every
        // listed ratio.
        aspectRatioSelect.setItemLabelGenerator(ratio -> getTranslation(ASPECT_RATIO_TRANSLATIONS.get(ratio)));
        aspectRatioSelect.setWidthFull();
    }

    private void initKeepSeed() {
        keepSeedCheckbox.setLabel(getTranslation("component.imageMetadata.keepSeed"));
        keepSeedCheckbox.setTooltipText(getTranslation("component.imageMetadata.keepSeed.tooltip"));

        // While the seed is kept, the count field is locked, which holds the count at the 1 that
        // keep-seed required.
        keepSeedCheckbox.addValueChangeListener(e -> imageCountField.setEnabled(!e.getValue()));
    }

    private void initRawMode() {
        rawModeCheckbox.setLabel(getTranslation("component.imageMetadata.rawMode"));
        rawModeCheckbox.setTooltipText(getTranslation("component.imageMetadata.rawMode.tooltip"));
        rawModeCheckbox.setEnabled(false); // Enabled only with PRO ULTRA
    }

    /**
     * Holds the form values that getValue returns and setValue applies: model is a Flux constant
     * name and aspectRatio a key such as "16:9".
     */
    public record ImageWizardMetadata(boolean enhance,
                                      String model,
                                      int imageCount,
                                      String aspectRatio,
                                      String filetype,
                                      boolean keepSeed,
                                      String imageStyle,
                                      String context,
                                      boolean rawMode) { }
}
