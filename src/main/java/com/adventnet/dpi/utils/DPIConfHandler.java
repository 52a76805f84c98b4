/*
 * Reads the DPI_ENABLED system property through NetFlowUtil and hands the result to
 * DPIDataDumper's singleton as its on/off switch.
 */
package com.adventnet.dpi.utils;

import com.adventnet.dpi.db.DPIDataDumper;
import com.adventnet.netflow.flow.util.NetFlowUtil;

/**
 * The DPI loading setting: the system property DPI_ENABLED ("true" turns loading on).
 */
public class DPIConfHandler
{
    /**
     * Turns the DPI file loading on or off as the setting says.
     */
    public static void getDPIEnDis()
    {
        // Any other value, or none, turns loading off.
        DPIDataDumper.getInstance().setDPIDisableEnable("true".equalsIgnoreCase(NetFlowUtil.getInstance().getSystemProp("DPI_ENABLED")));
    }
}
