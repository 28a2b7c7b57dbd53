/*
 * Static wrappers that build a new FrequencyDao from the given Context on every call and forward
 * to the matching method, so no DAO or database handle is kept between calls.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.Model.CommandResult;

import java.util.List;

public class FrequencyRepository {

    public static List<CommandResult> getAllFrequencies(Context c){
        return new FrequencyDao(c).getAllFrequencies();
    }

    public static List<CommandResult> getFrequenciesByIds(int[] ids,Context c){
        return new FrequencyDao(c).getFrequenciesByIds(ids);
    }

    public static void clearEnabled(Context c){
        new FrequencyDao(c).clearEnabled();
    }

    public static void addFrequency(int frequency,String name,Context c){
        new FrequencyDao(c).addFrequency(frequency,name);
    }

    public static void addFrequencies(int[] frequencies,Context c){
        new FrequencyDao(c).addFrequencies(frequencies);
    }
}
