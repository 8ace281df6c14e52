/*
 * Pairs each command type with a fixed int code, which ManyCamApplication uses to register its
 * thread configurations.
 */
package com.bravaren.manycam;

public enum CommandType {

    Helper(40),
    VideoLayerCommand(45);

    public final int code;

    CommandType(int code) {
        this.code = code;
    }
}
