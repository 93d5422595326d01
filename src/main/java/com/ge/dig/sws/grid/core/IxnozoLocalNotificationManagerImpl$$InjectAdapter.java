/*
 * Dagger binding that builds IxnozoLocalNotificationManagerImpl through its injected constructor.
 * attach must run first: it asks the linker for the Context binding. getDependencies then reports
 * that binding so the graph can check it, and get constructs a new manager from the resolved
 * Context. The false constructor argument declares the binding unscoped.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class IxnozoLocalNotificationManagerImpl$$InjectAdapter extends Binding<IxnozoLocalNotificationManagerImpl> {
    private Binding<Context> context;

    public IxnozoLocalNotificationManagerImpl$$InjectAdapter() {
        super("com.ge.dig.sws.grid.core.IxnozoLocalNotificationManagerImpl", "members/com.ge.dig.sws.grid.core.IxnozoLocalNotificationManagerImpl", false, IxnozoLocalNotificationManagerImpl.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", IxnozoLocalNotificationManagerImpl.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        getBindings.add(context);
    }

    @Override
    public IxnozoLocalNotificationManagerImpl get() {
        IxnozoLocalNotificationManagerImpl result = new IxnozoLocalNotificationManagerImpl(context.get());
        return result;
    }
}
