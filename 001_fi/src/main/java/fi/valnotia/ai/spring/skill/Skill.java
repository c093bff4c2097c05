package fi.valnotia.ai.spring.skill;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;

/**
 * Base class for function calling tools.
 * <p>
 * Register subclasses as Spring components to make them available to the {@link SkillService}, which runs the
 * function calls of chat responses.
 *
 * @param <T>
 *            The argument type of the function to be called.
 * @param <R>
 *            The return type of the function to be called.
 */
public abstract class Skill<T, R> {
    /**
     * The name defaults to the simple class name and is the key in SkillService. Two skills with
     * the same simple name make the SkillService constructor fail.
     */
    private final Class<T> parameterType;
    private final Class<R> resultType;
    private final FunctionSpec<T> functionSpec;

    public Skill(Class<T> parameterType, Class<R> resultType) {
        this.parameterType = parameterType;
        this.resultType = resultType;
        // The spec is built once, from the parameter type, when the skill is constructed.
        this.functionSpec = FunctionSpec.of(parameterType);
    }

    /**
     * Throw SkillException to send its message back to the LLM. Any other runtime exception
     * reaches the LLM only as "unexpected failure".
     */
    public abstract R apply(T parameter) throws SkillException;

    public String getName() {
        return getClass().getSimpleName();
    }

    public Class<T> getParameterType() {
        return this.parameterType;
    }

    public Class<R> getResultType() {
        return resultType;
    }

    public FunctionSpec<T> getFunctionSpec() {
        return functionSpec;
    }
}
