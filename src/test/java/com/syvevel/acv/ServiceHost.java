package com.syvevel.acv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part that Robolectric leaves out, as Android would: one instance per service
 * class, created once; each started intent delivered to it with onStartCommand; bindService
 * answered with the bound class's binder; the loopers run until nothing more is started.
 */
final class ServiceHost {
    private final ShadowApplication shadowApplication;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    @SafeVarargs
    ServiceHost(Application application, Class<? extends Service>... bindable) {
        this.shadowApplication = shadowOf(application);
        // AsyncTask work runs where it is executed, so nothing is left behind on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Class<? extends Service> cls : bindable) {
            Service service = service(cls);
            shadowApplication.setComponentNameAndServiceForBindService(
                    new ComponentName(application, cls), service.onBind(new Intent(application, cls)));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Delivers every started intent and runs the loopers until nothing more happens. */
    void runUntilIdle() {
        boolean busy = true;
        while (busy) {
            busy = deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : services.values().toArray(new Service[0])) {
                Looper looper = workerLooper(service);
                if (looper != null) {
                    shadowOf(looper).idle();
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle()
                    || shadowApplication.peekNextStartedService() != null;
        }
    }

    /** Keeps delivering and running the main looper, without waiting on workers, until done. */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    private boolean deliverStarted() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            // Robolectric records a bindService among the started services; a bind carries
            // neither action nor extras, and Android does not start the service for it.
            if (intent.getAction() == null && intent.getExtras() == null && intent.getData() == null) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    private static Looper workerLooper(Service service) {
        return service instanceof android.app.IntentService
                ? (Looper) ReflectionHelpers.getField(service, "mServiceLooper") : null;
    }
}
