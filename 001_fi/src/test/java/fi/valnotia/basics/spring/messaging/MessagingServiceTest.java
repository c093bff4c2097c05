package fi.valnotia.basics.spring.messaging;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.TestApplication;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.model.MessageDetails;
import fi.valnotia.basics.spring.messaging.sender.Sender;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = {TestApplication.class, MessagingServiceTest.Senders.class}, properties = {
        "messaging.targets.Report[0]=test-b:someone?subject=Hi",
        "messaging.targets.Broken[0]=test-a:someone",
        "messaging.targets.Broken[1]=unknown:someone"})
class MessagingServiceTest {

    record Sent(String sender, String uri, String subject, String data) {
    }

    static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    @TestConfiguration
    static class Senders {

        @Bean
        Sender senderA() {
            return new RecordingSender("A", "test-a");
        }

        @Bean
        Sender senderB() {
            return new RecordingSender("B", "test-b");
        }
    }

    record RecordingSender(String name, String protocol) implements Sender {

        @Override
        public SendResult send(Message message, URI uri) {
            try (var data = message.getDataStream()) {
                SENT.add(new Sent(name, uri.toString(), message.getMessageTargetConfig().getProperty("Subject").orElse(null),
                        new String(data.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                return SendResult.error("Failed: %s", e.getMessage());
            }
            return SendResult.success();
        }

        @Override
        public Set<String> getSupportedProtocols() {
            return Set.of(protocol);
        }
    }

    @Autowired
    MessagingService messagingService;

    @Test
    void messageGoesToTheSenderOfEachTargetsScheme() {
        SENT.clear();

        SendResult result = messagingService.send("Report", MessageDetails.create("data".getBytes(StandardCharsets.UTF_8), Map.of("Subject", "Weekly")));

        assertThat(result.isSuccess()).isTrue();
        assertThat(SENT).containsExactly(new Sent("B", "test-b:someone?subject=Hi", "Weekly", "data"));
    }

    @Test
    void unknownSchemeAndUnconfiguredTypeAreErrors() {
        SENT.clear();

        SendResult broken = messagingService.send("Broken", MessageDetails.create(new byte[0], Map.of()));
        SendResult unconfigured = messagingService.send("Nothing", MessageDetails.create(new byte[0], Map.of()));

        assertThat(SENT).extracting(Sent::sender).containsExactly("A");
        assertThat(broken.isSuccess()).isFalse();
        assertThat(broken.getMessage()).contains("unknown");
        assertThat(unconfigured.isSuccess()).isFalse();
    }
}
