/*
 * Contract for MainFrame's section panels; updateComponent runs whenever one is shown.
 */
package com.dalvitor.sync.ui;

public interface TabPanel {

    void updateComponent();

}
