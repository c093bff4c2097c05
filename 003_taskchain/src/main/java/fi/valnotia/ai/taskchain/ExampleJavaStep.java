/*
 * Spring component JavaStep that joins every input entry as "key -> value" with commas into one
 * string, returned in a single-element list, e.g. {a: x, b: y} gives ["a -> x,b -> y"] in the
 * map's iteration order.
 */
package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.ListValue;
import fi.valnotia.ai.taskchain.model.value.StringValue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ExampleJavaStep implements JavaStep {
    @Override
    public ListValue run(Map<String, Value> values) {
        return new ListValue(List.of(new StringValue(
                values.entrySet().stream()
                        .map(e -> "%s -> %s".formatted(e.getKey(), e.getValue().asString()))
                        .collect(Collectors.joining(","))
        )));
    }
}
