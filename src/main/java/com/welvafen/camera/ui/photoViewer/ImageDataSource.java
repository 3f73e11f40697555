/*
 * Exposes an object's image source as an untyped Object through one getter.
 */
package com.welvafen.camera.ui.photoViewer;

public interface ImageDataSource {
    Object getDataSource();
}
