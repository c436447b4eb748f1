package com.braravia.komaci.model;

import java.util.List;

/**
 * The parsed settings options (variables, genders, races, interests, identities, countries,
 * states with their cities, cover notifications), kept in the cache. Built in code, not read
 * from JSON.
 */
public class SettingsOptions {

    private Variable variable;
    private List<String> genderList;
    private List<Race> raceList;
    private List<Interest> interestList;
    private List<Identity> identityList;
    private List<Country> countryList;
    private List<AddressState> stateList;
    private List<CoverNotification> coverNotificationList;

    public SettingsOptions(Variable variable, List<String> genderList, List<Race> raceList,
                           List<Interest> interestList, List<Identity> identityList,
                           List<Country> countryList, List<AddressState> stateList,
                           List<CoverNotification> coverNotificationList) {
        this.variable = variable;
        this.genderList = genderList;
        this.raceList = raceList;
        this.interestList = interestList;
        this.identityList = identityList;
        this.countryList = countryList;
        this.stateList = stateList;
        this.coverNotificationList = coverNotificationList;
    }

    public Variable getVariable() {
        return variable;
    }

    public List<Identity> getIdentityList() {
        return identityList;
    }
}
