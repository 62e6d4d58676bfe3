package com.ixvovex.pro.cloud.azure.servicebus.manager;

import java.io.IOException;

/**
 * What a service does at start: readies its topic subscription and its queue. Arguments: topic name, queue name.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		AzureServiceBus azureServiceBus = AzureServiceBus.init();
		azureServiceBus.registerTopicSubscriber(args[0]);
		azureServiceBus.registerQueue(args[1]);
		System.out.println("registered topic '" + args[0] + "' with subscription '" + azureServiceBus.getSubscriberId() + "' and queue '" + args[1] + "'");
	}
}
