package com.braravia.komaci.model;

/**
 * City entry of a state, built from the settings options. Shown in a Spinner through toString,
 * which returns the city name; id -1 marks the hint entry.
 */
public class AddressCity {

    private int id;
    private String name;

    public AddressCity(int id, String name) {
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
