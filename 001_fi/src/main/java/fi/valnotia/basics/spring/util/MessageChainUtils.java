package fi.valnotia.basics.spring.util;

import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.ContextUtils.ContextCloser;
import fi.valnotia.utils.attribute.ContextAttribute;
import fi.valnotia.utils.attribute.TypedAttribute.ValueRestorer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A message chain groups the logged calls (and token logs) caused by one user action under one
 * id. The id lives in the current context; a context without a started chain gets an id of its
 * own on first use.
 */
public final class MessageChainUtils {

    private static final ContextAttribute<Long> MESSAGE_CHAIN_ID = new ContextAttribute<>("MessageChainId", Long.class);

    /**
     * Ids grow from the start time in microseconds, so they stay unique across restarts too.
     */
    private static final AtomicLong LAST_ID = new AtomicLong();

    private MessageChainUtils() {
    }

    public static long getMessageChainId() {
        return MESSAGE_CHAIN_ID.computeIfAbsent(MessageChainUtils::nextId);
    }

    /**
     * Starts a new chain in the current context (opening a context if there is none).
     */
    public static MessageChain startMessageChain() {
        return startMessageChain(nextId());
    }

    /**
     * Continues the chain with the given id in the current context until closed.
     */
    public static MessageChain startMessageChain(long messageChainId) {
        ContextCloser context = ContextUtils.ensureContext();
        ValueRestorer<Long> restorer = MESSAGE_CHAIN_ID.setForScope(messageChainId);
        return new MessageChain(restorer, context);
    }

    private static long nextId() {
        long now = System.currentTimeMillis() * 1000;
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, now));
    }

    /**
     * An active chain; closing it puts the previous chain id back.
     */
    public static final class MessageChain implements AutoCloseable {

        private final ValueRestorer<Long> restorer;
        private final ContextCloser context;

        private MessageChain(ValueRestorer<Long> restorer, ContextCloser context) {
            this.restorer = restorer;
            this.context = context;
        }

        @Override
        public void close() {
            restorer.close();
            context.close();
        }
    }
}
