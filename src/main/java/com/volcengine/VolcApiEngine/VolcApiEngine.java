/*
 * Turns one JSON request from JS into a reflective Java call. callApi parses the type and resolves
 * the target class or the stored object named by ref. construct or invoke then tries each public
 * constructor or same-named method until convertArgs fits the arguments. Refs and callbacks inside
 * arguments are resolved through msgClient, which also converts the result, so an object returned
 * by one request can be named by ref in the next.
 */
package com.volcengine.VolcApiEngine;

import android.content.Context;

import com.volcengine.VolcApiEngine.runtime.MessageSender;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Runs JSON requests from JS on Java objects: "new", "call", "static" and "get". The reply is
 * {"result":V}, V converted by msgClient. A request that fails throws.
 */
public class VolcApiEngine {
    /**
     * Shared by every request: it holds the ref table that replies add to and later requests read
     * from.
     */
    public final MessageSender msgClient;

    public interface ResultCallback {
        void onResult(Result result);
    }

    public static class Result {
        private final String json;

        Result(String json) {
            this.json = json;
        }

        public String toJsonString() {
            return json;
        }
    }

    public VolcApiEngine(Context context, IEventReceiver receiver) {
        msgClient = new MessageSender(receiver);
    }

    /**
     * Runs synchronously on the calling thread; when the request fails the exception propagates
     * and the callback is never called.
     */
    public void callApi(String request, ResultCallback callback) throws Exception {
        callback.onResult(new Result(callApi(request)));
    }

    public String callApi(String request) throws Exception {
        JSONObject req = new JSONObject(request);
        String type = req.getString("type");
        // A missing args array counts as zero arguments, so only no-argument constructors or
        // methods fit.
        JSONArray args = req.optJSONArray("args");
        if (args == null) {
            args = new JSONArray();
        }
        Object result;
        switch (type) {
            case "new":
                result = construct(Class.forName(req.getString("class")), args);
                break;
            case "call": {
                Object target = msgClient.getObject(req.getString("ref"));
                // Methods are looked up on the runtime class of the stored object, so only its
                // public methods can be called, inherited ones included.
                result = invoke(target.getClass(), target, req.getString("method"), args);
                break;
            }
            case "static":
                result = invoke(Class.forName(req.getString("class")), null, req.getString("method"), args);
                break;
            case "get": {
                Object target = msgClient.getObject(req.getString("ref"));
                // getField finds only public fields, inherited ones included.
                result = target.getClass().getField(req.getString("field")).get(target);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown request type: " + type);
        }
        // A void method yields null from invoke, so the reply is {"result":null}; any non-plain
        // result gets a fresh id, so returning the same object twice gives two refs.
        return new JSONObject().put("result", msgClient.toJson(result)).toString();
    }

    /**
     * Takes the first constructor, in getConstructors order, whose parameters accept the
     * arguments; that order is not specified, so when two overloads with the same count both fit,
     * either may be picked.
     */
    private Object construct(Class<?> cls, JSONArray args) throws Exception {
        for (Constructor<?> constructor : cls.getConstructors()) {
            Object[] values = convertArgs(constructor.getParameterTypes(), args);
            if (values != null) {
                return constructor.newInstance(values);
            }
        }
        throw new NoSuchMethodException("No constructor of " + cls.getName() + " accepts " + args);
    }

    /**
     * Matches the same way as construct, over public methods with the requested name; a failed
     * conversion moves on to the next overload, while an exception thrown by the chosen method
     * surfaces as InvocationTargetException.
     */
    private Object invoke(Class<?> cls, Object target, String name, JSONArray args) throws Exception {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name)) {
                Object[] values = convertArgs(method.getParameterTypes(), args);
                if (values != null) {
                    return method.invoke(target, values);
                }
            }
        }
        throw new NoSuchMethodException("No method " + cls.getName() + "." + name + " accepts " + args);
    }

    /**
     * The arguments converted to the parameter types, or null where their count or a type does
     * not fit.
     */
    private Object[] convertArgs(Class<?>[] types, JSONArray args) throws Exception {
        // No varargs spreading: the count must match exactly, e.g. two JSON arguments never fit a
        // three-parameter overload.
        if (types.length != args.length()) {
            return null;
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = convertArg(types[i], args.get(i));
            if (value == NO_MATCH) {
                return null;
            }
            values[i] = value;
        }
        return values;
    }

    /**
     * A sentinel distinct from null, because null is a valid conversion result for a JSON null
     * passed to an object parameter.
     */
    private static final Object NO_MATCH = new Object();

    private Object convertArg(Class<?> type, Object arg) throws Exception {
        if (arg == JSONObject.NULL) {
            // JSON null cannot fill a primitive such as int, so that overload is skipped.
            return type.isPrimitive() ? NO_MATCH : null;
        }
        if (arg instanceof Number) {
            Number number = (Number) arg;
            // JSON numbers are narrowed as needed, e.g. 2.7 passed to an int parameter becomes 2;
            // a number aimed at any other type falls through to the isInstance check, so it fits
            // Object or Number but not short.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
        } else if (arg instanceof Boolean) {
            // Only primitive boolean is handled here; a Boolean or Object parameter still matches
            // through isInstance below.
            if (type == boolean.class) return arg;
        } else if (arg instanceof JSONObject) {
            JSONObject json = (JSONObject) arg;
            if (json.has("ref")) {
                // Replaced by the stored object; an unknown ref throws instead of skipping the
                // overload.
                arg = msgClient.getObject(json.getString("ref"));
            } else if (json.has("callback")) {
                ArrayList<String> events = new ArrayList<>();
                JSONArray names = json.optJSONArray("events");
                for (int i = 0; names != null && i < names.length(); i++) {
                    events.add(names.getString(i));
                }
                // Null when the parameter type is neither registered nor an interface, which then
                // fails isInstance and skips that overload.
                arg = BeanFactory.create(msgClient, type, json.getString("callback"), events);
            }
        }
        // Strings and JSON arrays pass unconverted, so they fit only parameters their own class
        // satisfies, such as String or Object.
        return type.isInstance(arg) ? arg : NO_MATCH;
    }
}
