/*
 * Sums one user's upload and download octets under the holder's lock and renders them as one
 * comma-separated row.
 */
package com.adventnet.netflow.smedia;

import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * The octets one user uploaded and downloaded in a ten-minute interval.
 */
public class SocialMediaHolder {

	private final long userID;
	private long uploadOct = 0;
	private long downOct = 0;

	public SocialMediaHolder(long userID) {
		this.userID = userID;
	}

	public synchronized void addUploadOct(long oct) {
		uploadOct += oct;
	}

	public synchronized void addDownOct(long oct) {
		downOct += oct;
	}

	/**
	 * One UserTraffic10Min row: ID,USERID,UPLOAD_OCTETS,DOWNLOAD_OCTETS,COLLECTION_TIME.
	 */
	public synchronized String toString(long collectionTime) {
		// Every call takes a new sequence value, so two calls give two rows with different IDs;
		// the totals are not reset.
		long id = (Long) SequenceGeneratorRepository.getOrCreate("UserTraffic10Min", "BIGINT").nextValue();
		// The collection time prints in the JVM's default time zone.
		return id + "," + userID + "," + uploadOct + "," + downOct + "," + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(collectionTime));
	}
}
