package com.braravia.komaci.model;

/**
 * Race entry built from the settings options. Shown in a Spinner through toString, which returns
 * the race name; id -1 marks the hint entry.
 */
public class Race {

    private int id;
    private String name;

    public Race(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
