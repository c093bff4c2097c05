/*
 * Which way a counted token flowed: prompt, response or other.
 */
package fi.valnotia.ai.spring.log.entity;

public enum Direction {

	PROMPT,
	RESPONSE,
	OTHER;
}
