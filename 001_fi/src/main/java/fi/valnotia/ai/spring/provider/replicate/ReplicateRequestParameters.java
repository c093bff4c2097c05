/*
 * Holds the JSON key names for Replicate image input parameters. The request generator uses them
 * both to look up values among the prompt's properties and as keys in the output. They cannot be
 * instantiated. STEPS and INTERVAL are marked deprecated, but the generator still passes them to
 * the writing helpers.
 */
package fi.valnotia.ai.spring.provider.replicate;

public final class ReplicateRequestParameters {

    private ReplicateRequestParameters() {
    }

    public static final String SEED = "seed";
    public static final String NUM_OUTPUTS = "num_outputs";
    public static final String OUTPUT_FORMAT = "output_format";
    public static final String OUTPUT_QUALITY = "output_quality";
    public static final String MEGAPIXELS = "megapixels";
    public static final String GO_FAST = "go_fast";
    public static final String GUIDANCE = "guidance";
    public static final String ASPECT_RATIO = "aspect_ratio";
    public static final String PROMPT_STRENGTH = "prompt_strength";
    public static final String NUM_INFERENCE_STEPS = "num_inference_steps";
    public static final String DISABLE_SAFETY_CHECKER = "disable_safety_checker";
    @Deprecated
    public static final String STEPS = "steps";
    @Deprecated
    public static final String INTERVAL = "interval";
    public static final String SAFETY_TOLERANCE = "safety_tolerance";
    public static final String PROMPT_UPSAMPLING = "prompt_upsampling";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String RAW = "raw";
}
