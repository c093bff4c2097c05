/*
 * Immutable model description tagged with an Api type; each with-method returns a new copy that
 * changes one component and keeps the same type parameter.
 */
package fi.valnotia.ai.spring;

/**
 * Represents an AI model.
 */
public record Model<T extends Api>(String name, int tokenLimit, Tokenizer tokenizer) {
    public Model<T> withName(String name) {
        return new Model<T>(name, tokenLimit, tokenizer);
    }

    /**
     * The token limit is stored as given, with no range check.
     */
    public Model<T> withTokenLimit(int tokenLimit) {
        return new Model<T>(name, tokenLimit, tokenizer);
    }

    public Model<T> withTokenizer(Tokenizer tokenizer) {
        return new Model<T>(name, tokenLimit, tokenizer);
    }
}
