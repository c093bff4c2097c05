/*
 * Exposes git.commit.id.describe statically; the field stays null until Spring constructs this
 * bean, and also when the property is missing.
 */
package fi.valnotia.ai.spring.chat;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VersionInfoConfigurator {
    private static String appVersion;

    public VersionInfoConfigurator(@Value("${git.commit.id.describe:#{null}}") String commitIdDescribe) {
        appVersion = commitIdDescribe;
    }

    public static String getAppVersion() {
        return appVersion;
    }
}
