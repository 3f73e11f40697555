/*
 * Room entity for one network_picture row pairing a url with a path; id is assigned on insert.
 */
package com.welvafen.camera.ui.gallery;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "network_picture")
public class NetworkPicture {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String url;
    public String path;

    public NetworkPicture(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
