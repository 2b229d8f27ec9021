/*
 * Holds a named list of StationInfo entries, and toString returns the list's name.
 */
package com.bravimex.fmradio.bluetooth;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private List<StationInfo> items = new ArrayList<StationInfo>();

    private int itemCount = 0;

    private String name = "";

    public Playlist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Each call creates a new StationInfo, even for a repeated name and frequency. Synchronizing
     * on the playlist keeps concurrent adds from corrupting the ArrayList.
     */
    synchronized public StationInfo addItem(String name, int frequency) {
        StationInfo station = new StationInfo(name, frequency);

        items.add(station);
        return station;
    }

}
