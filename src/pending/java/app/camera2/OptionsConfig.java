/*
 * Read-only view over a camera Config that meets ReadableConfig by passing every query to
 * ReadableConfigDefaults, with itself as the receiver. Options are gathered in the nested
 * Builder's MutableOptionsBundle and turned into an OptionsConfig by build. fromConfig seeds a
 * builder with only the options whose ids start with the capture-request prefix, keeping each
 * option's priority.
 */
package app.camera2;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.ReadableConfig;

import java.util.Set;

import builder.ConfigBuilder;

import config.ReadableConfigDefaults;

public class OptionsConfig implements ReadableConfig {
    private final Config options;

    /**
     * Like the other ReadableConfig methods here, this forwards to ReadableConfigDefaults with
     * this as the first argument.
     */
    @Override
    public Object retrieveOption(Config.Option option) {
        return ReadableConfigDefaults.retrieveOption(this, option);
    }

    @Override
    public boolean containsOption(Config.Option option) {
        return ReadableConfigDefaults.containsOption(this, option);
    }

    @Override
    public Set listOptions() {
        return ReadableConfigDefaults.listOptions(this);
    }

    @Override
    public Object retrieveOption(Config.Option option, Object defaultValue) {
        return ReadableConfigDefaults.retrieveOptionOrDefault(this, option, defaultValue);
    }

    @Override
    public Config.OptionPriority getOptionPriority(Config.Option option) {
        return ReadableConfigDefaults.getOptionPriority(this, option);
    }

    @Override
    public void findOptions(String idSearchString, Config.OptionMatcher matcher) {
        ReadableConfigDefaults.findOptions(this, idSearchString, matcher);
    }

    @Override
    public Object retrieveOptionWithPriority(Config.Option option, Config.OptionPriority priority) {
        return ReadableConfigDefaults.retrieveOptionWithPriority(this, option, priority);
    }

    @Override
    public Set getPriorities(Config.Option option) {
        return ReadableConfigDefaults.getPriorities(this, option);
    }

    public OptionsConfig(Config options) {
        this.options = options;
    }

    /**
     * Returns the wrapped options exactly as they were passed to the constructor.
     */
    @Override
    public Config getConfig() {
        return this.options;
    }

    public static final class Builder implements ConfigBuilder<OptionsConfig> {
        private final MutableOptionsBundle optionsBundle;

        public Builder() {
            this.optionsBundle = MutableOptionsBundle.create();
        }

        /**
         * Copies value and priority together; returning true lets findOptions go on to the next
         * match.
         */
        private static boolean copyOption(Builder builder, Config config, Config.Option option) {
            builder.getMutableConfig().insertOption(option, config.getOptionPriority(option), config.retrieveOption(option));
            return true;
        }

        public static Builder fromConfig(Config config) {
            Builder builder = new Builder();
            // Only options whose ids start with "camera2.captureRequest.option." are copied; any
            // other option in config is left out.
            config.findOptions("camera2.captureRequest.option.", option -> copyOption(builder, config, option));
            return builder;
        }

        @Override
        public MutableConfig getMutableConfig() {
            return this.optionsBundle;
        }

        public OptionsConfig build() {
            // Each build call wraps the bundle's options through OptionsBundle.from.
            return new OptionsConfig(OptionsBundle.from(this.optionsBundle));
        }
    }
}
