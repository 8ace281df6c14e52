/*
 * An ArrayList of RtmpHost entries that adds no behaviour of its own.
 */
package app.stream;

import java.util.ArrayList;

import storage.RtmpHostStore.RtmpHost;

public class TargetList extends ArrayList<RtmpHost> {
}
