/*
 * Checks the age-based cleanup job against the Spring context's database. Three chats are saved
 * through the repository, and two of them are back-dated with raw SQL. The cleaner is then
 * triggered with an argument map, and each chat is read back by id to see which rows survived.
 */
package fi.valnotia.ai.vaadin.cs;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.UserIdentityRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import java.time.OffsetDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The admin's cleaner deletes chats older than MaxAgeDays with their turns and metadata, but keeps
 * favourites and newer chats.
 */
@SpringBootTest
class ChatMessageCleanerTest {

    @Autowired
    ChatMessageCleaner cleaner;
    @Autowired
    ChatRepository chatRepository;
    @Autowired
    UserIdentityRepository userIdentityRepository;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void deletesOldChatsButKeepsFavourites() {
        // The identity is saved first because every chat below is created for it and must
        // reference a stored row.
        UserIdentity user = userIdentityRepository.save(new UserIdentity());
        Chat old = createChat(user, false);
        Chat oldFavourite = createChat(user, true);
        Chat recent = createChat(user, false);
        // The creation time is rewritten straight in the chat table after saving. Forty days back
        // puts both rows past the 30-day limit passed below, while the third chat keeps its
        // current time and must stay.
        jdbc.update("UPDATE chat SET creation_time = ? WHERE id IN (?, ?)", OffsetDateTime.now().minusDays(40), old.getId(), oldFavourite.getId());

        // The age limit goes in as an Integer under the key MaxAgeDays, the same way an admin's
        // task arguments reach the cleaner.
        ResultState result = cleaner.trigger(Map.of("MaxAgeDays", 30));

        assertThat(result.getState()).isEqualTo(TaskState.DONE);
        assertThat(chatRepository.findById(old.getId())).isEmpty();
        assertThat(chatRepository.findById(oldFavourite.getId())).isPresent();
        assertThat(chatRepository.findById(recent.getId())).isPresent();
    }

    /**
     * Builds a chat with a summary property and a favourite flag stored as the string "true" or
     * "false", plus one finished turn holding a user and an assistant event. The saved instance is
     * returned so its id can be looked up after the cleanup.
     */
    private Chat createChat(UserIdentity user, boolean favourite) {
        Chat chat = new Chat(user, "ChatView", Map.of(ChatPropertyUtils.PROPERTY_SUMMARY.name(), "A chat"));
        chat.setMetadata(ChatPropertyUtils.PROPERTY_FAVORITE, String.valueOf(favourite));
        var turn = chat.newTurn();
        turn.addEvent(new SimpleUserEvent("Hello"));
        turn.addEvent(new AssistantEvent("Hi", null));
        // The turn is finished before saving, so the stored chat has a complete turn for the
        // cleaner to delete with it.
        turn.finish();
        return chatRepository.save(chat);
    }
}
