/*
 * Unchecked exception type whose four constructors pass an optional message and cause straight to
 * RuntimeException, so code can throw it without declaring it in a throws clause.
 */
package net.brataro.atlassian.bamboo.taws.dry;

public class VariableSubstitutionFailureException extends RuntimeException {

    private static final long serialVersionUID = -7786289840951993555L;

    public VariableSubstitutionFailureException() {
    }

    public VariableSubstitutionFailureException(String message) {
        super(message);
    }

    public VariableSubstitutionFailureException(Throwable cause) {
        super(cause);
    }

    public VariableSubstitutionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
