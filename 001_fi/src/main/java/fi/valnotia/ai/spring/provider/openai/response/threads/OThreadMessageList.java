/*
 * List response holding thread messages in its data array, with the object type.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import java.util.List;

public record OThreadMessageList(String object, List<OThreadMessage> data) {

}
