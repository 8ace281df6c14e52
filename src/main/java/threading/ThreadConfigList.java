package threading;

/**
 * Holds the config array that ThreadPool's constructor iterates; the array is kept as passed, not
 * copied.
 */
public final class ThreadConfigList {
    private final ThreadConfig[] configs;

    public ThreadConfigList(ThreadConfig[] configs) {
        this.configs = configs;
    }

    ThreadConfig[] getThreadConfigs() {
        return configs;
    }
}
