/* Stand-in for Forge's event bus: registers the @SubscribeEvent methods of a handler (the static
 * ones of a class, or the instance ones of an object; once) and posts an event to those whose parameter
 * takes it, by priority; a canceled event reaches no later handler. */
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventBus
{
    private final List<Object[]> handlers = new ArrayList<Object[]>();
    private final Set<Object> targets = new HashSet<Object>();

    public void register(Object target)
    {
        if (!this.targets.add(target))
        {
            return;
        }

        boolean statics = target instanceof Class;
        Class<?> type = statics ? (Class<?>) target : target.getClass();

        for (Method method : type.getMethods())
        {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);

            if (subscribe != null && method.getParameterCount() == 1 && Modifier.isStatic(method.getModifiers()) == statics)
            {
                this.handlers.add(new Object[] {method, statics ? null : target, subscribe.priority()});
            }
        }

        this.handlers.sort(Comparator.comparing((Object[] handler) -> (EventPriority) handler[2]));
    }

    /** Returns whether the event was canceled */
    public boolean post(Event event)
    {
        for (Object[] handler : this.handlers)
        {
            Method method = (Method) handler[0];

            if (event.isCanceled())
            {
                break;
            }

            if (method.getParameterTypes()[0].isInstance(event))
            {
                try
                {
                    method.invoke(handler[1], event);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }

        return event.isCanceled();
    }
}
