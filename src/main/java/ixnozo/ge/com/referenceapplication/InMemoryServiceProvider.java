package ixnozo.ge.com.referenceapplication;

import com.ge.dig.sws.grid.core.MobileManager;
import com.ge.dig.sws.grid.core.ServiceProvider;
import com.ge.dig.sws.grid.core.notifications.StagedAppLifeCycleEvent;
import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.google.common.eventbus.Subscribe;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.servicelifecycle.Initialisable;
import ixnozo.ge.com.referenceapplication.servicelifecycle.Stoppable;

/**
 * Simple {@link ServiceProvider} for providing single instance services which are represented by {@link Future}s created
 * the first time the class of the services is requested.
 *
 * It listens to {@link StagedAppLifeCycleEvent} to take a action when the SDK is getting stopped. It tries to stop all the
 * services which implements the {@link Stoppable}.
 */
public class InMemoryServiceProvider implements ServiceProvider {
    private static final Logger log = LoggerFactory.getLogger(InMemoryServiceProvider.class);

    private final Map<Class, Future<Object>> servableServiceInstances = new ConcurrentHashMap<>();
    /**
     * Class is not Comparable, so the skip-list set orders by toString(). Two classes with the
     * same name from different loaders count as one entry.
     */
    private final Set<Class> servableClasses = new ConcurrentSkipListSet<>(Comparator.comparing(Class::toString));

    /**
     * The list of servable classes is fixed here. Registering makes lifecycle Stop events reach
     * this provider.
     */
    public InMemoryServiceProvider(List<Class> services) {
        servableClasses.addAll(services);
        MobileManager.instance().getNotificationRegistrar().registerListener(this);
    }

    /**
     * Listens to the app lifecycle events and takes the stop action by stopping all the services which have been initiated.
     *
     * @param stagedAppLifeCycleEvent the app lifecycle event
     */
    @Subscribe
    public void sdkLifecycleChangesListener(StagedAppLifeCycleEvent stagedAppLifeCycleEvent) {
        // Acts only when Stop starts, not when it ends or at other stages.
        if (stagedAppLifeCycleEvent.getPayload().equals(AppLifeCycleEnum.Stop) && stagedAppLifeCycleEvent.isEventStart()) {
            stop();
        }
    }

    /**
     * Stops all the services which have been initiated
     */
     synchronized void stop() {
        // get() waits for any service still being built. A failure to stop one service is logged,
        // and the rest are still stopped.
        for (Future<Object> future : servableServiceInstances.values()) {
            try {
                Object o = future.get();
                if (o instanceof Stoppable) {
                    ((Stoppable) o).stop();
                }
            } catch (Exception e) {
                log.warn("failed to stop service instance", e);
            }
            // Each handled future is removed, so later requests build fresh instances.
            servableServiceInstances.values().remove(future);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean canServiceClass(Class<?> clazz) {
        return servableClasses.contains(clazz);
    }

    /**
     * {@inheritDoc}
     */
    public Object createServiceForClass(Class<?> clazz) {
        // Classes not given to the constructor yield null.
        if (!canServiceClass(clazz)) {
            return null;
        }

        Future<Object> future = servableServiceInstances.get(clazz);
        if (future == null) {
            Callable<Object> factory = () -> {
                Object serviceInstance = clazz.newInstance();
                if (serviceInstance instanceof Initialisable) {
                    ((Initialisable)serviceInstance).init();
                }
                return serviceInstance;
            };
            FutureTask<Object> futureTask = new FutureTask<>(factory);
            // putIfAbsent lets only one caller run the factory. Concurrent callers wait on the
            // winner's future, so each class is built once.
            future = servableServiceInstances.putIfAbsent(clazz, futureTask);
            if (future == null) {
                // The factory runs on the calling thread.
                futureTask.run();
                future = futureTask;
            }
        }

        try {
            return future.get();
        } catch (CancellationException e) {
            // Removed only if still mapped to this future, so a later call retries.
            servableServiceInstances.remove(clazz, future);
        } catch (InterruptedException e) {
            log.error("execution interrupted", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failed future stays in the map, so later calls return null without retrying.
            log.error("failed to instantiate service", e);
        }
        return null;
    }
}
