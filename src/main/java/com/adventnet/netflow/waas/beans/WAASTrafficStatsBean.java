package com.adventnet.netflow.waas.beans;

/**
 * Traffic of one application on a device over one interval (byte counters as decimal text).
 */
public class WAASTrafficStatsBean {
	/**
	 * When stored, start and end arrive in the WAAS UTC format and are parsed to timestamps
	 * because their property names end in time. When read back from the tables, they hold
	 * Timestamp.toString text instead.
	 */
	private String starttime;
	private String endtime;
	/**
	 * Not stored itself: lastday picks the Hourly table, lastmonth the Daily one, and anything
	 * else the 5Min one.
	 */
	private String frequency;
	/**
	 * Together with the device and the start time, it identifies the interval that a new poll of
	 * the same interval replaces.
	 */
	private String applicationname;
	/**
	 * The twelve counters from here on are the ones that crunching sums into Hourly and Daily rows
	 * and that totals add per application, so they must hold decimal numbers.
	 */
	private String compressedin;
	private String compressedout;
	/**
	 * The sum of uncompressed in and out orders applications in the totals, largest first.
	 */
	private String uncompressedin;
	private String uncompressedout;
	private String passthroughpeerin;
	private String passthroughpeerout;
	private String passthroughpolicyin;
	private String passthroughpolicyout;
	private String passthroughoverloadin;
	private String passthroughoverloadout;
	private String passthroughintermediatein;
	private String passthroughintermediateout;

	public String getStarttime() { return starttime; }
	public void setStarttime(String starttime) { this.starttime = starttime; }

	public String getEndtime() { return endtime; }
	public void setEndtime(String endtime) { this.endtime = endtime; }

	public String getFrequency() { return frequency; }
	public void setFrequency(String frequency) { this.frequency = frequency; }

	public String getApplicationname() { return applicationname; }
	public void setApplicationname(String applicationname) { this.applicationname = applicationname; }

	public String getCompressedin() { return compressedin; }
	public void setCompressedin(String compressedin) { this.compressedin = compressedin; }

	public String getCompressedout() { return compressedout; }
	public void setCompressedout(String compressedout) { this.compressedout = compressedout; }

	public String getUncompressedin() { return uncompressedin; }
	public void setUncompressedin(String uncompressedin) { this.uncompressedin = uncompressedin; }

	public String getUncompressedout() { return uncompressedout; }
	public void setUncompressedout(String uncompressedout) { this.uncompressedout = uncompressedout; }

	public String getPassthroughpeerin() { return passthroughpeerin; }
	public void setPassthroughpeerin(String passthroughpeerin) { this.passthroughpeerin = passthroughpeerin; }

	public String getPassthroughpeerout() { return passthroughpeerout; }
	public void setPassthroughpeerout(String passthroughpeerout) { this.passthroughpeerout = passthroughpeerout; }

	public String getPassthroughpolicyin() { return passthroughpolicyin; }
	public void setPassthroughpolicyin(String passthroughpolicyin) { this.passthroughpolicyin = passthroughpolicyin; }

	public String getPassthroughpolicyout() { return passthroughpolicyout; }
	public void setPassthroughpolicyout(String passthroughpolicyout) { this.passthroughpolicyout = passthroughpolicyout; }

	public String getPassthroughoverloadin() { return passthroughoverloadin; }
	public void setPassthroughoverloadin(String passthroughoverloadin) { this.passthroughoverloadin = passthroughoverloadin; }

	public String getPassthroughoverloadout() { return passthroughoverloadout; }
	public void setPassthroughoverloadout(String passthroughoverloadout) { this.passthroughoverloadout = passthroughoverloadout; }

	public String getPassthroughintermediatein() { return passthroughintermediatein; }
	public void setPassthroughintermediatein(String passthroughintermediatein) { this.passthroughintermediatein = passthroughintermediatein; }

	public String getPassthroughintermediateout() { return passthroughintermediateout; }
	public void setPassthroughintermediateout(String passthroughintermediateout) { this.passthroughintermediateout = passthroughintermediateout; }
}
