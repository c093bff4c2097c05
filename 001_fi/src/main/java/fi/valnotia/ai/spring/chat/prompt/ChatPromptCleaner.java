package fi.valnotia.ai.spring.chat.prompt;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IterableUtils;

/**
 * Applies configurable tidying steps to the messages of a chat prompt.
 */
public class ChatPromptCleaner {

    /**
     * When null, no initial user message is added.
     */
    private final String defaultInitialUserMessage;
    private final boolean mergeAdjacentMessagesByRole;
    private final boolean removeOrphanedToolCallsAndResults;
    private final Set<Class<? extends MessageContent>> messageContentsToMerge;

    private ChatPromptCleaner(
            String defaultInitialUserMessage,
            boolean mergeAdjacentMessagesByRole,
            boolean removeOrphanedToolCallsAndResults,
            Set<Class<? extends MessageContent>> messageContentsToMerge
    ) {
        this.defaultInitialUserMessage = defaultInitialUserMessage;
        this.mergeAdjacentMessagesByRole = mergeAdjacentMessagesByRole;
        this.removeOrphanedToolCallsAndResults = removeOrphanedToolCallsAndResults;
        this.messageContentsToMerge = messageContentsToMerge;
    }

    /**
     * Returns the same prompt instance when no step changed anything.
     */
    public ChatPrompt clean(ChatPrompt chatPrompt) {
        List<Message> messages = chatPrompt.messages();
        // Clean up first any orphaned tool calls and results that would prevent other cleaning
        if (removeOrphanedToolCallsAndResults)
            messages = removeOrphanedToolCallsAndResults(messages);
        // Then add missing messages before merging adjacent messages by role
        if (defaultInitialUserMessage != null)
            messages = addMissingInitialUserMessage(messages);
        if (mergeAdjacentMessagesByRole)
            messages = mergeAdjacentByRole(messages);
        if (!messageContentsToMerge.isEmpty())
            messages = mergeMessageContents(messages);
        // The identity check works because every step returns the exact list it was given when it
        // makes no change.
        return messages == chatPrompt.messages() ? chatPrompt : chatPrompt.withMessages(messages);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Examples: [system, assistant] becomes [system, user, assistant], [system] becomes [system,
     * user], and [] becomes [user]. Tool-result messages have the user role, so they also count as
     * a leading user message.
     */
    private List<Message> addMissingInitialUserMessage(List<Message> messages) {
        // the message is added before the first assistant message (or at the end if there is none),
        // unless a user message comes first
        int i = -1;
        Message message;
        do {
            if (++i >= messages.size())
                break;
            message = messages.get(i);
            if (message.isUser())
                return messages;
        }
        while (!message.isAssistant());
        List<Message> results = new ArrayList<>(messages.size() + 1);
        results.addAll(messages);
        results.add(i, Message.user(defaultInitialUserMessage));
        return results;
    }

    /**
     * Merged messages are new objects and the inputs are not modified. For example, [user A, user
     * B, assistant C] becomes [user A+B, assistant C]. Merging can only shrink the list, so an
     * equal size means nothing was merged.
     */
    public static List<Message> mergeAdjacentByRole(List<Message> messages) {
        if (messages.size() < 2)
            return messages;
        List<Message> results = new ArrayList<>(messages.size());
        Message previous = messages.getFirst();
        for (Message message : messages.subList(1, messages.size())) {
            if (message.getRole() == previous.getRole()) {
                // merge
                List<MessageContent> contents = new ArrayList<>();
                contents.addAll(previous.getContents());
                contents.addAll(message.getContents());
                previous = new Message(previous.getRole(), contents);
            }
            else {
                // switch
                results.add(previous);
                previous = message;
            }
        }
        // add the last one after loop
        results.add(previous);
        // if there were no changes to the message size, return directly
        return results.size() == messages.size() ? messages : results;
    }

    /**
     * For each configured type, all contents of that type become one content placed where the
     * first one was. For example, [text a, tool calls x, text b] becomes [text "a\n\nb", tool
     * calls x].
     */
    private List<Message> mergeMessageContents(List<Message> messages) {
        List<Message> results = new ArrayList<>(messages.size());
        boolean changes = false;
        for (Message message : messages) {
            if (message.getContents().size() <= 1) {
                results.add(message);
                continue;
            }
            // if there are multiple contents, we at least iterate over the contents
            // even if no actual changes are made. Initialize using the existing content list,
            // which should however never be modified.
            List<MessageContent> contents = message.getContents();
            // merge reads the original message rather than the working list. This is sound because
            // each type only touches its own instances.
            for (Class<? extends MessageContent> type : messageContentsToMerge) {
                MessageContent merged = merge(type, message).orElse(null);
                if (merged == null)
                    continue;
                changes = true;
                // at least one merge performed, so copy to new list
                contents = new ArrayList<>(contents);
                // The index must be taken before removal, because it is lost once the instances
                // are removed.
                int index = IterableUtils.indexOf(contents, type::isInstance); // index of first occurrence
                contents.removeIf(type::isInstance);
                contents.add(index, merged); // insert at the same place as the first occurrence
            }
            if (contents == message.getContents())
                results.add(message); // no changes, original message
            else
                results.add(new Message(message.getRole(), contents)); // replacement message
        }
        return changes ? results : messages;
    }

    /**
     * Returns empty when the message has zero or one content of the type. Only the two types
     * accepted by the builder are supported; any other type throws.
     */
    private static <T extends MessageContent> Optional<MessageContent> merge(Class<T> type, Message message) {
        List<T> contents = message.getContents(type);
        if (contents.size() <= 1)
            return Optional.empty();
        if (type == TextContent.class)
            return Optional.of(MessageContent.text(
                    contents.stream()
                        .map(MessageContent::asText)
                        .collect(Collectors.joining("\n\n"))
            ));
        if (type == ToolCallsContent.class)
            return Optional.of(MessageContent.toolCalls(
                        contents.stream()
                        .map(ToolCallsContent.class::cast)
                        .map(ToolCallsContent::getFunctionCalls)
                        .flatMap(Collection::stream)
                        .toList()
            ));
        throw new UnsupportedOperationException(
            "No support implemented for combining %s contents".formatted(type.getSimpleName())
        );
    }

    /**
     * Calls and results are matched by tool call id, scanning in message order. A result seen
     * before its call leaves both orphaned. A second result with an already matched id is orphaned
     * too. If nothing is orphaned, the list is returned as is and roles are not filtered.
     */
    public static List<Message> removeOrphanedToolCallsAndResults(List<Message> messages) {
        // find tool calls without results and tool results without calls
        Set<String> callsWithoutResult = new HashSet<>();
        Set<String> resultsWithoutCall = new HashSet<>();
        for (Message message : messages) {
            message.getContents()
                .stream()
                .filter(ToolCallsContent.class::isInstance)
                .map(ToolCallsContent.class::cast)
                .map(ToolCallsContent::getFunctionCalls)
                .flatMap(Collection::stream)
                .map(FunctionCall::getToolCallId)
                .forEach(callsWithoutResult::add);
            message.getContents()
                .stream()
                .filter(ToolResultContent.class::isInstance)
                .map(ToolResultContent.class::cast)
                .map(ToolResultContent::getToolUseId)
                .filter(Predicate.not(callsWithoutResult::remove))
                .forEach(resultsWithoutCall::add);
        }
        // return original list if no changes required
        if (callsWithoutResult.isEmpty() && resultsWithoutCall.isEmpty())
            return messages;
        // results are removed by id, so any call sharing an orphaned result id goes with them
        callsWithoutResult.addAll(resultsWithoutCall);
        // rebuild the list
        List<Message> results = new ArrayList<>(messages.size());
        for (Message message : messages) {
            switch (message.getRole()) {
                case SYSTEM -> results.add(message);
                case USER -> removeToolResults(message, resultsWithoutCall).ifPresent(results::add);
                case ASSISTANT -> removeToolCalls(message, callsWithoutResult).ifPresent(results::add);
                // Roles other than system, user and assistant are dropped only when the list is
                // rebuilt.
                default -> {
                    // other roles are dropped
                }
            }
        }
        // return the new list
        return results;
    }

    /**
     * The loop runs over the original contents while edits go to a copy. A message left with no
     * contents is dropped, and any other changed message is rebuilt with the assistant role.
     */
    private static Optional<Message> removeToolCalls(Message message, Set<String> callsWithoutResult) {
        List<MessageContent> contents = message.getContents();
        for (MessageContent content : message.getContents()) {
            if (content instanceof ToolCallsContent tcc) {
                List<? extends FunctionCall> functionCalls = tcc.getFunctionCalls()
                    .stream()
                    .filter(f -> !callsWithoutResult.contains(f.getToolCallId()))
                    .toList();
                if (functionCalls.size() == tcc.getFunctionCalls().size())
                    continue; // no orphaned tool calls, carry on to the next content
                // If at least one orphaned call, we'll make a copy of the list unless we decide
                // the whole message is void (i.e. no calls left).
                contents = new ArrayList<>(contents);
                // When no calls remain, the whole content goes. Otherwise it is replaced in place
                // by the surviving calls.
                if (functionCalls.isEmpty())
                    contents.remove(content);
                else
                    contents.set(contents.indexOf(content), new ToolCallsContent(functionCalls));
            }
        }
        // No changes, return original.
        if (contents == message.getContents())
            return Optional.of(message);
        // Only if all contents were tool calls and all the calls were orphaned, the message is void.
        return contents.isEmpty() ? Optional.empty() : Optional.of(Message.assistant(contents));
    }

    /**
     * Removal is by content object from a copy made on the first hit. A message left empty is
     * dropped, and a changed one is rebuilt with the user role.
     */
    private static Optional<Message> removeToolResults(Message message, Set<String> resultsWithoutCall) {
        List<MessageContent> contents = message.getContents();
        for (MessageContent content : message.getContents())
            if (content instanceof ToolResultContent trc && resultsWithoutCall.contains(trc.getToolUseId())) {
                if (contents == message.getContents())
                    contents = new ArrayList<>(contents);
                contents.remove(content);
            }
        if (contents == message.getContents())
            return Optional.of(message);
        return contents.isEmpty() ? Optional.empty() : Optional.of(Message.user(contents));
    }

    public static class Builder {

        private String defaultInitialUserMessage;
        private boolean mergeAdjacentMessagesByRole;
        private boolean removeOrphanedToolCallsAndResults;
        /**
         * Merges run in registration order, and registering a type twice has no extra effect.
         */
        private final Set<Class<? extends MessageContent>> messageContentsToMerge = new LinkedHashSet<>();

        public Builder addInitialUserMessageIfMissing(String content) {
            defaultInitialUserMessage = content;
            return this;
        }

        public Builder mergeAdjacentMessagesByRole() {
            mergeAdjacentMessagesByRole = true;
            return this;
        }

        public Builder removeOrphanedToolCallsAndResults() {
            removeOrphanedToolCallsAndResults = true;
            return this;
        }

        /**
         * These are the only types merge() can combine.
         */
        public Builder mergeMessageContentsWithinMessage(Class<? extends MessageContent> contentType) {
            if (contentType != TextContent.class && contentType != ToolCallsContent.class)
                throw new IllegalArgumentException("Unsupported conten type: %s".formatted(contentType.getSimpleName()));
            messageContentsToMerge.add(contentType);
            return this;
        }

        public ChatPromptCleaner build() {
            return new ChatPromptCleaner(
                    defaultInitialUserMessage,
                    mergeAdjacentMessagesByRole,
                    removeOrphanedToolCallsAndResults,
                    messageContentsToMerge
            );
        }

    }

}
