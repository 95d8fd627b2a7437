// Stand-in for the MapLibre Android SDK class Expression, written for this app.
package org.maplibre.android.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.Arrays;
import java.util.Objects;
import org.maplibre.geojson.Feature;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Object value) { return new Expression("literal", value); }

    public static Expression get(String key) { return new Expression("get", key); }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    /** Evaluates this expression against the feature's properties (stand-in helper, not MapLibre API). */
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "literal":
                return arguments[0];
            case "get":
                JsonElement value = feature.getProperty((String) arguments[0]);
                if (value == null || !value.isJsonPrimitive()) return null;
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                return primitive.isNumber() ? primitive.getAsNumber()
                    : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
            case "==":
                Object one = ((Expression) arguments[0]).evaluate(feature);
                Object two = ((Expression) arguments[1]).evaluate(feature);
                if (one instanceof Number && two instanceof Number) {
                    return ((Number) one).doubleValue() == ((Number) two).doubleValue();
                }
                return Objects.equals(one, two);
            default:
                throw new IllegalStateException("Unsupported expression " + operator);
        }
    }

    /**
     * Each argument prints through its own toString, so get("kind") gives ["get", kind] with the
     * key unquoted. MapLibre wraps the key in a literal and prints strings in quotes.
     */
    @Override
    public String toString() {
        String args = Arrays.toString(arguments);
        return "[\"" + operator + "\", " + args.substring(1, args.length() - 1) + "]";
    }
}
