/*
 * Holds one AWS account's name, region list, key pair and polling setting, and turns the key pair
 * into an AWS SDK credentials provider whose credentials read this bean's key fields each time
 * they are asked, so clients built from getCredentialsProvider sign requests with the
 * constructor's keys.
 */
package com.adventnet.netflow.cloudflow.vpc.beans;

import java.util.ArrayList;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class AwsCredentialsBean {
	private String awsName = null;
	private ArrayList<String> regionList = null;
	private String accessKey = null;
	private String secretAccessKey = null;
	/**
	 * CloudFlowThread treats a value of 1 as one-minute polling and any other value as ten-minute
	 * polling.
	 */
	private long pollingTime = 10; //In minutes

	private AwsCredentialsBean() {
	};

	public AwsCredentialsBean(String awsName, ArrayList regionList, String accessKey, String secretAccessKey,
			long pollingTime) {
		this.awsName = awsName;
		this.regionList = regionList;
		this.accessKey = accessKey;
		this.secretAccessKey = secretAccessKey;
		this.pollingTime = pollingTime;
	}

	public String getAwsName() {
		return awsName;
	}

	public ArrayList getRegionList() {
		return regionList;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public long getPollingTime() {
		return pollingTime;
	}

	public AwsCredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	/**
	 * Field initializers run before the constructor body, but these accessors read the outer
	 * fields only when called, so they return the keys the constructor stored.
	 */
	private AwsCredentials creds = new AwsCredentials() {

		@Override
		public String secretAccessKey() {
			return secretAccessKey;
		}

		@Override
		public String accessKeyId() {
			return accessKey;
		}
	};

	private AwsCredentialsProvider credentialsProvider = new AwsCredentialsProvider() {
		@Override
		public AwsCredentials resolveCredentials() {
			return creds;
		}
	};
}
