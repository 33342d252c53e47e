package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.events.ProxyInvocationHandlerImpl;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the objects that stand for JS callbacks: the class registered for a type, built with an
 * EventEmitter, else a proxy that sends the listened events.
 */
public class BeanFactory {
    private static final Map<Class<?>, Class<? extends EventReceiver>> registered = new ConcurrentHashMap<>();

    public static void register(Class<?> type, Class<? extends EventReceiver> impl) {
        registered.put(type, impl);
    }

    /**
     * Null where the type is neither registered nor an interface.
     */
    public static Object create(MessageSender msgClient, Class<?> type, String id, ArrayList<String> events)
            throws ReflectiveOperationException {
        Class<? extends EventReceiver> impl = registered.get(type);
        if (impl != null) {
            return impl.getConstructor(EventEmitter.class).newInstance(new EventEmitter(msgClient, id));
        }
        if (!type.isInterface()) {
            return null;
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new ProxyInvocationHandlerImpl(msgClient, type, id, new Object[]{events}));
    }

    /**
     * Implemented by the registered classes, which take an EventEmitter in their constructor.
     */
    public interface EventReceiver {
    }

    public static class EventEmitter {
        private final MessageSender msgClient;
        private final String id;

        public EventEmitter(MessageSender msgClient, String id) {
            this.msgClient = msgClient;
            this.id = id;
        }

        /**
         * Sends the event for this callback's id on the calling thread.
         */
        public void sendEventSyncWithResult(String name, Object[] args) {
            msgClient.sendEvent(id, name, args);
        }
    }
}
