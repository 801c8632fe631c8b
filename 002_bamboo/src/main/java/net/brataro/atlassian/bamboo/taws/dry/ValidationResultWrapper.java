/*
 * Outcome of a validation: valid or not, with the message explaining a failure.
 */
package net.brataro.atlassian.bamboo.taws.dry;

public class ValidationResultWrapper {

    private final boolean valid;

    private String message;

    public ValidationResultWrapper(boolean valid) {
        this.valid = valid;
    }

    public ValidationResultWrapper withMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
