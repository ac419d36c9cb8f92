package app.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Runs a JavaScript expression (Rhino, interpreted) with names[i] bound to values[i]. A number
 * comes back as a Double, anything else as its JavaScript text.
 */
public class ScriptRunner {

    public static Object evaluateScript(String script, String[] names, Object[] values) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();
            for (int i = 0; i < names.length; i++) {
                scope.put(names[i], scope, Context.javaToJS(values[i], scope));
            }
            Object result = context.evaluateString(scope, script, "formula", 1, null);
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
            return Context.toString(result);
        } finally {
            Context.exit();
        }
    }
}
