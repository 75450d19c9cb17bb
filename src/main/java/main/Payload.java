/*
 * Holds a byte array and a name; the constructor ignores its canvas argument.
 */
package main;

public final class Payload {
    public byte[] data;
    String name;

    public Payload(MainCanvas canvas) {
    }
}
