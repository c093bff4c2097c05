/*
 * Immutable entry holding a type, title, translation key and route.
 */
package fi.valnotia.ai.vaadin.cs;

public record ChatHistoryConfiguration(String type, String title, String translationKey, String route) {
    
}
