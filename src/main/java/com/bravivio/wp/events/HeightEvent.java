/*
 * Carries a height and a type string; a receiver acts only when the type matches its own.
 */
package com.bravivio.wp.events;

public class HeightEvent {
    public int height;
    public String type;
}
