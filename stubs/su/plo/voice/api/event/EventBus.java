package su.plo.voice.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Plasmo Voice's event bus: keeps a listener's {@link EventSubscribe} methods; the
 * host fires events to those that take them. Not Plasmo Voice's real code.
 */
public final class EventBus {
    private record Subscription(Object listener, Method method) {}

    private final List<Subscription> subscriptions = new ArrayList<>();

    public void register(Object addon, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventSubscribe.class) && method.getParameterCount() == 1) {
                subscriptions.add(new Subscription(listener, method));
            }
        }
    }

    /** Host: hands an event to every subscribed method that takes it. */
    public void fire(Object event) {
        for (Subscription subscription : subscriptions) {
            if (!subscription.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                subscription.method().invoke(subscription.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Event listener failed", e);
            }
        }
    }
}
