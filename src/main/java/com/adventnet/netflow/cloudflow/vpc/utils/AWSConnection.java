/*
 * Builds EC2, CloudWatch Logs and IAM client builders, each pointed at the aws.endpoint override
 * when that property is set. It also lends one shared Apache HTTP client for callers to plug into
 * those builders. The instance is created lazily with double-checked locking.
 */
package com.adventnet.netflow.cloudflow.vpc.utils;

import java.net.URI;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache5.Apache5HttpClient;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClientBuilder;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.IamClientBuilder;


/**
 * Hands out the AWS SDK client builders. The system property aws.endpoint (such as
 * http://127.0.0.1:8600) points every client at that endpoint; unset, the SDK's own endpoints
 * stay.
 */
public class AWSConnection {

	private static AWSConnection awsConn = null;
	private SdkHttpClient httpClient = null;

	private AWSConnection() {}

	public static AWSConnection getInstance() {
		if (awsConn == null) {
			// The lock is taken only while no instance exists yet. The second check stops two
			// threads that waited here from each creating one.
			synchronized (AWSConnection.class) {
				if (awsConn == null) {
					awsConn = new AWSConnection();
				}
			}
		}
		return awsConn;
	}

	public Ec2ClientBuilder getEc2ClientBuilder() {
		Ec2ClientBuilder builder = Ec2Client.builder();
		// The property is read on every call, so changing it affects only builders created
		// afterwards.
		URI endpoint = getEndpoint();
		return endpoint == null ? builder : builder.endpointOverride(endpoint);
	}

	public CloudWatchLogsClientBuilder getCloudWatchBuilder() {
		CloudWatchLogsClientBuilder builder = CloudWatchLogsClient.builder();
		URI endpoint = getEndpoint();
		return endpoint == null ? builder : builder.endpointOverride(endpoint);
	}

	public IamClientBuilder getIamClientBuilder() {
		IamClientBuilder builder = IamClient.builder();
		URI endpoint = getEndpoint();
		return endpoint == null ? builder : builder.endpointOverride(endpoint);
	}

	/**
	 * One HTTP client shared by the clients built for each poll; the SDK leaves a client it is
	 * handed open when those clients go.
	 */
	public synchronized SdkHttpClient getSDKHttpClient() {
		// Created lazily on first request. Synchronized, so concurrent first callers get the same
		// client.
		if (httpClient == null) {
			httpClient = Apache5HttpClient.create();
		}
		return httpClient;
	}

	private URI getEndpoint() {
		String endpoint = System.getProperty("aws.endpoint");
		// A blank value counts as unset. A malformed value makes URI.create throw
		// IllegalArgumentException out of the builder getter.
		return (endpoint == null || endpoint.trim().isEmpty()) ? null : URI.create(endpoint.trim());
	}
}
