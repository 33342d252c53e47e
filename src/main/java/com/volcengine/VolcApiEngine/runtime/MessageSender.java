package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.IEventReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the objects that JS refers to by id and sends events to the IEventReceiver, each
 * argument converted as in a reply.
 */
public class MessageSender {
    private final IEventReceiver receiver;
    private final Map<String, Object> objects = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public MessageSender(IEventReceiver receiver) {
        this.receiver = receiver;
    }

    public void putObject(String id, Object object) {
        objects.put(id, object);
    }

    public Object getObject(String id) {
        Object object = objects.get(id);
        if (object == null) {
            throw new IllegalArgumentException("Unknown ref: " + id);
        }
        return object;
    }

    /**
     * Plain values stay as they are, objects of a JsonAbleClass become a JSON object of their
     * public fields, and any other object is kept under a new id and becomes {"ref":id}.
     */
    public Object toJson(Object value) throws JSONException, IllegalAccessException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        JSONObject json = new JSONObject();
        if (Util.JsonAbleClass.contains(value.getClass())) {
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    json.put(field.getName(), toJson(field.get(value)));
                }
            }
            return json;
        }
        String id = String.valueOf(lastId.incrementAndGet());
        objects.put(id, value);
        return json.put("ref", id);
    }

    public void sendEvent(String id, String name, Object[] args) {
        try {
            JSONArray jsonArgs = new JSONArray();
            for (Object arg : args) {
                jsonArgs.put(toJson(arg));
            }
            receiver.OnEvent(name, new JSONObject().put("id", id).put("args", jsonArgs).toString());
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
