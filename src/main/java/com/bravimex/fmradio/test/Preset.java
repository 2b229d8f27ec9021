/*
 * Both values are private and final, set once in the constructor.
 */
package com.bravimex.fmradio.test;

/**
 * One preset of a PresetGroup: a frequency as text and an id.
 */
public class Preset {
    private final String freq;
    private final int id;

    public Preset(String freq, int id) {
        this.freq = freq;
        this.id = id;
    }
}
