/*
 * Holds a name, a location and working-hours entries, each pairing a list of day strings with a
 * list of timing strings.
 */
package com.dalreren.privotia.models;

import java.util.List;

public class AffiliatedHospital {
    String name;
    String location;
    List<WorkingHours> working_hours;

    class WorkingHours{
        List<String> days_of_week;
        List<String> timing;
    }
}
