/*
 * Mutable holder for one string; of() is shorthand for the constructor.
 */
package me.galnetra.android.freezer.event;

public class Payload {

    public String value;

    public static Payload of(String value) {
        return new Payload(value);
    }

    public Payload(String value) {
        this.value = value;
    }
}
