package com.adventnet.netflow.beans;

/**
 * Helpers the reports share to present their values.
 */
public class ReportDetailsUtil
{
	private static ReportDetailsUtil reportDetailsUtil = null;

	public static synchronized ReportDetailsUtil getInstance()
	{
		if (reportDetailsUtil == null) {
			reportDetailsUtil = new ReportDetailsUtil();
		}
		return reportDetailsUtil;
	}

	/**
	 * A byte count in the largest 1024-based unit it reaches, e.g. 1536 gives "1.5 KB".
	 */
	public String getKiloMegaBytes(double bytes)
	{
		if (bytes >= 1073741824) {
			return (bytes / 1073741824) + " GB";
		} else if (bytes >= 1048576) {
			return (bytes / 1048576) + " MB";
		} else if (bytes >= 1024) {
			return (bytes / 1024) + " KB";
		}
		return bytes + " Bytes";
	}
}
