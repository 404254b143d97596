package com.renbetor.apogeeconnect.configuration;

/**
 * Record containing key configuration data for the chart.
 * Holds values in order:
 * <pre>units string resource id, title string resource id, info string resource id, int[] of line color resources, int[] of line names resources</pre>
 */
public class ChartConfiguration{
    public int unitsResource;
    public int titleResource;
    public int infoResource;
    public int[] lineColorResources;
    public int[] lineNamesResources;
    /**
     * Arrays are kept by reference, not copied, so a caller that later changes an array it passed
     * in also changes this configuration.
     */
    ChartConfiguration(int unitsResource, int titleResource, int infoResource, int[] lineColorResources, int[] lineNamesResources){
        this.unitsResource = unitsResource;
        this.titleResource = titleResource;
        this.infoResource = infoResource;
        this.lineColorResources = lineColorResources;
        this.lineNamesResources = lineNamesResources;
    }
}
