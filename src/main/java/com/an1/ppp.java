package com.an1;

import android.content.Context;
import android.content.SharedPreferences;

public class ppp {

    private static final String prefsName = "com.dradanix.RacinginCar2020";

    // Overwrites the stored coin balance in the game's shared preferences
    public static void md(Context context) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        prefsEditor.putInt("Coins",134217779);
        prefsEditor.apply();
    }

}
