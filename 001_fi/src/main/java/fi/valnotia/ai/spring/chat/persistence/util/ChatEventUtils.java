/*
 * Turns a stored list of chat events into prompt messages, one group of messages per turn id.
 * groupByTurn buckets the events by turn, keeping turns in the order their id first appears.
 * mapTurn then maps each turn to a user message, tool call and result pairs, and a final assistant
 * message. toMessages keeps the newest maxTurns non-empty turns and returns them in chronological
 * order.
 */
package fi.valnotia.ai.spring.chat.persistence.util;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.GuardRailEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.event.SkillEvent;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

public class ChatEventUtils {

    private ChatEventUtils() {
    }

    public static List<Message> toMessages(List<ChatEventWrapper> events) {
        // Integer.MAX_VALUE means no turn limit in practice.
        return toMessages(events, Integer.MAX_VALUE);
    }

    public static List<Message> toMessages(List<ChatEventWrapper> events, int maxTurns) {
        // The first reverse lets limit keep the newest turns. Empty turns are filtered out before
        // the limit, so they do not use up the quota. The second reverse restores chronological
        // order. Example: turns A, B, C with B empty and maxTurns 1 become C, B, A, then C, A
        // after the filter, then just C.
        return groupByTurn(events).reversed()
            .stream()
            .map(ChatEventUtils::mapTurn)
            .filter(Predicate.not(List::isEmpty))
            .limit(maxTurns)
            .toList()
            .reversed()
            .stream()
            .flatMap(Collection::stream)
            .toList();
    }

    private static List<List<ChatEventWrapper>> groupByTurn(List<ChatEventWrapper> events) {
        // Events with the same turnId join one group even when they are not contiguous, and that
        // group sits where the id was first seen.
        Map<String, List<ChatEventWrapper>> eventsByTurn = new LinkedHashMap<>();
        for (ChatEventWrapper event : events)
            eventsByTurn.computeIfAbsent(event.turnId(), k -> new ArrayList<>())
                .add(event);
        return new ArrayList<>(eventsByTurn.values());
    }

    private static List<Message> mapTurn(List<ChatEventWrapper> events) {
        List<Message> results = new ArrayList<>();
        // Both messages collect text across the whole turn and are emitted only if they end up
        // with content.
        Message userMessage = Message.user(new ArrayList<>());
        Message assistantMessage = Message.assistant(new ArrayList<>());
        // Skill calls and their results are grouped into batches by recursion depth
        Map<Integer, List<FunctionCall>> functionCallsByBatch = new HashMap<>();
        Map<Integer, List<MessageContent>> toolResultsByBatch = new HashMap<>();
        for (ChatEventWrapper wrapper : events) {
            // A GuardRailEvent anywhere in the turn discards the whole turn, including any events
            // already mapped.
            if (wrapper.event() instanceof GuardRailEvent)
                return List.of();
            switch (wrapper.event()) {
                case AssistantEvent e -> assistantMessage.getContents().add(MessageContent.text(e.message()));
                case SimpleUserEvent e -> userMessage.getContents().add(MessageContent.text(e.message()));
                case SkillEvent e -> {
                    // Each SkillEvent adds one call and one result under the same depth key, so a
                    // batch's calls and results stay paired.
                    functionCallsByBatch.computeIfAbsent(e.recursionDepth(), k -> new ArrayList<>())
                        .add(e.toFunctionCall());
                    toolResultsByBatch.computeIfAbsent(e.recursionDepth(), k -> new ArrayList<>())
                        .add(e.toToolResult());
                }
                default -> {
                    // No mapping required
                }
            }
        }
        if (!userMessage.getContents().isEmpty())
            results.add(userMessage);
        // The TreeSet sorts depths ascending, so batches are emitted shallowest first. Each batch
        // is an assistant tool-call message followed by a user tool-result message, placed between
        // the user text and the assistant text.
        TreeSet<Integer> skillBatches = new TreeSet<>(functionCallsByBatch.keySet());
        skillBatches.addAll(toolResultsByBatch.keySet()); // Theoretically not needed
        for (Integer batch : skillBatches) {
            List<FunctionCall> functionCalls = functionCallsByBatch.get(batch);
            if (functionCalls != null) // neither null nor empty as long as there's a batch
                results.add(Message.assistant(MessageContent.toolCalls(functionCalls)));
            List<MessageContent> toolResults = toolResultsByBatch.get(batch);
            if (toolResults != null)
                results.add(Message.user(toolResults));
        }
        if (!assistantMessage.getContents().isEmpty())
            results.add(assistantMessage);
        return results;
    }

}
