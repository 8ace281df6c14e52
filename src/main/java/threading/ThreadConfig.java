package threading;

/**
 * Names a pool thread and the id it is looked up by; negative ids throw, zero is accepted.
 */
public final class ThreadConfig {
    public final String name;
    public final int id;

    public ThreadConfig(int id, String name) {
        if (id < 0) {
            throw new RuntimeException("ID must be greater than zero.");
        }
        this.id = id;
        this.name = name;
    }
}
