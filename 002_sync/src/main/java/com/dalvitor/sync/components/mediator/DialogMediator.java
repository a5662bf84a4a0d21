package com.dalvitor.sync.components.mediator;

/**
 *
 * @param <V> object modelo
 */
public interface DialogMediator<V> {

    V getModel();


    /**
     * Varargs, so several colleagues can be registered in a single call.
     */
    void addColleague(PanelColleague<V>... subPanelColleague);


    /**
     * Called by a colleague when a choice on its step changes which steps follow.
     */
    void colleagueChanged();

}
