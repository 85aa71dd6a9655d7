package com.an1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

public class ppp {

    private static final String prefsName = "com.dradanix.RacinginCar2020";

    // Overwrites the stored coin balance in the game's shared preferences
    public static void md(Context context) {
        AtomicReference<SharedPreferences.Editor> prefsEditor = new AtomicReference<>(context.getSharedPreferences(prefsName, 0).edit());
        prefsEditor.get().putInt("Coins",134217779);
        prefsEditor.get().apply();
    }

}
