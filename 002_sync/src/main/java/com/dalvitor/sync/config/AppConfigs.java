package com.dalvitor.sync.config;

/**
 * App's custom configs, extending from " AppConfigsConst "
 *
 */
public interface AppConfigs extends AppConfigsConst {

}
