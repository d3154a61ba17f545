/*
 * Reads the saved playback quality as an EQuality ordinal from the "qualityName" preferences. On
 * the first read it stores and returns a default chosen by locale. A null context or null
 * preferences give FLUENCY_DEFINITION.
 */
package com.galsaza.action.quality;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.utils.LocaleHelper;

import org.teleal.cling.support.playqueue.callback.model.EQuality;

public class QualityPrefs {
    public static EQuality getQualityLevel(Context context){
        if(context == null){
            return EQuality.FLUENCY_DEFINITION;
        }

        SharedPreferences preferences = context.getSharedPreferences("qualityName", Context.MODE_PRIVATE);
        if(preferences == null){
            return EQuality.FLUENCY_DEFINITION;
        }

        // First read: Simplified Chinese gets SUPER_DEFINITION, any other locale HIGH_DEFINITION.
        // The choice is committed, so later calls take the else branch.
        if(!preferences.contains("qualityIndex")){
            if (LocaleHelper.isSimplifiedChinese()) {
                preferences.edit().putInt("qualityIndex", EQuality.SUPER_DEFINITION.ordinal()).commit();
                return EQuality.SUPER_DEFINITION;
            } else {
                preferences.edit().putInt("qualityIndex", EQuality.HIGH_DEFINITION.ordinal()).commit();
                return EQuality.HIGH_DEFINITION;
            }
        }else{
            // The stored value is an ordinal, so it depends on EQuality's declaration order. An
            // index outside values() throws ArrayIndexOutOfBoundsException.
            int index = preferences.getInt("qualityIndex", EQuality.HIGH_DEFINITION.ordinal());
            return EQuality.values()[index];
        }
    }
}
