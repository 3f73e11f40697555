/*
 * Room DAO over network_picture: insert adds a row, findPictureByUrl returns all exact url
 * matches, and deleteAll empties the table.
 */
package com.welvafen.camera.ui.gallery;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface NetworkPictureDao {
    @Insert
    void insert(NetworkPicture picture);

    @Query("SELECT * FROM network_picture WHERE url = :url")
    List<NetworkPicture> findPictureByUrl(String url);

    @Query("DELETE FROM network_picture")
    void deleteAll();
}
