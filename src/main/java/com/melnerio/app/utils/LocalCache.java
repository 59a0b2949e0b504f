/*
 * Persists Serializable objects as files in a "serialized" folder of the app's internal cache.
 * Each file is named from the object's class and a caller key, with "singleton" as the key for
 * one-per-class objects. Every read, write and existence check synchronizes on a lock object kept
 * per absolute path, so work on the same file within the process is serialized. Staleness is
 * judged from the file's modification time. The nested tasks run serialization in doInBackground,
 * and read results are delivered as a DeserializationEvent through SpaceShip.hail.
 */
package com.melnerio.app.utils;

import android.util.Log;

import com.melnerio.app.FitApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LocalCache {

    private static final String INSTANCE_KEY_SINGLETON = "singleton";
    public static final int SALE_CACHE_TIME_MIN = 15;
    public static final int USER_INFO_CACHE_TIME_MIN = 15;
    public static final int PRODUCT_CACHE_TIME_MIN = 15;
    public static final int CATEGORY_CACHE_TIME_HR = 24;

    private static final int MINUTES_IN_HOUR = 60;

    private static final String TAG = LocalCache.class.getSimpleName();

    public static void serializeInstance(Serializable instance, String instanceKey) {
        try {

            // The name comes from the runtime class of instance, so reading it back needs that
            // same class, as SerializableObject.getSerializeClass supplies.
            String filename = getSerializableInstanceFilename(
                    instance.getClass(), instanceKey);
            File file = new File(getSerializedInstanceDir(), filename);
            Logger.log(Log.VERBOSE, "LocalStorage", "Serializing to " + file.getAbsolutePath());

            // Writing replaces any existing file with the same name.
            synchronized (getLockObject(file)) {
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    // Closing the object stream also closes fileOut; the finally closes fileOut
                    // when writeObject throws.
                    ObjectOutputStream out = new ObjectOutputStream(fileOut);
                    out.writeObject(instance);
                    out.close();
                    fileOut.flush();
                } finally {
                    fileOut.close();
                }
            }

        } catch (FileNotFoundException fileNotFound) {
            fileNotFound.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Serializable deserializeInstance(Class<?> clazz, String instanceKey) {
        // Returns null when no file exists, when reading fails, or when the stored class cannot be
        // loaded.
        if (hasSerializedInstance(clazz, instanceKey)) {
            try {
                File file = new File(getSerializedInstanceDir(),
                        getSerializableInstanceFilename(clazz, instanceKey));

                synchronized (getLockObject(file)) {

                    FileInputStream fileIn = new FileInputStream(file);
                    try {
                        ObjectInputStream in = new ObjectInputStream(fileIn);

                        Serializable instance = (Serializable) in.readObject();

                        in.close();

                        // The finally still runs after this return and closes the file stream.
                        return instance;
                    } finally {
                        fileIn.close();
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    public static Serializable deserializeSingleton(Class<?> clazz) {
        return hasSerializedSingleton(clazz) ?
                deserializeInstance(clazz, INSTANCE_KEY_SINGLETON) : null;
    }

    /**
     * A missing file counts as stale. Otherwise the age is compared in whole minutes against
     * hours*60: with hours 24 the limit is 1440, so a file 1439 minutes old is fresh and one 1440
     * minutes old is stale.
     */
    public static boolean isSingletonStale(Class<?> clazz, int hours) {
        boolean isStale = true;
        File singleton = getSingletonFile(clazz);
        if (singleton != null) {
            long ageInMillis = System.currentTimeMillis() - singleton.lastModified();
            long ageInMinutes = TimeUnit.MILLISECONDS.toMinutes(ageInMillis);
            if (ageInMinutes < (hours * MINUTES_IN_HOUR)) {
                isStale = false;
            }
        }
        return isStale;
    }

    private static File getSingletonFile(Class<?> clazz) {
        return hasSerializedSingleton(clazz) ?
                new File(getSerializedInstanceDir(),
                        getSerializableInstanceFilename(clazz, INSTANCE_KEY_SINGLETON)) : null;
    }

    private static String getSerializableInstanceFilename(Class<?> clazz,
            String instanceKey) {
        // For class a.b.Foo and key "singleton" this gives "a.b.Foo_key_singleton".
        return clazz.getCanonicalName() + "_key_" + instanceKey;
    }

    public static void serializeSingleton(Serializable singleton) {
        serializeInstance(singleton, INSTANCE_KEY_SINGLETON);
    }

    public static boolean hasSerializedInstance(Serializable instance,
            String instanceKey) {
        return hasSerializedInstance(instance.getClass(), instanceKey);
    }

    public static boolean hasSerializedInstance(Class<?> clazz,
            String instanceKey) {
        File file =
                new File(getSerializedInstanceDir(),
                        getSerializableInstanceFilename(clazz, instanceKey));

        Logger.log(Log.VERBOSE, TAG, "checking existence of " + file.getAbsolutePath());

        boolean val;
        synchronized (getLockObject(file)) {
            val = file.exists();
        }

        Logger.log(Log.VERBOSE, TAG, String.valueOf(val));

        return val;
    }

    public static boolean hasSerializedSingleton(Serializable singleton) {
        return hasSerializedInstance(singleton.getClass(),
                INSTANCE_KEY_SINGLETON);
    }

    public static boolean hasSerializedSingleton(Class<?> singleton) {
        return hasSerializedInstance(singleton,
                INSTANCE_KEY_SINGLETON);
    }

    /**
     * Only files are deleted, recursing into subfolders; the folders themselves remain.
     */
    public static void clearCache() {
        deleteAllChildrenFiles(getCacheDir());
        deleteAllChildrenFiles(getSerializedInstanceDir());
    }

    private static void deleteAllChildrenFiles(File dir) {
        if (dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child != null) {
                        if (child.isDirectory()) {
                            deleteAllChildrenFiles(child);
                        } else {
                            child.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the internal cache folder and its "serialized" child on demand, so callers can write
     * without any setup.
     */
    private static File getSerializedInstanceDir() {
        File cacheDir = FitApp.getInstance()
                .getApplicationContext()
                .getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File dir = new File(cacheDir, "serialized");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static File getCacheDir() {
        File result;
        // Prefers the external cache folder and falls back to the internal one when
        // getExternalCacheDir returns null.
        File externalCacheDir = FitApp.getInstance()
                .getApplicationContext()
                .getExternalCacheDir();
        if (externalCacheDir != null) {
            if (!externalCacheDir.exists()) {
                externalCacheDir.mkdirs();
            }
            result = externalCacheDir;
        } else {
            result = FitApp.getInstance()
                    .getApplicationContext()
                    .getCacheDir();
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        return result;
    }

    /**
     * Entries are added once per distinct path and never removed, so each path keeps a single
     * monitor for the life of the process.
     */
    private static final Map<String, Object> LOCK_OBJECTS = new HashMap<>();

    private static Object getLockObject(File file) {
        // The map's own lock makes create-or-get atomic, so two threads asking for the same path
        // get the same object.
        synchronized (LOCK_OBJECTS) {
            if (!LOCK_OBJECTS.containsKey(file.getAbsolutePath())) {
                LOCK_OBJECTS.put(file.getAbsolutePath(), new Object());
            }
            return LOCK_OBJECTS.get(file.getAbsolutePath());
        }
    }

    private LocalCache() {
    }

    public static class SerializeInstanceTask extends ThreadPoolAsyncTask<SerializableObject, Void, Void> {
        @Override
        protected Void doInBackground(SerializableObject... serializedObjects) {

            // Writes each object with its key in turn; errors are handled as in serializeInstance
            // and are only printed.
            for (SerializableObject obj : serializedObjects) {
                serializeInstance(obj.getObject(),
                        obj.getKey());
            }
            return null;
        }
    }

    /**
     * Pairs an object with its key. For deserialization the object serves only to name the class
     * to load, and the result holds the loaded object instead.
     */
    public static class SerializableObject {
        private Serializable object;
        private String key;

        public SerializableObject(Serializable object, String key) {
            this.object = object;
            this.key = key;
        }

        public Serializable getObject() {
            return object;
        }

        public String getKey() {
            return key;
        }

        public Class<?> getSerializeClass() {
            return object.getClass();
        }
    }

    public static class DeserializeInstanceTask extends ThreadPoolAsyncTask<SerializableObject, Void, Void> {

        @Override
        protected Void doInBackground(SerializableObject... serializableObjects) {

            ArrayList<SerializableObject> objectList = new ArrayList<SerializableObject>();

            for (SerializableObject obj : serializableObjects) {

                // Missing or unreadable entries are dropped, so the event may list fewer items
                // than were requested, or none.
                Serializable object = deserializeInstance(obj.getSerializeClass(),
                        obj.getKey());

                if (object != null) {
                    objectList.add(new SerializableObject(object, obj.getKey()));
                }
            }

            // Hailed from doInBackground itself, and sent even when the list is empty.
            SpaceShip.hail(new DeserializationEvent(objectList));

            return null;
        }
    }

    public static class DeserializationEvent {
        private ArrayList<SerializableObject> objectList;

        public DeserializationEvent(ArrayList<SerializableObject> objectList) {
            this.objectList = objectList;
        }

        public ArrayList<SerializableObject> getObjectList() {
            return objectList;
        }
    }

}
