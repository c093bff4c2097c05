/*
 * Builds the pretty-printed JSON request body for an image generation call to Replicate. The body
 * is an object with a "version" string and an "input" object. The input is filled from the
 * prompt's properties in a fixed order. The output format defaults to "png" when unset, and the
 * prompt text is written as given. Each other parameter is written through a typed helper in Json,
 * keyed by a name from ReplicateRequestParameters.
 */
package fi.valnotia.ai.spring.provider.replicate;

import static fi.valnotia.ai.spring.provider.replicate.ReplicateRequestParameters.*;

import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;

public class ReplicateRequestGenerator {

    private ReplicateRequestGenerator() {
    }

    public static String generate(ImageGenerationPrompt prompt, String version) {
        var writer = new StringWriter();

        // The generator is closed by try-with-resources before writer.toString() runs, so all
        // output is flushed into the writer first.
        try (var json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
            json.writeStartObject();
            json.writeStringProperty("version", version);

            // Opens "input"; the first writeEndObject below closes it and the second closes the
            // outer object.
            json.writeObjectPropertyStart("input");

            writeModelSpecificParameters(json, prompt);

            json.writeEndObject();

            json.writeEndObject();
        }
        return writer.toString();
    }

    private static void writeModelSpecificParameters(JsonGenerator json, ImageGenerationPrompt prompt) throws JacksonException {
        // Parameter order is deliberate and not alphabetical.
        Json.writeIntegerProperty(json, prompt, SEED);

        // Always present in the body, falling back to "png" when the prompt has no output format.
        json.writeStringProperty("output_format", prompt.getStringProperty(OUTPUT_FORMAT).orElse("png"));

        Json.writeIntegerProperty(json, prompt, OUTPUT_QUALITY);

        json.writeStringProperty("prompt", prompt.prompt());

        Json.writeIntegerProperty(json, prompt, NUM_OUTPUTS);
        Json.writeDoubleProperty(json, prompt, MEGAPIXELS);
        Json.writeBooleanProperty(json, prompt, GO_FAST);
        Json.writeDoubleProperty(json, prompt, GUIDANCE);
        Json.writeIntegerProperty(json, prompt, NUM_INFERENCE_STEPS);
        Json.writeDoubleProperty(json, prompt, PROMPT_STRENGTH);
        Json.writeBooleanProperty(json, prompt, DISABLE_SAFETY_CHECKER);
        Json.writeDoubleProperty(json, prompt, STEPS);
        Json.writeDoubleProperty(json, prompt, INTERVAL);
        Json.writeStringProperty(json, prompt, ASPECT_RATIO);
        Json.writeIntegerProperty(json, prompt, SAFETY_TOLERANCE);
        Json.writeBooleanProperty(json, prompt, PROMPT_UPSAMPLING);
        Json.writeIntegerProperty(json, prompt, WIDTH);
        Json.writeIntegerProperty(json, prompt, HEIGHT);
        Json.writeBooleanProperty(json, prompt, RAW);
    }
}
