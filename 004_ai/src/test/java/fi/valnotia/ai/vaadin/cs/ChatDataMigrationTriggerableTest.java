/*
 * Integration test of the chat data migration, written in PostgreSQL syntax (bigserial, RETURNING,
 * bytea, TRUNCATE CASCADE). The single test recreates the old tables and fills them with one
 * profile and its parameter, a live chat and a deleted chat, three messages, a chat parameter and
 * an attachment. It then triggers the migration twice. With the control value false, nothing may
 * move. With it true, the test checks the new chat's tool, metadata, events, turn model, identity
 * metadata and attachment link, and that the deleted chat stays behind.
 */
package fi.valnotia.ai.vaadin.cs;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ConversationEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.basics.spring.common.ControlValue;
import fi.valnotia.basics.spring.common.ControlValueRepository;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;
import fi.valnotia.utils.GzipUtils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The migration job copies the old tables (user_profile, vaadin_chat, chat_message, chat_parameter)
 * into the current chat model, and only when its control value enables it.
 */
@SpringBootTest
class ChatDataMigrationTriggerableTest {

    @Autowired
    ChatDataMigrationTriggerable migration;
    @Autowired
    ControlValueRepository controlValueRepository;
    @Autowired
    ChatRepository chatRepository;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    TransactionTemplate transactionTemplate;

    @Test
    void movesOldChatsIntoTheCurrentModel() {
        // A random UUID lets the test look the chat up by id without clashing with chats from
        // other tests.
        String chatUuid = UUID.randomUUID().toString();
        createOldTables();
        // RETURNING id hands back the generated key, which then owns both chats and the profile
        // parameter.
        long profileId = jdbc.queryForObject("INSERT INTO user_profile (oid, sub, username, email, display_name, language) "
                + "VALUES ('oid-1', 'sub-1', 'maija', 'maija@example.com', 'Maija', 'fi') RETURNING id", Long.class);
        jdbc.update("INSERT INTO user_profile_parameter (user_profile_id, key, value) VALUES (?, 'theme', 'dark')", profileId);
        long oldChatId = insertOldChat(profileId, chatUuid, false);
        // This chat is flagged deleted; the last assertion expects it not to be migrated.
        insertOldChat(profileId, "deleted-chat", true);
        // A SYSTEM message is stored, but the expected events hold only the user and assistant
        // messages, so it must not become a conversation event.
        insertMessage(oldChatId, "SYSTEM", "Be brief.");
        insertMessage(oldChatId, "USER", "What is rye?");
        insertMessage(oldChatId, "ASSISTANT", "A cereal grain.");
        jdbc.update("INSERT INTO chat_parameter (chat_id, key, value) VALUES (?, 'UserAgent', 'Firefox')", oldChatId);
        // The attachment points at the old chat through vaadin_chat_id; after migration its
        // chat_id must equal the new chat's id.
        jdbc.update("INSERT INTO chat_attachment (mime_type, data, creation_time, vaadin_chat_id) VALUES ('image/png', ?, now(), ?)",
                GzipUtils.zip(new byte[] {1, 2}), oldChatId);

        controlValueRepository.save(new ControlValue("ChatDataMigrationTriggerable.Enabled", "false"));
        // With Enabled set to false, the trigger answers with a message containing "disabled", and
        // no chat with the UUID exists afterwards.
        assertThat(migration.trigger(Map.of()).getMessage()).contains("disabled");
        assertThat(chatRepository.findByChatId(chatUuid)).isEmpty();

        controlValueRepository.save(new ControlValue("ChatDataMigrationTriggerable.Enabled", "true"));
        ResultState result = migration.trigger(Map.of());

        assertThat(result.getState()).isEqualTo(TaskState.DONE);
        // The count leaves out the deleted chat: one chat, and one user from the single profile.
        assertThat(result.getMessage()).isEqualTo("Migrated 1 users and 1 chats");
        // The checks on the loaded chat and its related rows run inside one transaction from the
        // transaction template.
        transactionTemplate.executeWithoutResult(_ -> {
            Chat chat = chatRepository.findByChatId(chatUuid).orElseThrow();
            assertThat(chat.getTool()).isEqualTo("ChatView");
            // Old columns become string metadata: summary "Rye", favorite true becomes "true",
            // chat_rating 4 becomes "4", and the chat parameter adds UserAgent.
            assertThat(chat.getMetadata()).containsEntry("summary", "Rye").containsEntry("favorite", "true")
                    .containsEntry("rating", "4").containsEntry("UserAgent", "Firefox");
            List<ConversationEvent> events = chat.listEvents(ConversationEvent.class);
            // Exactly two events in order: the user question, then the assistant answer with null
            // as its second argument.
            assertThat(events).containsExactly(new SimpleUserEvent("What is rye?"), new AssistantEvent("A cereal grain.", null));
            // The messages yield a single turn, whose model name, gpt-4o, comes from the model
            // column of the old messages.
            assertThat(chat.getChatTurns()).singleElement().satisfies(t -> assertThat(t.getModel().name()).isEqualTo("gpt-4o"));
            // Identity metadata holds profile columns such as oid, email and language plus the
            // profile parameter theme=dark, each read back as a key=value string.
            assertThat(jdbc.queryForList("SELECT key || '=' || value FROM user_identity_metadata WHERE user_identity_id = ?", String.class,
                    chat.getUserIdentity().getId())).contains("oid=oid-1", "email=maija@example.com", "language=fi", "theme=dark");
            assertThat(jdbc.queryForObject("SELECT chat_id FROM chat_attachment WHERE vaadin_chat_id = ?", Long.class, oldChatId)).isEqualTo(chat.getId());
        });
        assertThat(chatRepository.findByChatId("deleted-chat")).isEmpty();
    }

    /**
     * Resets the old schema so every run starts from empty tables.
     */
    private void createOldTables() {
        // The migration replaces every user identity, so rows that other tests left pointing at one go first.
        jdbc.execute("TRUNCATE user_identity CASCADE");
        // Dropping before creating makes the test repeatable. chat_attachment is not dropped, only
        // given the old link column, because the migration writes its chat_id.
        jdbc.execute("DROP TABLE IF EXISTS chat_parameter, chat_message, vaadin_chat, user_profile_parameter, user_profile");
        jdbc.execute("""
                CREATE TABLE user_profile (id bigserial PRIMARY KEY, oid varchar(255), sub varchar(255), username varchar(255),
                    email varchar(255), display_name varchar(255), language varchar(255), user_identity_id bigint)""");
        jdbc.execute("CREATE TABLE user_profile_parameter (id bigserial PRIMARY KEY, user_profile_id bigint, key varchar(255), value varchar(255))");
        jdbc.execute("""
                CREATE TABLE vaadin_chat (id bigserial PRIMARY KEY, chat_id varchar(255), start_time timestamp, chat_type varchar(255),
                    summary varchar(350), favorite boolean, chat_rating integer, app_version varchar(64), deleted boolean, user_profile_id bigint)""");
        jdbc.execute("""
                CREATE TABLE chat_message (id bigserial PRIMARY KEY, chat_id bigint, send_time timestamp, role varchar(255), message bytea,
                    model varchar(255), provider varchar(255), token_count integer, prompt_id bigint)""");
        jdbc.execute("CREATE TABLE chat_parameter (id bigserial PRIMARY KEY, chat_id bigint, chat_message_id bigint, key varchar(255), value varchar(255))");
        jdbc.execute("ALTER TABLE chat_attachment ADD COLUMN IF NOT EXISTS vaadin_chat_id bigint");
        // Clears attachments that earlier runs tied to old chats, so the lookup by vaadin_chat_id
        // at the end finds exactly one row, which queryForObject requires.
        jdbc.update("DELETE FROM chat_attachment WHERE vaadin_chat_id IS NOT NULL");
    }

    private long insertOldChat(long profileId, String chatId, boolean deleted) {
        // Every old chat gets the same summary, favorite flag, rating and version, and a start
        // time three days before now.
        return jdbc.queryForObject("INSERT INTO vaadin_chat (chat_id, start_time, chat_type, summary, favorite, chat_rating, app_version, deleted, user_profile_id) "
                + "VALUES (?, ?, 'ChatView', 'Rye', true, 4, '1.0', ?, ?) RETURNING id", Long.class,
                chatId, LocalDateTime.now().minusDays(3), deleted, profileId);
    }

    private void insertMessage(long chatId, String role, String text) {
        // The text is stored gzip-compressed as UTF-8 bytes, with model gpt-4o and provider
        // openai; the turn model check depends on that model value.
        jdbc.update("INSERT INTO chat_message (chat_id, send_time, role, message, model, provider) VALUES (?, ?, ?, ?, 'gpt-4o', 'openai')",
                chatId, LocalDateTime.now(), role, GzipUtils.zip(text, StandardCharsets.UTF_8));
    }
}
