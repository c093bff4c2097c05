/*
 * Builds a chat-driven image wizard view: a chat model gets a system message, the last ten chat
 * messages, optional form values and an image-generator function spec, and when it calls that
 * tool, createImagePrompt turns the form settings into an image generation or image edit request.
 * Prompts entered directly in the container skip the chat model and go straight to generateImage,
 * while an uploaded file is first described by the chat model and that description is then sent as
 * a user message. The hasGeneratedImage flag is cleared when each chat prompt is built and set
 * when an image prompt is built, so later tool calls in the same turn return nothing. Background
 * work runs through asyncRunner and reaches the UI through ui.access and push, so the view must be
 * attached before any of it starts.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;
import fi.valnotia.ai.spring.json.annotation.Description;
import fi.valnotia.ai.spring.model.Flux;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.ImageModelConfiguration;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarItem;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarLoadingItem;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarTextItem;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageContainer;
import fi.valnotia.ai.vaadin.cs.component.ImageWizardChatContainer;
import fi.valnotia.ai.vaadin.cs.component.ImageWizardMetadataForm;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.util.ChatCommand;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.utils.attribute.TypedAttribute;
import fi.valnotia.utils.string.StringUtils;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public abstract class ImageWizardBaseView extends ImageHelperBaseView {

    private static final long serialVersionUID = 1L;

    /**
     * Used as the system message whenever createChatPrompt receives an empty Optional.
     */
    private static final String DEFAULT_SYSTEM_MESSAGE = """
            You are a helpful image generation assistant. Your task is to generate visualization ideas and improve the \
            given requests to effectively convey the essence of what was requested. Finally you should demonstrate the \
            result by creating the image or by editing the given image unless otherwise instructed.

            Before you begin, take a deep breath. Then carefully analyze what the user requested, and based on that, \
            generate a visualization idea that effectively represent the essence of the content. Focus on creating \
            innovative and engaging visual concepts that will help the reader grasp the main message quickly. Explain \
            what you are visualizing and the reasoning behind it, and then generate the image. Note that the tool will \
            output directly to the user.
            """;
    /**
     * Sent as the system message together with a user message holding only the uploaded image; the
     * text the model returns becomes the next chat input.
     */
    private static final Message FILE_ANALYZE_PROMPT = Message.system("Your task is to create a prompt that resuts in an image as close "
                                                                                + "close as possible to the one you are given. "
                                                                                + "Get all the details of the photo and how it was shot and output only the prompt.\n");

    private final ChatApi chatApi;
    /**
     * Fetched once at construction and used as the sender of prompts added by generateImageDirect.
     */
    private final UserIdentity userProfile;
    private final AsyncRunner asyncRunner;
    private final Random random = new Random();
    /**
     * Captured in onAttach; every async lambda in this class dereferences it, so none of them may
     * run before attach.
     */
    private UI ui;
    private ImageWizardChatContainer chatContainer;
    /**
     * Limits each chat turn to one generated image; see createChatPrompt, createImagePrompt and
     * handleFunctionCall.
     */
    private boolean hasGeneratedImage = false;
    /**
     * Kept across generations so a seed can be reused; nextInt(Integer.MAX_VALUE) yields a value
     * from 0 up to Integer.MAX_VALUE - 1.
     */
    private int seed;

    public ImageWizardBaseView(
            AiChatComponentFactory factory,
            ImageApi imageApi,
            ChatApi chatApi,
            ChatAttachmentRepository chatAttachmentRepository,
            ImageStyleRepository imageStyleRepository,
            UserProfileService userProfileService,
            AsyncRunner asyncRunner,
            ImageModelConfiguration imageModelConfiguration
    ) {
        super(factory, imageApi, chatAttachmentRepository, ImageGeneratorTool.class, imageModelConfiguration);
        this.chatApi = chatApi;
        this.userProfile = userProfileService.fetchUserIdentity();
        this.asyncRunner = asyncRunner;
        // Depends on chatContainer already existing; it is assigned only in preInit, so preInit
        // must have run before this line.
        this.chatContainer.getForm().initStyleDbValues(imageStyleRepository, userProfileService);
        this.seed = random.nextInt(Integer.MAX_VALUE);
    }

    public ImageWizardBaseView(
            AiChatComponentFactory factory,
            ImageApi imageApi,
            ChatApi chatApi,
            ChatAttachmentRepository chatAttachmentRepository,
            ImageStyleRepository imageStyleRepository,
            UserProfileService userProfileService,
            AsyncRunner asyncRunner
    ) {
        // Passes null as the image model configuration, which is then handed on to the super
        // constructor and the chat container.
        this(factory, imageApi, chatApi, chatAttachmentRepository, imageStyleRepository, userProfileService, asyncRunner, null);
    }

    /**
     * Chat model used both for the tool-calling conversation and for image analysis in
     * onFileInput, where its name is also put into scope.
     */
    protected abstract Model<ChatApi> getChatModel();

    @Override
    protected AiChatComponent.Builder addBuilderOptions(AiChatComponent.Builder builder) {
        // Routes typed chat commands to handleChatCommand, which only acts on "generate".
        return builder.withCommandCreator(this::handleChatCommand);
    }

    @Override
    protected void preInit() {
        // Wires the container's direct-generate and file-upload callbacks back to this view;
        // getDefaultModel returns null unless a subclass overrides it.
        this.chatContainer = new ImageWizardChatContainer(this::generateImageDirect, this::onFileInput, getDefaultModel(), imageModelConfiguration);
    }

    protected String getDefaultModel() {
        return null;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // Optional.get throws NoSuchElementException if the component has no UI; the UI is stored
        // before super.onAttach runs.
        this.ui = getUI().get();
        super.onAttach(attachEvent);
    }

    @Override
    protected ChatMessageContainer getChatContainer() {
        return chatContainer;
    }

    @Override
    protected ChatPrompt createChatPrompt(Optional<String> systemMessage, List<Message> chatMessages) {
        // Reset so the new turn may produce one image again.
        hasGeneratedImage = false;
        // The history is trimmed to its last ten messages: with 25 messages the subList is 15 to
        // 25, with 4 it is 0 to 4.
        ChatPrompt.Builder builder = ChatPrompt.builder(getChatModel())
                .setParameter("stream", true)
                .setParameter("temperature", .5d)
                .add(Message.system(systemMessage.orElse(DEFAULT_SYSTEM_MESSAGE)))
                .addAll(chatMessages.subList(Math.max(chatMessages.size() - 10, 0), chatMessages.size()));
        // Added after the history so the form values and input images follow the latest messages.
        Message formMessage = generateFieldValues();
        if(formMessage != null) {
            builder.add(formMessage);
        }
        return builder
                .add(FunctionSpec.of(ImageGeneratorTool.class))
                .build();
    }

    protected void generateImageDirect(String prompt) {
        // Added on the calling thread so the prompt appears at once, before the background work
        // starts.
        chatContainer.addItem(new ChatAvatarTextItem(prompt, ChatUtils.getSender(userProfile)));
        chatComponent.getMenuBar().setEnabled(true); // Force reset menubar state
        // Only the first prompt becomes the summary; a summary that is already set is left
        // unchanged.
        if(StringUtils.isNullOrEmpty(chatComponent.getSummary())) {
            chatComponent.setSummary(prompt);
        }
        chatComponent.saveUserMessageAsTurn(prompt, null);

        asyncRunner.run(() -> {
            try {
                // Input is disabled before generation, and the finally block turns it back on even
                // if generateImage throws.
                ui.access((Command & Serializable) () -> {
                    chatContainer.setInputEnabled(false);
                    ui.push();
                });
                // Runs outside ui.access, so the long generation call does not hold the UI session
                // lock.
                generateImage(ui, prompt, false);
            } finally {
                ui.access((Command & Serializable) () -> {
                    chatContainer.setInputEnabled(true);
                    ui.push();
                });
            }
        });
    }

    protected void onFileInput(AiFile file) {
        asyncRunner.run(() -> {
            // Stays empty if the send throws, so nothing is forwarded in that case.
            Optional<String> result = Optional.empty();
            try {
                ui.access((Command & Serializable) () -> {
                    // A loading placeholder is shown while the model analyses the image; the
                    // finally block removes it again.
                    chatContainer.addItem(
                            new ChatAvatarLoadingItem(
                                    ChatAvatarItem.Sender.system(ui.getTranslation("view.baseImageHelper.imageGenerator")),
                                    ui.getTranslation("view.imageWizard.analyzingImage")
                            ),
                            false
                    );
                    chatContainer.setInputEnabled(false);
                    ui.push();
                });
                // The four scoped attributes cover only the analysis request, and
                // try-with-resources closes them in reverse order when the send returns or throws.
                try(TypedAttribute.ValueRestorer<String> toolRestorer = AiChatComponent.TOOL.setForScope(getClass().getSimpleName());
                    TypedAttribute.ValueRestorer<String> chatIdRestorer = AiChatComponent.CHAT_ID.setForScope(chatComponent.getChatId());
                    TypedAttribute.ValueRestorer<String> modelRestorer = AiChatComponent.MODEL.setForScope(getChatModel().name());
                    TypedAttribute.ValueRestorer<String> actionRestorer = AiChatComponent.ACTION.setForScope("Image analyze")) {
                    // A single non-streamed request, so getTextContent can be read from the
                    // complete response.
                    ChatPrompt prompt = ChatPrompt.builder(getChatModel())
                            .setParameter("stream", false)
                            .add(FILE_ANALYZE_PROMPT)
                            .add(Message.user(MessageContent.image(file)))
                            .build();
                    ChatResponse response = chatApi.send(prompt);
                    result = response.getTextContent();
                }
            } finally {
                ui.access((Command & Serializable) () -> {
                    chatContainer.setInputEnabled(true);
                    // Removes the loading placeholder, which assumes no other item was added after
                    // it while the analysis was running.
                    chatContainer.removeLastItem();
                    ui.push();
                });
            }
            // Reached only if the send did not throw; an empty text result sends nothing.
            result.ifPresent(text -> ui.access((Command & Serializable) () -> chatContainer.send(text)));
        });
    }

    @Override
    protected Optional<MessageContent> handleFunctionCall(UI ui, FunctionCall call) {
        // Once an image prompt has been built in this turn, any further tool call returns an empty
        // result.
        if(hasGeneratedImage) {
            return Optional.empty();
        }
        return super.handleFunctionCall(ui, call);
    }

    /**
     * Provider hooks for the three model families; subclasses override them, and here GPT and
     * Gemini default to null while Flux defaults to "replicate".
     */
    protected String getGptImageProvider() {
        return null;
    }

    protected String getFluxProvider() {
        return "replicate";
    }

    protected String getGeminiImageProvider() {
        return null;
    }

    @Override
    protected ImagePrompt createImagePrompt(String prompt) {
        // Set before anything else so that later tool calls in this turn are skipped.
        hasGeneratedImage = true;
        ImageWizardMetadataForm.ImageWizardMetadata formValue = chatContainer.getValue();
        // Without keepSeed every generation draws a fresh seed; with it the previous seed is
        // reused.
        if(!formValue.keepSeed()) {
            seed = random.nextInt(Integer.MAX_VALUE);
        }
        boolean isGptImage = ImageWizardMetadataForm.isGptImageModel(formValue.model());
        boolean isGeminiImage = ImageWizardMetadataForm.isGeminiImageModel(formValue.model());
        // An empty filetype becomes "png"; for GPT models "jpg" is sent as "jpeg", and the mime
        // type is "image/jpeg" either way.
        String filetype = StringUtils.hasText(formValue.filetype()) ? formValue.filetype() : "png";
        if (isGptImage
                && "jpg".equals(filetype)) {
            filetype = "jpeg";
        }

        String baseModelName = formValue.model();
        String quality = "";
        if (isGptImage) {
            // For GPT models the text after the last hyphen is the quality: "abc-x-low" gives base
            // "abc-x" and quality "low". With no hyphen, or a hyphen only at index 0, the full
            // name is kept and quality is "auto".
            int qualitySeparator = formValue.model().lastIndexOf('-');
            if (qualitySeparator > 0) {
                baseModelName = formValue.model().substring(0, qualitySeparator);
                quality = formValue.model().substring(qualitySeparator + 1);
            } else {
                quality = "auto";
            }
        }

        // Only GPT models use the stripped base name; Gemini and every other model keep the full
        // form model name.
        Model<ImageApi> model;
        if (isGptImage) {
            model = new Model(baseModelName, getGptImageProvider());
        } else if (isGeminiImage) {
            model = new Model(formValue.model(), getGeminiImageProvider());
        } else {
            model = new Model(formValue.model(), getFluxProvider());
        }
        // Editing happens only when there are input files and the model is GPT or Gemini; other
        // models take the generation branch, which does not pass the files.
        if (!formValue.inputFiles().isEmpty()
                && (isGptImage || isGeminiImage)) { // Edit image
            // The same aspect ratio is sent under both "size" and "aspectRatio", and the timeout
            // is five minutes.
            ImageVariationPrompt.Builder builder = ImageVariationPrompt.builder(model)
                    .setPrompt(prompt)
                    .setTimeout(Duration.ofMinutes(5))
                    .setImages(formValue.inputFiles())
                    .setParameter("quality", quality)
                    .setParameter("n", formValue.imageCount())
                    .setParameter("output_format", filetype)
                    .setParameter("background", formValue.background())
                    .setParameter("size", formValue.aspectRatio())
                    .setParameter("imageOutputMimeType", getMimeTypeFromFileType(filetype))
                    .setParameter("aspectRatio", formValue.aspectRatio())
                    .setParameter("imageSize", "4K");
            return builder
                    .build();
        } else { // Generate image
            // Keys for several model families are set side by side, so one form value goes under
            // several keys: the aspect ratio is sent as "aspect_ratio", "size" and "aspectRatio",
            // and the image count as "num_outputs" and "n".
            ImageGenerationPrompt.Builder builder = ImageGenerationPrompt.builder(model)
                    .setPrompt(prompt)
                    .setTimeout(Duration.ofMinutes(5))
                    .setParameter("aspect_ratio", formValue.aspectRatio())
                    .setParameter("size", formValue.aspectRatio())
                    .setParameter("num_outputs", formValue.imageCount())
                    .setParameter("n", formValue.imageCount())
                    .setParameter("disable_safety_checker", true)
                    .setParameter("safety_tolerance", 4)
                    .setParameter("output_format", filetype)
                    .setParameter("output_format", filetype)
                    .setParameter("raw", formValue.rawMode())
                    .setParameter("background", formValue.background())
                    .setParameter("quality", quality) // GPT specific
                    .setParameter("imageOutputMimeType", getMimeTypeFromFileType(filetype))
                    .setParameter("aspectRatio", formValue.aspectRatio())
                    .setParameter("imageSize", "4K");
            // The seed is sent only for single-image requests; with an image count of 2 or more it
            // is left out.
            if (formValue.imageCount() == 1) { // Don't allow to set seed if generating multiple images
                builder.setParameter("seed", seed);
            }
            return builder.build();
        }
    }

    /**
     * Returns null when there is neither text nor input files. For example, style "watercolor"
     * with no context gives "<form_values>\n<style>\nwatercolor\n</style>\n</form_values>".
     */
    private Message generateFieldValues() {
        ImageWizardMetadataForm.ImageWizardMetadata formValue = chatContainer.getValue();
        List<MessageContent> contents = new ArrayList<>();
        if(StringUtils.hasText(formValue.imageStyle()) || StringUtils.hasText(formValue.context())) {
            StringBuilder sb = new StringBuilder();
            sb.append("<form_values>\n");
            if (StringUtils.hasText(formValue.imageStyle())) {
                sb.append("<style>\n");
                sb.append(formValue.imageStyle());
                sb.append("\n</style>\n");
            }
            if (StringUtils.hasText(formValue.context())) {
                sb.append("<context>\n");
                sb.append(formValue.context());
                sb.append("\n</context>\n");
            }
            sb.append("</form_values>");
            contents.add(MessageContent.text(sb.toString()));
        }
        // Input images come after the form text in the same user message, so the chat model sees
        // the files the edit will use.
        if(!formValue.inputFiles().isEmpty()) {
            contents.addAll(formValue.inputFiles().stream()
                    .map(MessageContent::image)
                    .map(MessageContent.class::cast)
                    .toList());
        }
        if(contents.isEmpty()) {
            return null;
        }
        return Message.user(contents);
    }

    /**
     * Handles only "generate" with a "--msg" value and returns empty otherwise. For example,
     * ["--msg", "a cat", "--no-enhance", "--aspect-ratio", "16:9"] gives enhance false, the Flux
     * dev model, ratio "16:9", a null style and an empty context.
     */
    protected Optional<String> handleChatCommand(ChatCommand command) {
        if(!"generate".equals(command.command())) {
            return Optional.empty();
        }
        List<String> params = command.params();
        Optional<String> msg = getParam(params, "--msg");
        if(msg.isEmpty()) {
            return Optional.empty();
        }
        boolean enhance = true;
        if(params.contains("--no-enhance")) {
            enhance = false;
        }
        String model = getParam(params, "--model")
                .orElse(Flux.FLUX_DEV.name());
        String aspectRatio = getParam(params, "--aspect-ratio")
                .orElse("1:1");
        String imageStyle = getParam(params, "--style")
                .orElse(null);
        String context = getParam(params, "--context")
                .orElse("");
        // Replaces the whole form value with the parsed options and fixed defaults, including a
        // count of 1, "png" and an empty file list, before the message is sent.
        chatContainer.setValue(new ImageWizardMetadataForm.ImageWizardMetadata(enhance, model, 1, aspectRatio, "png", "auto", false, imageStyle, List.of(), context, false));
        chatContainer.sendUserMessage(msg.get());
        // A non-empty result is the translated confirmation text shown for a handled command.
        return Optional.of(getTranslation("view.imageWizard.example.done"));
    }

    /**
     * Returns the element after the first occurrence of the key. A key that is last in the list,
     * or absent, gives empty; for example ["--msg"] gives empty.
     */
    private static Optional<String> getParam(List<String> params, String key) {
        int i = params.indexOf(key);
        if(i != -1 && params.size() > i + 1) {
            return Optional.of(params.get(i + 1));
        }
        return Optional.empty();
    }

    /**
     * Any value other than jpg, jpeg or webp, including an empty string, maps to "image/png".
     */
    private static String getMimeTypeFromFileType(String filetype) {
        String mimeType;
        if ("jpg".equals(filetype) || "jpeg".equals(filetype)) {
            mimeType = "image/jpeg";
        } else if ("webp".equals(filetype)) {
            mimeType = "image/webp";
        } else {
            mimeType = "image/png";
        }
        return mimeType;
    }

    /**
     * Tool schema exposed to the chat model: the descriptions on the record and its two components
     * tell the model how to fill in prompt and filename.
     */
    @FunctionName("Image-generator")
    @Description("The Image-generator is an AI-powered image generator which also handles displaying the image to the user")
    private record ImageGeneratorTool(@Description("""
            The image generation prompt. A good prompt is in English and includes the following:
            * Main Focus: Clearly state what the main subject of the image should be.
            * Specific Features: Describe specific features you want to include.
            * Characters: If there are characters, describe their appearance, actions, and attire.
            * Location: Specify the location or setting of the image.
            * Emotional Tone: Describe the mood or atmosphere you want to convey.
            * Art Style: Indicate any specific art style, if applicable.
            * References: Mention any artists, genres, or media that inspire the desired style.
            * Color Palette: Suggest a color scheme or specific colors.
            * Lighting: Describe the type of lighting or light sources.
            * Framing: Specify the perspective or angle.
            (*) If an input image is provided, the prompt should explicitly tell what should be taken from it.
            """) @NotNull String prompt,
            @Description("A descriptive filename for the image, without any file extensions") @NotNull String filename
    ) implements ImageGenerationTool {

        @Override
        public String getPrompt() {
            return prompt();
        }

        @Override
        public Optional<String> getFilename() {
            // ofNullable turns a missing filename into an empty Optional instead of throwing.
            return Optional.ofNullable(filename());
        }
    }
}
