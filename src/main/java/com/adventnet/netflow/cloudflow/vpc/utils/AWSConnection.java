package com.adventnet.netflow.cloudflow.vpc.utils;

import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClientBuilder;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.IamClientBuilder;

/**
 * The builders of the AWS SDK clients the cloud flow code talks to AWS through.
 */
public class AWSConnection
{
    private static AWSConnection awsConnection = null;

    public static synchronized AWSConnection getInstance()
    {
        if (awsConnection == null) {
            awsConnection = new AWSConnection();
        }
        return awsConnection;
    }

    public Ec2ClientBuilder getEc2ClientBuilder()
    {
        return Ec2Client.builder();
    }

    public CloudWatchLogsClientBuilder getCloudWatchBuilder()
    {
        return CloudWatchLogsClient.builder();
    }

    public IamClientBuilder getIamClientBuilder()
    {
        return IamClient.builder();
    }
}
