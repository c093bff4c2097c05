package fi.valnotia.ai.vaadin;

/**
 * Holds information on different history chat row types and which days and list they are shown next to
 */
public record ChatHistoryConfiguration(String type, String title,
									   String translationKey,  Integer daysToShow,
									   String route) {

}
