/*
 * Chat message container that adds a model dropdown to its extra menu items, labelling each model
 * from the given map and telling registered listeners whenever a non-null model is chosen.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * ChatMessageContainer with selectable model options via dropdown.
 */
public class ModelSelectChatMessageContainer extends ChatMessageContainer {
    private final List<Consumer<Model<ChatApi>>> modelChangeListeners = new ArrayList<>();
    private final Map<Model<ChatApi>, String> modelsWithDisplayNames;

    private final Select<Model<ChatApi>> modelSelect = new Select<>();

    public ModelSelectChatMessageContainer(Map<Model<ChatApi>, String> modelsWithDisplayNames) {
        super(true);

        this.modelsWithDisplayNames = modelsWithDisplayNames;
        initModelSelection();
        // Starts on the first key in the map's iteration order; an empty map makes
        // iterator().next() throw NoSuchElementException.
        setSelectedModel(modelsWithDisplayNames.keySet().iterator().next());
    }

    public void setSelectedModel(Model<ChatApi> model) {
        modelSelect.setValue(model);
    }

    public Model<ChatApi> getSelectedModel() {
        return modelSelect.getValue();
    }

    public Registration addModelChangeListener(Consumer<Model<ChatApi>> listener) {
        return Registration.addAndRemove(modelChangeListeners, listener);
    }

    @Override
    public List<? extends Component> getExtraMenuItems() {
        return List.of(modelSelect);
    }

    protected void initModelSelection() {
        modelSelect.setItems(modelsWithDisplayNames.keySet());
        // With empty selection off, the dropdown offers no blank entry.
        modelSelect.setEmptySelectionAllowed(false);
        modelSelect.setItemLabelGenerator((ItemLabelGenerator & Serializable)model -> getModelDisplayName((Model<ChatApi>) model));
        modelSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable)event -> onModelChange((AbstractField.ComponentValueChangeEvent) event));
    }

    protected void onModelChange(AbstractField.ComponentValueChangeEvent<Select<Model<ChatApi>>, Model<ChatApi>> e) {
        // Null values are not forwarded, so listeners only ever get a real model.
        if (e.getValue() != null) {
            modelChangeListeners.forEach(l -> l.accept(e.getValue()));
        }
    }

    protected String getModelDisplayName(Model<ChatApi> model) {
        // Models missing from the map are labelled with their name() instead.
        return modelsWithDisplayNames.getOrDefault(model, model.name());
    }
}
