/*
 * Methods called on one step panel: rebuild its component, commit, validate, report visibility.
 */
package com.dalvitor.sync.components.mediator;

import javax.swing.JComponent;

/**
 *
 * @param <V> object value
 */
public interface PanelColleague<V> {

    JComponent reloadColleague();


    void commitColleague();


    boolean isValidateColleague();


    boolean isColleagueVisible();

}
