/*
 * Lists ad failure kinds, each with a fixed readable message, and nests a checked exception that
 * carries one of them so a failure can be thrown up the call stack and reported as an enum value.
 */
package com.belvovik.mobileads.models;

public enum BelvovikError {
    NOT_READY("The ad is not loaded yet"),
    ALREADY_DISPLAYED("A full screen ad is already displayed"),
    REQUEST_FAILED("The ad request failed"),
    NETWORK_FAILURE("The ad server could not be reached"),
    NO_NETWORK("No network connection"),
    NO_AD("No ad available"),
    INVALID_ZONE("Invalid ad zone");

    private final String errorMessage;

    BelvovikError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Carries an error up to where it is reported; without one it is INVALID_ZONE.
     */
    public static class BelvovikErrorException extends Exception {
        public final BelvovikError error;

        public BelvovikErrorException() {
            this(INVALID_ZONE);
        }

        public BelvovikErrorException(BelvovikError error) {
            // The exception message is the error's message, so getMessage equals
            // error.getErrorMessage(); a null error throws NullPointerException here.
            super(error.getErrorMessage());
            this.error = error;
        }
    }
}
