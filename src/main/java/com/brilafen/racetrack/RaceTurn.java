/*
 * Turns one turn's state, six integer fields, into bytes and back. persist writes the fields into
 * a JSON object and encodes its text as UTF-16; unpersist decodes with the same charset and parses
 * it back into a new RaceTurn.
 */
package com.brilafen.racetrack;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class RaceTurn {
    public static final String TAG = "EBTurn";

    public int x, y;
    public int level, track, turnCounter, coins;

    public byte[] persist() {
        JSONObject retVal = new JSONObject();

        // If a put throws, the keys after it are skipped, but the partial object is still encoded.
        try {
            retVal.put("x", x);
            retVal.put("y", y);
            retVal.put("level", level);
            retVal.put("track", track);
            retVal.put("turnCounter", turnCounter);
            retVal.put("coins", coins);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String st = retVal.toString();
        Log.d(TAG, "==== PERSISTING\n" + st);
        // Java's UTF-16 encoder writes a byte-order mark, so the bytes must be decoded as UTF-16
        // too, as unpersist does.
        return st.getBytes(Charset.forName("UTF-16"));
    }

    public static RaceTurn unpersist(byte[] byteArray) {
        // Null input gives a turn with every field 0; an unsupported charset gives null instead.
        if (byteArray == null) {
            Log.d(TAG, "Empty array---possible bug.");
            return new RaceTurn();
        }

        String st = null;
        try {
            st = new String(byteArray, "UTF-16");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        Log.d(TAG, "====UNPERSIST \n" + st);

        RaceTurn retVal = new RaceTurn();
        JSONObject obj;

        // Each key is read only when present, so missing keys stay 0. A parse error returns the
        // turn with only the fields set so far.
        try {
            obj = new JSONObject(st);
            if (obj.has("x"))
                retVal.x = obj.getInt("x");
            if (obj.has("y"))
                retVal.y = obj.getInt("y");
            if (obj.has("level"))
                retVal.level = obj.getInt("level");
            if (obj.has("track"))
                retVal.track = obj.getInt("track");
            if (obj.has("turnCounter"))
                retVal.turnCounter = obj.getInt("turnCounter");
            if (obj.has("coins"))
                retVal.coins = obj.getInt("coins");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retVal;
    }

}
