package com.alvolor.hcframework.utils;

import android.content.Context;

/**
 * Keeps an object in one of the app's private files.
 */
public interface ObjectSerializer {
    void serialize(Context context, String fileName, Object object);

    /**
     * @return the object kept in the file, or null where there is no readable one.
     */
    Object deserialize(Context context, String fileName);
}
