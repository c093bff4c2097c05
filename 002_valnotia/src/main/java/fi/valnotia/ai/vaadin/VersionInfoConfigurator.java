/*
 * Exposes the git commit description as a static string once Spring builds this bean.
 */
package fi.valnotia.ai.vaadin;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VersionInfoConfigurator {
	
	public static String appVersion;

	/**
	 * The property defaults to null through SpEL, so appVersion stays null if it is missing.
	 */
	public VersionInfoConfigurator(@Value("${git.commit.id.describe:#{null}}") String commitIdDescribe) {
		appVersion = commitIdDescribe;
	}
	
}
