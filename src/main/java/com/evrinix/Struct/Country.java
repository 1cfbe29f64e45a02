/*
 * Represents a country by id, ISO code and display name, and moves lists of them to and from a
 * JSON array stored under the "Country" key of the "PREF_USER" preferences.
 * putIntoSharedPreferences writes a placeholder entry followed by the given countries, and
 * getLocalData reads that array back into the shared QuizItalia.countries list, so the placeholder
 * returns as its first element. Equality uses the ISO code only, and the string form is the name.
 */
package com.evrinix.Struct;

import android.content.Context;

import com.evrinix.quizitalia.QuizItalia;
import com.evrinix.utils.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country {
    private int id = 0;
    private String isoCode = "";
    private String countryName = "";

    public Country(){}

    /**
     * Sets only the ISO code, which is enough for equals to match a fully loaded Country with the
     * same code.
     */
    public Country(String countryCode) {
        this.isoCode = countryCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Replaces the shared QuizItalia.countries with the stored list.
     */
    public static boolean getLocalData(Context c) {
        boolean ret = false;
        // Cleared first, so on an empty array or a read failure the list ends up empty or partly
        // filled and never keeps entries from an earlier load.
        QuizItalia.countries.clear();
        try {
            JSONArray jsonArrayPreferiti = JSONSharedPreferences.loadJSONArray(c, "PREF_USER", "Country");
            if(jsonArrayPreferiti.length()>0) {
                for (int i = 0; i < jsonArrayPreferiti.length(); i++) {
                    Country country = new Country();
                    country.setId(jsonArrayPreferiti.getJSONObject(i).getInt("id"));
                    country.setIsoCode(jsonArrayPreferiti.getJSONObject(i).getString("isoCode"));
                    country.setCountryName(jsonArrayPreferiti.getJSONObject(i).getString("countryName"));
                    QuizItalia.countries.add(country);
                }
                ret = true;
            }
        } catch (Exception e) {}
        return ret;
    }

    public static void putIntoSharedPreferences(Context c, ArrayList<Country> countries) {
        JSONArray jsonTmp = new JSONArray();
        // A placeholder with id 0 and an empty isoCode is always stored at index 0, ahead of the
        // real countries.
        JSONObject countryJsonFirst = new JSONObject();
        try {
            countryJsonFirst.put("id", 0);
            countryJsonFirst.put("isoCode", "");
            countryJsonFirst.put("countryName", "Select a country");
            jsonTmp.put(countryJsonFirst);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (final Country country : countries) {
            JSONObject countryJson = new JSONObject();
            try {
                countryJson.put("id", country.getId());
                countryJson.put("isoCode", country.getIsoCode());
                countryJson.put("countryName", country.getCountryName());
                jsonTmp.put(countryJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The existing value is removed before the new array is saved under the same key.
        JSONSharedPreferences.remove(c, "PREF_USER", "Country");
        JSONSharedPreferences.saveJSONArray(c, "PREF_USER", "Country", jsonTmp);
    }

    @Override
    public String toString () {
        return countryName;
    }

    @Override
    public boolean equals(Object item) {
        if (!(item instanceof Country))
            return false;
        return isoCode.equals(((Country)item).getIsoCode());
    }
}
