package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon In-App Purchasing SDK (v1) Offset: where a purchase updates request
 * starts in the receipt history. BEGINNING asks for the whole history.
 */
public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String value;

    private Offset(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
