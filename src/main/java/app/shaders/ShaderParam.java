/*
 * Describes one named shader uniform parsed from a JSON object, with a display name, a type and,
 * for floats, a value and a range. Only the float type is recognised, matched case-insensitively;
 * any other type string throws. copy produces a separate ShaderParam that shares the same boxed
 * values, and ShaderEffectDescriptor makes one for each effect it builds.
 */
package app.shaders;

import org.json.JSONObject;

public class ShaderParam {
    public final String displayName;
    public final String name;

    public final ParamType type;

    // float
    private Object value;
    private Object min;
    private Object max;

    /**
     * Used only by copy; value, min and max stay null until copy fills them.
     */
    private ShaderParam(String display_name, String name, ParamType type) {
        this.displayName = display_name;
        this.name = name;

        this.type = type;
    }

    public ShaderParam(JSONObject format) throws Exception {
        this.displayName = format.getString("display_name");
        this.name = format.getString("name");

        String type_string = format.getString("type");

        switch (type_string.toLowerCase()) {
            case "float": {
                this.type = ParamType.Float;
                // JSON numbers are read as double and narrowed, so 0.1 becomes the nearest float.
                this.value = (float) format.getDouble("value");
                this.min = (float) format.getDouble("min");
                this.max = (float) format.getDouble("max");
                break;
            }
            default:
                throw new Exception("Error format");
        }
    }

    protected ShaderParam copy() {
        ShaderParam copy = new ShaderParam(this.displayName, this.name, this.type);
        copy.value = this.value;
        copy.max = this.max;
        copy.min = this.min;

        return copy;
    }

    public enum ParamType {
        Float,
    }

    /**
     * Synchronized on this instance; the cast relies on value holding a Float, which the JSON
     * constructor and copy both provide.
     */
    public final synchronized float getFloatValue() throws Exception {
        if (this.type != ParamType.Float) {
            throw new Exception("Incorrect type");
        } else {
            return (Float) this.value;
        }
    }

}
