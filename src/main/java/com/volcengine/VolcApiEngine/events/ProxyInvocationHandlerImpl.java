/*
 * Turns calls on a dynamic proxy of a listener interface into messages. Methods whose names start
 * with "on" and return void are sent through the MessageSender as events tagged with the instance
 * id, but only when their name is in the event list given at construction. Object methods are
 * answered from the proxy itself, and interface default methods run on the proxy through a method
 * handle from Android O on. Any other call goes to an instance made from the interface class,
 * falling back to a zero or null result.
 */
package com.volcengine.VolcApiEngine.events;

import android.os.Build;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProxyInvocationHandlerImpl implements InvocationHandler {
    private static final VolcLogger logger = VolcLogger.getInstance();
    private final MessageSender msgClient;
    private final List<String> listenEvents;
    private final String instanceId;
    private final Class<?> proxyInterface;
    private Object instance;

    /**
     * args[0] must be an ArrayList holding the names of the event methods to forward; its elements
     * are copied into a String array, so a non-String element makes the copy throw
     * ArrayStoreException.
     */
    public ProxyInvocationHandlerImpl(MessageSender msgClient, Class<?> iface, String instanceId, Object[] args) {
        logger.debug("[ProxyInvocationHandler] Initializing with interface: %s, instanceId: %s", 
            iface.getName(), instanceId);
        
        this.msgClient = msgClient;
        this.proxyInterface = iface;
        try {
            // If creation fails the error is only logged and instance stays null, so invoke later
            // skips delegation and returns defaults.
            this.instance = iface.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            logger.error("[ProxyInvocationHandler] Failed to create instance: %s", e.getMessage());
            e.printStackTrace();
        }
        this.instanceId = instanceId;
        String[] events = Arrays.copyOf(((ArrayList<?>) args[0]).toArray(),
                ((ArrayList<?>) args[0]).toArray().length, String[].class);
        this.listenEvents = Arrays.asList(events);
        logger.debug("[ProxyInvocationHandler] Registered events: %s", Arrays.toString(events));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // 处理Volcengine的调用，给定默认值
        args = (args == null) ? new Object[0] : args;
        
        // hashCode, equals and toString are answered from the proxy's identity and the interface
        // name rather than forwarded, so the proxy can sit in hash collections without sending
        // events.
        if (methodName.equals("hashCode")) {
            logger.debug("[ProxyInvocationHandler] Handling hashCode");
            return System.identityHashCode(proxy);
        }
        if (methodName.equals("equals")) {
            logger.debug("[ProxyInvocationHandler] Handling equals");
            return proxy == args[0];
        }
        if (methodName.equals("toString")) {
            logger.debug("[ProxyInvocationHandler] Handling toString");
            return proxyInterface.getName();
        }

        // Every void on* method returns here: a name not in listenEvents is dropped silently, and
        // no such call reaches the instance or the default-method path.
        if (methodName.startsWith("on") && method.getReturnType() == void.class) {
            if (listenEvents.contains(methodName)) {
                logger.debug("[ProxyInvocationHandler] Sending event: %s with args: %s", 
                    methodName, Arrays.toString(args));
                msgClient.sendEvent(instanceId, methodName, args);
            }
            return null;
        }
        // Below API 26 this branch is skipped, so a default method falls through to the instance
        // or default-value path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (method.isDefault()) {
                logger.debug("[ProxyInvocationHandler] Handling default method: %s", methodName);
                try {
                    method.setAccessible(true);
                    return MethodHandles.lookup().in(proxyInterface).unreflectSpecial(method, proxyInterface).bindTo(proxy).invokeWithArguments(args);
                } catch (Throwable t) {
                    logger.error("[ProxyInvocationHandler] Failed to invoke default method: %s", t.getMessage());
                    throw t;
                }
            }
        }
        // Exceptions from the instance call are logged and swallowed, so the caller then gets the
        // zero or null default below.
        if (instance != null) {
            try {
                return method.invoke(instance, args);
            } catch (Exception e) {
                logger.error("[ProxyInvocationHandler] Failed to invoke instance method: %s", e.getMessage());
            }
        }
        
        // 根据返回类型返回适当的默认值
        if (method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
            logger.debug("[ProxyInvocationHandler] Returning default %s value for method: %s", method.getReturnType(), methodName);
            // A one-element array of the primitive return type holds that type's zero value; for
            // example int yields 0 and boolean yields false, boxed as the result.
            return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
        }
        
        logger.debug("[ProxyInvocationHandler] Returning null for method: %s", methodName);
        return null;
    }
}
