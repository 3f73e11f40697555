// Stand-in for the OpenImage viewer library (not served): the kind of media shown.
package com.flyjingfish.openimagelib.enums;

public enum MediaType {
    IMAGE
}
