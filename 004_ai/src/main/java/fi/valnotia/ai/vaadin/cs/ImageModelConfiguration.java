/*
 * Immutable, non-empty set of enabled image models that answers membership checks through has.
 */
package fi.valnotia.ai.vaadin.cs;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public record ImageModelConfiguration(Set<ImageModel> enabledModels) {

    public enum ImageModel {
        FLUX, GPT_IMAGE_1, GPT_IMAGE_1_5, GPT_IMAGE_2, GEMINI_2_5_IMAGE, GEMINI_3_IMAGE;
    }

    public ImageModelConfiguration {
        // Rejects null or empty input. The copy that follows makes the set unmodifiable and throws
        // on a null element.
        if (enabledModels == null || enabledModels.isEmpty()) {
            throw new IllegalArgumentException("At least one model must be enabled");
        }
        // Make defensive copy
        enabledModels = Set.copyOf(enabledModels);
    }

    public static ImageModelConfiguration of(ImageModel... models) {
        if (models.length == 0) {
            throw new IllegalArgumentException("At least one model must be enabled");
        }
        // EnumSet.copyOf drops duplicates, so of(FLUX, FLUX) enables exactly one model.
        return new ImageModelConfiguration(EnumSet.copyOf(Arrays.asList(models)));
    }

    public boolean has(ImageModel model) {
        return enabledModels.contains(model);
    }
}
