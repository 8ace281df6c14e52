/*
 * Read-only view of a source: type, name, id, active flag and controller.
 */
package app.source;

public interface Source {

    CameraType getInfo();

    String getName();

    int getId();

    boolean isActive();

    SourceControl2 asController();
}
