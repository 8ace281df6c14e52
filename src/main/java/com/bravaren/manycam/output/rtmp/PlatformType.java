/*
 * Lists the four output platform kinds in declaration order.
 */
package com.bravaren.manycam.output.rtmp;

public enum PlatformType {
    facebook,
    youtube,
    ndi,
    custom,
}
