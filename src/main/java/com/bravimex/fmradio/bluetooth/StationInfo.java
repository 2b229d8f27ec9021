/*
 * Both fields are public and final, so callers read them directly and they never change after
 * construction.
 */
package com.bravimex.fmradio.bluetooth;

/**
 * One playlist entry: a station name and its frequency, as Playlist.addItem received them.
 */
public class StationInfo {

    public final String name;
    public final int frequency;

    public StationInfo(String name, int frequency) {
        this.name = name;
        this.frequency = frequency;
    }
}
