/*
 * Keeps one process-wide PropertiesConfiguration read from a file and refreshed while the scan
 * runs. initScanConfig wires together a reloading builder, a listener that swaps in the rebuilt
 * configuration after each reset, and a trigger that checks the file every 15 seconds. The
 * end-flag queries then read booleans from whichever configuration is current. State lives in
 * static fields, so initScanConfig must run before the queries or clearScanConfig.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.util.LoggerUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.ConfigurationBuilderEvent;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;

public class ReloadingConfigHolder {
    private static PropertiesConfiguration scanConfiguration;
    private static PeriodicReloadingTrigger periodicReloadingTrigger;

    public static void initScanConfig(String scanConfigPath) {
        Parameters params = new Parameters();
        File propertiesFile = new File(scanConfigPath);

        final ReloadingFileBasedConfigurationBuilder<PropertiesConfiguration> builder = new ReloadingFileBasedConfigurationBuilder<PropertiesConfiguration>(
                PropertiesConfiguration.class)
                        .configure(params.fileBased().setFile(propertiesFile));
        // The builder fires RESET when its reloading controller detects a changed file. Calling
        // getConfiguration then builds a fresh object, and storing it is what lets readers see the
        // new values. A failed reload is logged and the previous configuration stays in place.
        builder.addEventListener(ConfigurationBuilderEvent.ANY,
                new EventListener<ConfigurationBuilderEvent>() {
                    @Override
                    public void onEvent(ConfigurationBuilderEvent event) {
                        if (event
                                .getEventType() == ConfigurationBuilderEvent.RESET) {
                            try {
                                setScanConfiguration(builder
                                        .getConfiguration());
                            } catch (ConfigurationException e) {
                                LoggerUtil.getLogger().error("重新加载配置文件错误",
                                        e);
                            }
                        }
                    }
                });

        // The null argument is the parameter handed to each reload check; the check interval is 15
        // seconds.
        setPeriodicReloadingTrigger(new PeriodicReloadingTrigger(
                builder.getReloadingController(), null, 15, TimeUnit.SECONDS));
        getPeriodicReloadingTrigger().start();

        try {
            // The initial load; if it fails, the field keeps its previous value (null on a first
            // call) and isEnd reports false.
            setScanConfiguration(builder.getConfiguration());
        } catch (ConfigurationException e) {
            LoggerUtil.getLogger().error("初始化加载配置文件错误", e);
        }
    }

    public static void clearScanConfig() {
        // Throws NullPointerException if called before initScanConfig or called twice, because the
        // trigger field is then null.
        getPeriodicReloadingTrigger().stop();
        setPeriodicReloadingTrigger(null);
        setScanConfiguration(null);
    }

    private static boolean isEnd(String value) {
        try {
            // Any failure, such as a null configuration before init or a value that is not a
            // boolean, is logged and reported as false, so an unset key means the phase has not
            // ended.
            return getScanConfiguration().getBoolean(value, false);
        } catch (Exception e) {
            LoggerUtil.getLogger().error("读取动态配置信息错误", e);
        }
        return false;
    }

    public static boolean isAnalysisEnd() {
        return isEnd("AnalysisEnd");
    }

    public static boolean isScanEndForce() {
        return isEnd("AnalysisEndForce");
    }

    public static boolean isDataFlowResultEnd() {
        return isEnd("DataFlowResultEnd");
    }

    public static boolean isDataFlowResultEndForce() {
        return isEnd("DataFlowResultEndForce");
    }

    /**
     * ScanTimeTimerTask writes flags straight into this object; those in-memory values last only
     * until a reload replaces the object with one built from the file.
     */
    public static PropertiesConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public static void setScanConfiguration(
            PropertiesConfiguration scanConfiguration) {
        ReloadingConfigHolder.scanConfiguration = scanConfiguration;
    }

    public static PeriodicReloadingTrigger getPeriodicReloadingTrigger() {
        return periodicReloadingTrigger;
    }

    public static void setPeriodicReloadingTrigger(
            PeriodicReloadingTrigger periodicReloadingTrigger) {
        ReloadingConfigHolder.periodicReloadingTrigger = periodicReloadingTrigger;
    }

}
