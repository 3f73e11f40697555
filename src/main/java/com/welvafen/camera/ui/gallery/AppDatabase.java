package com.welvafen.camera.ui.gallery;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The cache of downloaded pictures (url to local path). Room's generated AppDatabase_Impl implements it. Main-thread
 * queries are allowed: JQCameraModule records a download from Glide's callback, which comes on the main thread.
 */
@Database(entities = {NetworkPicture.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract NetworkPictureDao networkPictureDao();

    public static AppDatabase getInstance() {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(application(), AppDatabase.class, "network_picture.db")
                            .allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    /**
     * getInstance takes no context, so the database opens with the process's application.
     */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
