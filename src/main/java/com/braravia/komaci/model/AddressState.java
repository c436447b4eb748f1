package com.braravia.komaci.model;

import java.util.List;

/**
 * State entry with its cities, built from the settings options. Shown in a Spinner through
 * toString, which returns the state name; id -1 marks the hint entry (its city list is null).
 */
public class AddressState {

    private int id;
    private String name;
    private List<AddressCity> addressCityList;

    public AddressState(int id, String name, List<AddressCity> addressCityList) {
        this.id = id;
        this.name = name;
        this.addressCityList = addressCityList;
    }

    public int getId() {
        return id;
    }

    public List<AddressCity> getAddressCityList() {
        return addressCityList;
    }

    @Override
    public String toString() {
        return name;
    }
}
