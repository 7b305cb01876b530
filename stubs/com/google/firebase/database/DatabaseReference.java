// Stand-in for com.google.firebase:firebase-database: reads the value at this path from the JSON
// file that the system property "firebase.database" names.
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    /**
     * Calls the listener before returning, from a local JSON file, whereas Firebase delivers
     * values later and asynchronously from its server or cache.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value;
        try {
            value = new JSONObject(Files.readString(Paths.get(System.getProperty("firebase.database", ""))));
        } catch (IOException | JSONException e) {
            listener.onCancelled(new DatabaseError());
            return;
        }
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
        }
        listener.onDataChange(new DataSnapshot(value == JSONObject.NULL ? null : value));
    }
}
