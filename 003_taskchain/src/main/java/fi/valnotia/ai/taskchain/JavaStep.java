/*
 * Java code run as a step, mapping named input values to one result value.
 */
package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.taskchain.model.Value;

import java.util.Map;

public interface JavaStep {

    String PARAM_VALUE = "value";

    Value run(Map<String, Value> values);
}
