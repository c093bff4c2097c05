package fi.valnotia.ai.spring.provider;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.model.Model;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The provider tests share one context: every provider of application-providers.yml, pointed at
 * the stand-in server.
 */
@SpringBootTest
@ActiveProfiles("providers")
abstract class ProviderTestBase {

    static {
        // Bedrock requests are signed with the default AWS region and credentials; the stand-in
        // does not check the signature.
        setIfAbsent("aws.region", "eu-north-1");
        setIfAbsent("aws.accessKeyId", "test-key-id");
        setIfAbsent("aws.secretAccessKey", "test-secret");
    }

    @Autowired
    protected GenericProvider provider;

    @Value("${stub.url}")
    protected String stubUrl;

    protected static ChatPrompt chat(Model<ChatApi> model, String question, boolean stream) {
        return ChatPrompt.builder(model)
                .setParameter("stream", stream)
                .add(Message.user(question))
                .build();
    }

    private static void setIfAbsent(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }
}
