/*
 * Writes and reads one object per file in the app's private storage using Java serialization,
 * through a lazily created shared instance. A failed write is logged under the framework tag and
 * otherwise ignored; any failed read, a missing file included, returns null.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization into the app's private files.
 */
public class KaObjectSerializer implements ObjectSerializer {
    private static final String TAG = "HCFramework";

    private static KaObjectSerializer sharedInstance;

    public static KaObjectSerializer getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KaObjectSerializer();
        }
        return sharedInstance;
    }

    @Override
    public void serialize(Context context, String fileName, Object object) {
        // MODE_PRIVATE replaces whatever the file held before instead of appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.e(TAG, "KaObjectSerializer: unable to write " + fileName, e);
        }
    }

    @Override
    public Object deserialize(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            // Callers therefore cannot tell a missing file from one that failed to read.
            return null;
        }
    }
}
