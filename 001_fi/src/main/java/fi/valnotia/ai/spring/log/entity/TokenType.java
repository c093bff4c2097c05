/*
 * Category of a token count, persisted by name in token_type.
 */
package fi.valnotia.ai.spring.log.entity;

public enum TokenType {

	BASIC,
	CACHED,
	REASONING,
	OTHER;
}
