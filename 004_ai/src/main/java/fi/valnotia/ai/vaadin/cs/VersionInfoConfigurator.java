/*
 * Publishes the injected git describe value through a static field, which stays null before
 * construction or when the property is missing.
 */
package fi.valnotia.ai.vaadin.cs;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VersionInfoConfigurator {

    public static String appVersion;
    
    public VersionInfoConfigurator(@Value("${git.commit.id.describe:#{null}}") String commitIdDescribe) {
        appVersion = commitIdDescribe;
    }

}
