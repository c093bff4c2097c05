/*
 * Copies legacy chat data into the identity and chat tables when the control value enables it;
 * otherwise it returns without touching data. run() drives a fixed order: find tables holding both
 * user_profile_id and user_identity_id, add temporary indexes, wipe earlier migration output, turn
 * profiles into identities, copy identity ids into the found tables, migrate chats, then drop the
 * indexes. Profiles and chats are read in keyset-paged batches of BATCH_SIZE, each batch in its
 * own TransactionTemplate transaction, so progress commits batch by batch. Within a batch,
 * metadata and event rows are collected into lists and written through numbered multi-row inserts.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ChatEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.basics.spring.common.ControlValueRepository;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.JacksonException;

/**
 * Migrates existing chat data from vaadin_chat/chat_message/chat_parameter tables
 * to new user_identity/chat/chat_turn/chat_metadata/chat_event tables.
 */
@SuppressWarnings("JpaQlInspection")
@Component
public class ChatDataMigrationTriggerable extends AbstractTriggerable {

    /**
     * Maximum source rows read per batch transaction; a batch that returns exactly this many rows
     * makes the paging loops ask for another.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Rows per multi-row INSERT; for chat_event, with five columns, 1000 rows bind 5000 positional
     * parameters in one statement.
     */
    private static final int INSERT_BATCH_SIZE = 1000;
    /**
     * Control value key that gates the migration; an absent value counts as false.
     */
    private static final String CONTROL_VALUE_ENABLED = "ChatDataMigrationTriggerable.Enabled";

    private final ControlValueRepository controlValueRepository;
    private final TransactionTemplate transactionTemplate;

    /**
     * Shared persistence context; each native statement runs in whatever transaction
     * transactionTemplate has open at the time of the call.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public ChatDataMigrationTriggerable(
            ControlValueRepository controlValueRepository,
            TransactionTemplate transactionTemplate) {

        this.controlValueRepository = controlValueRepository;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public ResultState trigger(Map<String, Object> args) {

        return super.trigger(args);
    }

    @Override
    protected ResultState run(Map<String, Object> args) throws TriggerableException {

        try {
            LOG.info("Starting chat data migration");

            boolean migrationEnabled = controlValueRepository.getBoolean(CONTROL_VALUE_ENABLED).orElse(false);

            if (!migrationEnabled) {
                LOG.warn("Migration is disabled via control value. Set {} to true to enable.", CONTROL_VALUE_ENABLED);

                // A disabled run still reports ok rather than throwing.
                return ResultState.ok("Migration is disabled. No data was migrated.");
            }

            // Found once and reused by both the clearing step and the reference update, so both
            // act on the same set of tables.
            Set<String> userIdentityTables = discoverUserIdentityTables();

            // Create temporary indexes for migration performance
            transactionTemplate.executeWithoutResult(_ -> createMigrationIndexes());

            // Clear previous migration data for idempotent re-runs
            transactionTemplate.executeWithoutResult(_ -> clearPreviousMigrationData(userIdentityTables));

            // Profiles go first because migrateChatBatch only selects chats whose user_profile
            // already carries a user_identity_id, and the reference update copies that same
            // column.
            int usersMigrated = migrateUserProfiles();
            transactionTemplate.executeWithoutResult(_ -> updateUserIdentityReferences(userIdentityTables));

            int chatsMigrated = migrateChats();
            // Reached only when every earlier step succeeded; after a failure the indexes remain,
            // and the IF NOT EXISTS clauses let the next run proceed anyway.
            transactionTemplate.executeWithoutResult(_ -> dropMigrationIndexes());

            LOG.info("Migration complete: {} users, {} chats", usersMigrated, chatsMigrated);

            return ResultState.ok("Migrated %d users and %d chats".formatted(usersMigrated, chatsMigrated));

        } catch (RuntimeException e) {
            LOG.error("Migration failed", e);

            throw new TriggerableException("Migration failed", e);
        }
    }

    /**
     * Joins information_schema.columns with itself to find public-schema tables that have both
     * columns. user_profile is left out because migrateUserProfileBatch writes its link directly.
     * The returned names are later placed into SQL text with formatted strings.
     */
    @SuppressWarnings("unchecked")
    private Set<String> discoverUserIdentityTables() {

        LOG.info("Discovering tables with both user_profile_id and user_identity_id columns");

        List<String> tables = entityManager.createNativeQuery("""
                SELECT c1.table_name
                FROM information_schema.columns c1
                JOIN information_schema.columns c2
                     ON c1.table_name = c2.table_name AND c1.table_schema = c2.table_schema
                WHERE c1.column_name = 'user_profile_id'
                  AND c2.column_name = 'user_identity_id'
                  AND c1.table_schema = 'public'
                  AND c1.table_name != 'user_profile'
                """)
                .getResultList();

        LOG.info("Discovered user identity tables: {}", tables);

        return new HashSet<>(tables);
    }

    private void createMigrationIndexes() {

        LOG.info("Creating temporary migration indexes");

        // The partial index covers only non-deleted rows, matching the deleted = false filter in
        // migrateChatBatch; the chat_message and chat_parameter indexes serve the IN lookups of
        // the bulk loaders.
        entityManager.createNativeQuery("CREATE INDEX IF NOT EXISTS idx_mig_vaadin_chat_not_deleted ON vaadin_chat(id) WHERE deleted = false")
                .executeUpdate();
        entityManager.createNativeQuery("CREATE INDEX IF NOT EXISTS idx_mig_chat_message_chat_id ON chat_message(chat_id)")
                .executeUpdate();
        entityManager.createNativeQuery("CREATE INDEX IF NOT EXISTS idx_mig_chat_param_chat_id ON chat_parameter(chat_id)")
                .executeUpdate();
        entityManager.createNativeQuery("CREATE INDEX IF NOT EXISTS idx_mig_chat_attachment_chat_id ON chat_attachment(chat_id)")
                .executeUpdate();
    }

    private void dropMigrationIndexes() {

        LOG.info("Dropping temporary migration indexes");

        entityManager.createNativeQuery("DROP INDEX IF EXISTS idx_mig_vaadin_chat_not_deleted").executeUpdate();
        entityManager.createNativeQuery("DROP INDEX IF EXISTS idx_mig_chat_message_chat_id").executeUpdate();
        entityManager.createNativeQuery("DROP INDEX IF EXISTS idx_mig_chat_param_chat_id").executeUpdate();
        entityManager.createNativeQuery("DROP INDEX IF EXISTS idx_mig_chat_attachment_chat_id").executeUpdate();
    }

    /**
     * Empties every target of this migration so a rerun starts from nothing, working from
     * referencing rows toward the rows they reference and ending with user_identity.
     */
    private void clearPreviousMigrationData(Set<String> userIdentityTables) {

        LOG.info("Clearing previous migration data for idempotency");

        // Child tables first
        entityManager.createNativeQuery("TRUNCATE chat_event, chat_turn, chat_metadata").executeUpdate();

        // Unlink attachments before deleting chats
        entityManager.createNativeQuery("UPDATE chat_attachment SET chat_id = NULL").executeUpdate();

        // Runs after the truncate and the attachment unlink, so no remaining row refers to a chat.
        entityManager.createNativeQuery("DELETE FROM chat").executeUpdate();

        // NULL out FK references to user_identity from other tables
        entityManager.createNativeQuery("UPDATE user_profile SET user_identity_id = NULL").executeUpdate();
        // The same reset is applied to each discovered table, so identity ids from an earlier run
        // do not outlive the identities deleted below.
        userIdentityTables.forEach(table -> entityManager.createNativeQuery(
                "UPDATE %s SET user_identity_id = NULL".formatted(table)).executeUpdate());

        // Identity metadata is removed before the identities, which nothing references any more
        // after the updates above.
        entityManager.createNativeQuery("TRUNCATE user_identity_metadata").executeUpdate();
        entityManager.createNativeQuery("DELETE FROM user_identity").executeUpdate();
    }

    /**
     * Outcome of one batch: how many source rows it read and the largest id among them, which
     * becomes the next batch's lower bound.
     */
    private record BatchResult(int count, long lastId) {}

    /**
     * Keyset paging loop in which each batch runs in its own transaction and starts after the
     * previous batch's last id. The loop ends on a null or empty result or on a short batch. For
     * 1200 profiles the batches read 500, 500 and 200 and the loop stops after the third with
     * 1200. For exactly 1000, a third, empty batch ends it.
     */
    @SuppressWarnings("unchecked")
    private int migrateUserProfiles() {

        LOG.info("Migrating user profiles to user_identity");

        int totalCount = 0;
        long lastId = 0;
        BatchResult result;

        do {

            // Effectively final copy, so the lambda can capture the current lower bound.
            final long afterId = lastId;
            result = transactionTemplate.execute(_ -> migrateUserProfileBatch(afterId));

            if (result == null || result.count == 0) {

                break;
            }

            totalCount += result.count;
            lastId = result.lastId;

            LOG.info("Migrated {} user profiles so far", totalCount);

        } while (result.count >= BATCH_SIZE);

        LOG.info("Completed migrating {} user profiles", totalCount);

        return totalCount;
    }

    /**
     * For each profile, inserts a new user_identity, builds its metadata from the profile columns
     * plus its user_profile_parameter rows, and links the profile to the identity. The metadata of
     * the whole batch is inserted together at the end.
     */
    @SuppressWarnings("unchecked")
    private BatchResult migrateUserProfileBatch(long afterId) {

        // id > afterId with ORDER BY id and a row limit pages by key, so each profile is read once
        // even while earlier batches commit.
        List<Object[]> profiles = entityManager.createNativeQuery("""
                SELECT id, oid, sub, username, email, display_name, language
                FROM user_profile WHERE id > :afterId ORDER BY id
                """)
                .setParameter("afterId", afterId)
                .setMaxResults(BATCH_SIZE)
                .getResultList();

        if (profiles.isEmpty()) {

            // An empty page returns count 0, which tells the caller to stop; the bound comes back
            // unchanged.
            return new BatchResult(0, afterId);
        }

        List<Long> profileIds = profiles.stream()
                .map(row -> ((Number) row[0]).longValue())
                .toList();

        // One IN query loads the parameters of the whole batch instead of one query per profile.
        Map<Long, List<Object[]>> paramsMap = bulkLoadUserProfileParameters(profileIds);

        List<Object[]> allMetadataRows = new ArrayList<>();

        for (Object[] row : profiles) {

            long profileId = ((Number) row[0]).longValue();
            // Taken per profile and reused for the identity and all its metadata rows, so they
            // share one creation time.
            OffsetDateTime now = OffsetDateTime.now();

            // RETURNING id hands back the generated key in the same statement; it is needed for
            // the metadata rows and the profile link.
            long identityId = ((Number) entityManager.createNativeQuery(
                    "INSERT INTO user_identity (creation_time) VALUES (:creationTime) RETURNING id")
                    .setParameter("creationTime", now)
                    .getSingleResult()).longValue();

            Map<String, String> metadata = new LinkedHashMap<>();

            // Null columns are left out, and non-null values are stored in their toString form.
            addIfNotNull(metadata, "oid", row[1]);
            addIfNotNull(metadata, "sub", row[2]);
            addIfNotNull(metadata, "username", row[3]);
            addIfNotNull(metadata, "email", row[4]);
            addIfNotNull(metadata, "display_name", row[5]);
            addIfNotNull(metadata, "language", row[6]);

            List<Object[]> params = paramsMap.getOrDefault(profileId, List.of());
            for (Object[] param : params) {

                String key = (String) param[1];
                String value = (String) param[2];

                if (key != null && value != null) {

                    // putIfAbsent lets profile columns win over a parameter with the same key, and
                    // among duplicate parameter keys the first row returned wins.
                    metadata.putIfAbsent(key, value);
                }
            }

            for (Map.Entry<String, String> entry : metadata.entrySet()) {

                allMetadataRows.add(new Object[]{ identityId, now, entry.getKey(), entry.getValue() });
            }

            // updateUserIdentityReferences and migrateChatBatch later read this link.
            entityManager.createNativeQuery("UPDATE user_profile SET user_identity_id = :identityId WHERE id = :profileId")
                    .setParameter("identityId", identityId)
                    .setParameter("profileId", profileId)
                    .executeUpdate();
        }

        // Written after the loop, so each batch needs only a few multi-row inserts for metadata.
        batchInsertMetadata("user_identity_metadata", "user_identity_id", allMetadataRows);

        // Flush sends pending work before the batch transaction commits, and clear empties the
        // persistence context so it does not grow across batches.
        entityManager.flush();
        entityManager.clear();

        // ORDER BY id makes the last row the one with the largest id, which becomes the next lower
        // bound.
        long batchLastId = ((Number) profiles.get(profiles.size() - 1)[0]).longValue();

        return new BatchResult(profiles.size(), batchLastId);
    }

    @SuppressWarnings("unchecked")
    private Map<Long, List<Object[]>> bulkLoadUserProfileParameters(List<Long> profileIds) {

        // Skips the query for an empty id list, which would produce an empty IN clause.
        if (profileIds.isEmpty()) {

            return Map.of();
        }

        List<Object[]> params = entityManager.createNativeQuery(
                "SELECT user_profile_id, key, value FROM user_profile_parameter WHERE user_profile_id IN (:profileIds)")
                .setParameter("profileIds", profileIds)
                .getResultList();

        // Groups by profile id; profiles without parameters get no key, which is why the caller
        // uses getOrDefault.
        return params.stream()
                .collect(Collectors.groupingBy(r -> ((Number) r[0]).longValue()));
    }

    /**
     * UPDATE ... FROM copies each row's identity id from its user_profile. Rows whose
     * user_profile_id matches no profile keep the NULL set during clearing.
     */
    private void updateUserIdentityReferences(Set<String> tables) {

        LOG.info("Updating user_identity_id references in related tables");

        tables.forEach(table -> {

            int updated = entityManager.createNativeQuery("""
UPDATE %s SET user_identity_id = up.user_identity_id
FROM user_profile up WHERE %s.user_profile_id = up.id
""".formatted(table, table)).executeUpdate();

            LOG.info("Updated {} rows in {}", updated, table);
        });
    }

    /**
     * Same keyset loop as migrateUserProfiles, over vaadin_chat ids, with one transaction per
     * batch.
     */
    @SuppressWarnings("unchecked")
    private int migrateChats() {

        LOG.info("Migrating chats from vaadin_chat to new chat data model");

        int totalCount = 0;
        long lastId = 0;
        BatchResult result;

        do {

            final long afterId = lastId;
            result = transactionTemplate.execute(_ -> migrateChatBatch(afterId));

            if (result == null || result.count == 0) {

                break;
            }

            totalCount += result.count;
            lastId = result.lastId;

            LOG.info("Migrated {} chats so far", totalCount);

        } while (result.count >= BATCH_SIZE);

        LOG.info("Completed migrating {} chats", totalCount);

        return totalCount;
    }

    /**
     * Reads non-deleted chats whose owner already has an identity, so chats of unlinked profiles
     * are not migrated. It then loads their parameters and messages in two bulk queries, migrates
     * each chat, and bulk-inserts the batch's metadata and event rows.
     */
    @SuppressWarnings("unchecked")
    private BatchResult migrateChatBatch(long afterId) {

        List<Object[]> chats = entityManager.createNativeQuery("""
                SELECT vc.id, vc.chat_id, vc.start_time, vc.chat_type, vc.summary,
                       vc.favorite, vc.chat_rating, vc.app_version, up.user_identity_id
                FROM vaadin_chat vc
                JOIN user_profile up ON vc.user_profile_id = up.id
                WHERE vc.deleted = false AND up.user_identity_id IS NOT NULL AND vc.id > :afterId
                ORDER BY vc.id
                """)
                .setParameter("afterId", afterId)
                .setMaxResults(BATCH_SIZE)
                .getResultList();

        if (chats.isEmpty()) {

            return new BatchResult(0, afterId);
        }

        List<Long> oldChatIds = chats.stream()
                .map(row -> ((Number) row[0]).longValue())
                .toList();

        Map<Long, List<Object[]>> chatParamsMap = bulkLoadChatParameters(oldChatIds);
        Map<Long, List<Object[]>> chatMessagesMap = bulkLoadChatMessages(oldChatIds);

        List<Object[]> allMetadataRows = new ArrayList<>();
        List<Object[]> allEventRows = new ArrayList<>();

        for (Object[] row : chats) {

            migrateChat(row, chatParamsMap, chatMessagesMap, allMetadataRows, allEventRows);
        }

        // Chat and chat_turn rows were inserted one at a time because their generated ids are
        // needed; metadata and events wait until here for multi-row inserts.
        batchInsertMetadata("chat_metadata", "chat_id", allMetadataRows);
        batchInsertEvents(allEventRows);

        entityManager.flush();
        entityManager.clear();

        long batchLastId = ((Number) chats.get(chats.size() - 1)[0]).longValue();

        return new BatchResult(chats.size(), batchLastId);
    }

    /**
     * chat_message_id IS NULL keeps only parameters attached to the chat itself, not to a single
     * message.
     */
    @SuppressWarnings("unchecked")
    private Map<Long, List<Object[]>> bulkLoadChatParameters(List<Long> chatIds) {

        if (chatIds.isEmpty()) {
            return Map.of();
        }

        List<Object[]> params = entityManager.createNativeQuery(
                "SELECT chat_id, key, value FROM chat_parameter WHERE chat_id IN (:chatIds) AND chat_message_id IS NULL")
                .setParameter("chatIds", chatIds)
                .getResultList();

        return params.stream()
                .collect(Collectors.groupingBy(r -> ((Number) r[0]).longValue()));
    }

    @SuppressWarnings("unchecked")
    private Map<Long, List<Object[]>> bulkLoadChatMessages(List<Long> chatIds) {

        if (chatIds.isEmpty()) {
            return Map.of();
        }

        // Messages are ordered by chat_id then id, and groupingBy keeps encounter order in each
        // list. Each chat's messages therefore reach migrateChatMessages in id order, which the
        // pairing relies on.
        List<Object[]> messages = entityManager.createNativeQuery("""
                SELECT chat_id, id, send_time, role, message, model, provider
                FROM chat_message WHERE chat_id IN (:chatIds) ORDER BY chat_id, id
                """)
                .setParameter("chatIds", chatIds)
                .getResultList();

        return messages.stream()
                .collect(Collectors.groupingBy(r -> ((Number) r[0]).longValue()));
    }

    /**
     * Inserts the chat row for one legacy row, adds its metadata and turn events to the shared
     * batch lists, and relinks its attachments. Row positions follow the select in
     * migrateChatBatch: 0 old id, 1 chat uuid, 2 start time, 3 type, 4 summary, 5 favorite, 6
     * rating, 7 app version, 8 identity id.
     */
    private void migrateChat(
            Object[] row,
            Map<Long, List<Object[]>> chatParamsMap,
            Map<Long, List<Object[]>> chatMessagesMap,
            List<Object[]> allMetadataRows,
            List<Object[]> allEventRows) {

        long oldChatId = ((Number) row[0]).longValue();
        String chatUuid = (String) row[1];
        OffsetDateTime creationTime = toOffsetDateTime(row[2]);
        String chatType = (String) row[3];
        String summary = (String) row[4];
        // A null favorite becomes false, so the favorite entry below is written for every chat.
        Boolean favorite = row[5] != null && (Boolean) row[5];
        Integer chatRating = row[6] != null ? ((Number) row[6]).intValue() : null;
        // A missing app version is stored on the chat's turns as "?".
        String appVersion = row[7] != null ? (String) row[7] : "?";
        long userIdentityId = ((Number) row[8]).longValue();

        long newChatId = ((Number) entityManager.createNativeQuery(
                "INSERT INTO chat (chat_id, creation_time, user_identity_id, tool) " +
                "VALUES (:chatId, :creationTime, :userIdentityId, :tool) RETURNING id")
                .setParameter("chatId", chatUuid)
                .setParameter("creationTime", creationTime)
                .setParameter("userIdentityId", userIdentityId)
                .setParameter("tool", chatType)
                .getSingleResult()).longValue();

        // Keys are the names of the ChatPropertyUtils constants, and LinkedHashMap keeps their
        // insertion order.
        Map<String, String> chatMetadata = new LinkedHashMap<>();

        if (summary != null) {

            chatMetadata.put(ChatPropertyUtils.PROPERTY_SUMMARY.name(), summary);
        }

        if (favorite != null) {

            chatMetadata.put(ChatPropertyUtils.PROPERTY_FAVORITE.name(), String.valueOf(favorite));
        }

        if (chatRating != null) {

            chatMetadata.put(ChatPropertyUtils.PROPERTY_RATING.name(), String.valueOf(chatRating));
        }

        List<Object[]> chatParams = chatParamsMap.getOrDefault(oldChatId, List.of());
        for (Object[] param : chatParams) {

            String key = (String) param[1];
            String value = (String) param[2];

            if (key != null && value != null) {

                // Column-derived entries win over a chat parameter with the same key.
                chatMetadata.putIfAbsent(key, value);
            }
        }

        for (Map.Entry<String, String> entry : chatMetadata.entrySet()) {

            allMetadataRows.add(new Object[]{ newChatId, creationTime, entry.getKey(), entry.getValue() });
        }

        List<Object[]> messages = chatMessagesMap.getOrDefault(oldChatId, List.of());

        migrateChatMessages(messages, newChatId, appVersion, allEventRows);

        // Points attachments still keyed by the legacy vaadin_chat_id at the new chat row,
        // restoring the links cleared at the start.
        entityManager.createNativeQuery(
                "UPDATE chat_attachment SET chat_id = :newChatId WHERE vaadin_chat_id = :oldChatId")
                .setParameter("newChatId", newChatId)
                .setParameter("oldChatId", oldChatId)
                .executeUpdate();
    }

    /**
     * Pairs messages into turns. A USER message takes the next ASSISTANT or ERROR message,
     * skipping any SYSTEM messages between them. An ASSISTANT or ERROR message without a preceding
     * USER gets its own turn. SYSTEM and unknown roles make no turn. For USER, SYSTEM, ASSISTANT,
     * ASSISTANT, USER the result is three turns: (USER, first ASSISTANT), (none, second ASSISTANT)
     * and (USER, none).
     */
    private void migrateChatMessages(List<Object[]> messages, long newChatId, String appVersion, List<Object[]> allEventRows) {

        int i = 0;

        while (i < messages.size()) {

            Object[] msg = messages.get(i);
            String role = (String) msg[3];

            if ("SYSTEM".equals(role)) {

                i++;

                continue;
            }

            if ("USER".equals(role)) {

                Object[] assistantMsg = null;
                int next = i + 1;

                // Looks past SYSTEM messages only; any other role stops the search.
                while (next < messages.size() && "SYSTEM".equals(messages.get(next)[3])) {

                    next++;
                }

                if (next < messages.size()) {

                    String nextRole = (String) messages.get(next)[3];

                    if ("ASSISTANT".equals(nextRole) || "ERROR".equals(nextRole)) {

                        assistantMsg = messages.get(next);
                        // Jumps to the reply so the trailing increment moves past it, and the
                        // reply does not become a turn of its own.
                        i = next;
                    }
                }

                // If the next non-SYSTEM message is another USER, this turn gets no reply and that
                // USER starts the next turn.
                createTurn(newChatId, appVersion, msg, assistantMsg, allEventRows);

            } else if ("ASSISTANT".equals(role) || "ERROR".equals(role)) {

                createTurn(newChatId, appVersion, null, msg, allEventRows);
            }

            i++;
        }
    }

    /**
     * Inserts one chat_turn and queues a user event, an assistant event or both for it, each timed
     * by its own message's send_time.
     */
    private void createTurn(long newChatId, String appVersion, Object[] userMsg, Object[] assistantMsg, List<Object[]> allEventRows) {

        // A fresh random turn id each call, so a rerun gives every turn a new id.
        String turnId = UUID.randomUUID().toString();
        // Without a reply or a stored model, the turn's model is "?" and its provider null.
        String model = "?";
        String provider = null;

        if (assistantMsg != null) {

            model = assistantMsg[5] != null ? (String) assistantMsg[5] : "?";
            provider = (String) assistantMsg[6];
        }

        OffsetDateTime turnCreationTime;

        // The turn's time is the user message's time when there is one, otherwise the reply's.
        if (userMsg != null) {
            turnCreationTime = toOffsetDateTime(userMsg[2]);

        } else if (assistantMsg != null) {
            turnCreationTime = toOffsetDateTime(assistantMsg[2]);

        } else {
            turnCreationTime = OffsetDateTime.now();
        }

        long chatTurnId = ((Number) entityManager.createNativeQuery("""
INSERT INTO chat_turn (chat_id, turn_id, creation_time, provider, model, app_version)
VALUES (:chatId, :turnId, :creationTime, :provider, :model, :appVersion) RETURNING id
""")
                .setParameter("chatId", newChatId)
                .setParameter("turnId", turnId)
                .setParameter("creationTime", turnCreationTime)
                .setParameter("provider", provider)
                .setParameter("model", model)
                .setParameter("appVersion", appVersion)
                .getSingleResult()).longValue();

        if (userMsg != null) {

            // The message column holds gzip bytes; null stays null.
            String userMessage = decompressMessage((byte[]) userMsg[4]);

            collectEvent(allEventRows, chatTurnId, toOffsetDateTime(userMsg[2]), new SimpleUserEvent(userMessage));
        }

        if (assistantMsg != null) {

            String assistantMessage = decompressMessage((byte[]) assistantMsg[4]);

            collectEvent(allEventRows, chatTurnId, toOffsetDateTime(assistantMsg[2]), new AssistantEvent(assistantMessage, null));
        }
    }

    /**
     * Serializes the event to JSON and reads its type property back from that JSON. It then queues
     * a row of turn id, time, type, a new random target id and the gzip-compressed JSON, in the
     * column order batchInsertEvents expects.
     */
    private void collectEvent(List<Object[]> allEventRows, long chatTurnId, OffsetDateTime creationTime, ChatEvent payload) {

        try {
            String json = Json.JSON_MAPPER.writeValueAsString(payload);
            String type = Json.JSON_MAPPER.readTree(json).get("type").asString();
            byte[] event = GzipUtils.zip(json, StandardCharsets.UTF_8);
            String targetId = UUID.randomUUID().toString();

            allEventRows.add(new Object[]{ chatTurnId, creationTime, type, targetId, event });

        } catch (JacksonException e) {

            // Rethrown as a RuntimeException, so the current batch's transaction rolls back and
            // run() wraps the error.
            throw new IllegalArgumentException("Failed serializing event payload", e);
        }
    }

    /**
     * Writes four-value rows (owner id, creation time, key, value) in slices of at most
     * INSERT_BATCH_SIZE, one multi-row INSERT per slice; 2500 rows go out as 1000, 1000 and 500.
     * Table and column names are formatted into the SQL text, while values are bound as
     * parameters.
     */
    private void batchInsertMetadata(String table, String fkColumn, List<Object[]> rows) {

        if (rows.isEmpty()) {

            return;
        }

        for (int start = 0; start < rows.size(); start += INSERT_BATCH_SIZE) {

            int end = Math.min(start + INSERT_BATCH_SIZE, rows.size());
            List<Object[]> batch = rows.subList(start, end);

            StringBuilder sql = new StringBuilder(
                    "INSERT INTO %s (%s, creation_time, key, value) VALUES ".formatted(table, fkColumn));

            appendValuePlaceholders(sql, batch.size(), 4);

            Query query = entityManager.createNativeQuery(sql.toString());

            setPositionalParameters(query, batch);

            query.executeUpdate();
        }
    }

    /**
     * Same slicing as batchInsertMetadata, for five-value chat_event rows.
     */
    private void batchInsertEvents(List<Object[]> rows) {

        if (rows.isEmpty()) {

            return;
        }

        for (int start = 0; start < rows.size(); start += INSERT_BATCH_SIZE) {

            int end = Math.min(start + INSERT_BATCH_SIZE, rows.size());
            List<Object[]> batch = rows.subList(start, end);

            StringBuilder sql = new StringBuilder(
                    "INSERT INTO chat_event (chat_turn_id, creation_time, type, target_id, event) VALUES ");

            appendValuePlaceholders(sql, batch.size(), 5);

            Query query = entityManager.createNativeQuery(sql.toString());

            setPositionalParameters(query, batch);

            query.executeUpdate();
        }
    }

    /**
     * Writes numbered placeholders row by row, numbering each i * columnsPerRow + j + 1; two rows
     * of four give (?1, ?2, ?3, ?4), (?5, ?6, ?7, ?8).
     */
    private static void appendValuePlaceholders(StringBuilder sql, int rowCount, int columnsPerRow) {

        for (int i = 0; i < rowCount; i++) {

            if (i > 0) {
                sql.append(", ");
            }
            sql.append("(");

            for (int j = 0; j < columnsPerRow; j++) {

                if (j > 0) {
                    sql.append(", ");
                }
                sql.append("?").append(i * columnsPerRow + j + 1);
            }
            sql.append(")");
        }
    }

    /**
     * Binds values in the same row-major order as the placeholder numbering, so each row array
     * must hold exactly columnsPerRow values.
     */
    private static void setPositionalParameters(Query query, List<Object[]> batch) {

        int paramIndex = 1;

        for (Object[] row : batch) {

            for (Object value : row) {

                query.setParameter(paramIndex++, value);
            }
        }
    }

    private static void addIfNotNull(Map<String, String> map, String key, Object value) {

        if (value != null) {

            map.put(key, value.toString());
        }
    }

    private static String decompressMessage(byte[] data) {

        if (data == null) {

            return null;
        }

        return GzipUtils.unzip(data, StandardCharsets.UTF_8);
    }

    /**
     * A LocalDateTime gets the default zone's current offset, not the offset in force at that
     * time. Any other value, including null, becomes the current time.
     */
    private static OffsetDateTime toOffsetDateTime(Object value) {

        if (value instanceof OffsetDateTime odt) {

            return odt;

        } else if (value instanceof LocalDateTime ldt) {

            return ldt.atOffset(OffsetDateTime.now().getOffset());

        } else {
           return OffsetDateTime.now();
        }
    }
}
