/*
 * Holds one application object graph and its MobileManagerModule in static fields, so every
 * instance shares them. The graph is built lazily on first use, and reset clears both fields.
 * Objects are injected from this graph, from a fresh graph of the given modules, or from a child
 * graph extended with extra modules.
 */
package com.ge.dig.sws.grid.core;

import dagger.ObjectGraph;

public class DaggerGraphManager {

    static ObjectGraph applicationGraph;
    static MobileManagerModule mobileManagerModule;

    public static void reset() {
        applicationGraph = null;
        mobileManagerModule = null;
    }


    public DaggerGraphManager() {

    }

    /**
     * Replaces the shared graph for every instance.
     */
    DaggerGraphManager(ObjectGraph graph){
        applicationGraph = graph;
    }

    public void injectWithApplicationGraph(Object object){
        ObjectGraph graph = getApplicationGraph();
        // Static injection runs on every call, not only when the graph is created.
        graph.injectStatics();
        graph.inject(object);
    }

    public void injectWithGraph(Object object, Object...modules){
        ObjectGraph graph = ObjectGraph.create(modules);
        graph.inject(object);
    }

    public void injectWithApplicationGraphPlus(Object object, Object...modules){
        // modules is null only when null is passed explicitly; a call with no modules passes an
        // empty array and still builds a child graph.
        if (modules == null) {
            injectWithApplicationGraph(object);
        } else {
            ObjectGraph graph = getApplicationGraph();
            ObjectGraph plusGraph = graph.plus(modules);

            plusGraph.inject(object);
        }
    }

    void updateAuthenticationManager(AuthenticationManager authenticationManager){
        // Creates the module if needed, so a value set before the graph exists is kept when
        // getApplicationGraph later builds the graph from this same module.
        MobileManagerModule module = getMobileManager();
        if (module != null) {
            module.setAuthenticationManager(authenticationManager);
        }
    }

    void updateViewInterface(ViewInterface viewInterface){
        MobileManagerModule module = getMobileManager();
        if (module != null) {
            module.setViewInterface(viewInterface);
        }
    }

    synchronized protected ObjectGraph getApplicationGraph(){
        if (applicationGraph == null) {
            mobileManagerModule = getMobileManager();
            applicationGraph = ObjectGraph.create(mobileManagerModule);
            // Gives the module a reference to the graph built from it.
            mobileManagerModule.setGraph(applicationGraph);
        }
        return applicationGraph;
    }

    private synchronized MobileManagerModule getMobileManager() {
        if(mobileManagerModule == null){
            mobileManagerModule = new MobileManagerModule();
        }
        return mobileManagerModule;
    }


}
