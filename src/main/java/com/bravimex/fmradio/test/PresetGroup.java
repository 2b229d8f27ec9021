/*
 * Holds a named list of Preset entries; addPreset builds each entry from a frequency string and an
 * id, appends it under the object's lock and returns it, and toString gives the name.
 */
package com.bravimex.fmradio.test;

import java.util.ArrayList;
import java.util.List;

public class PresetGroup {
    private List<Preset> presets = new ArrayList<Preset>();
    private int presetCount = 0;
    private String name = "";

    public PresetGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public synchronized Preset addPreset(String freq, int id) {
        Preset preset = new Preset(freq, id);
        presets.add(preset);

        return preset;
    }
}
