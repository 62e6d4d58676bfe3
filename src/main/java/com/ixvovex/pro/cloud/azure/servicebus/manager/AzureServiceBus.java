/*
 * Provisions Service Bus topics, queues and topic subscriptions inside one existing namespace
 * through the Azure management API. The static factories build a resource manager from
 * service-principal credentials in environment variables, look up the namespace named by further
 * variables, and pair it with a subscriber id that defaults to the HOSTNAME variable. Topic and
 * queue registration look the entity up first and create it only when the lookup returns null or
 * throws. Subscriptions are defined on every call with no lookup.
 */
package com.ixvovex.pro.cloud.azure.servicebus.manager;

import static com.ixvovex.pro.cloud.azure.servicebus.manager.EnvironmentVariables.*;

import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.servicebus.models.Queue;
import com.azure.resourcemanager.servicebus.models.ServiceBusNamespace;
import com.azure.resourcemanager.servicebus.models.Topic;

import java.io.IOException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureServiceBus {

	private final static Logger logger = LoggerFactory.getLogger(AzureServiceBus.class);
	/**
	 * Minutes, so 60 * 24 * 7 = 10080. Used with the one-day TTL for every entity created here.
	 */
	private final static int DELETE_ON_IDLE_TIME = 60 * 24 * 7; // 7 days
	private final static Duration DEFAULT_MESSAGE_TTL = Duration.ofDays(1);

	static {
		// Runs once when the class loads. Each get() throws if its variable is unset, so a missing
		// variable makes class initialization fail. The key's value is never read here.
		logger.info("env vars for: " + AzureServiceBus.class.getName());
		logger.info(AZURE_SUBSCRIPTION_ID.name() + "=" + AZURE_SUBSCRIPTION_ID.get());
		logger.info(AZURE_SERVICE_PRINCIPAL_APP_ID.name() + "=" + AZURE_SERVICE_PRINCIPAL_APP_ID.get());
		logger.info(AZURE_TENANT_ID.name() + "=" + AZURE_TENANT_ID.get());
		logger.info(AZURE_SERVICE_PRINCIPAL_KEY.name() + "=***");
	}

	/**
	 * Each call authenticates anew, so every init that does not receive a manager builds its own
	 * client.
	 */
	private static AzureResourceManager createAzure() {

		logger.info("connecting to Azure services");

		AzureProfile profile = new AzureProfile(AzureEnvironment.AZURE);
		ClientSecretCredential credential = new ClientSecretCredentialBuilder().clientId(AZURE_SERVICE_PRINCIPAL_APP_ID.get())
				.clientSecret(AZURE_SERVICE_PRINCIPAL_KEY.get()).tenantId(AZURE_TENANT_ID.get()).build();

		AzureResourceManager azureResourceManager = AzureResourceManager.configure().withLogLevel(HttpLogDetailLevel.BODY_AND_HEADERS)
				.authenticate(credential, profile).withSubscription(AZURE_SUBSCRIPTION_ID.get());

		logger.info("Azure get() (" + AzureServiceBus.class.getName() + "); subscription id: " + azureResourceManager.getCurrentSubscription().subscriptionId());

		return azureResourceManager;
	}

	/**
	 * Needs the HOSTNAME variable; get() throws a RuntimeException if it is absent.
	 */
	public static AzureServiceBus init() throws IOException {
		return AzureServiceBus.init(HOSTNAME.get());
	}

	/**
	 * 
	 * @param subscriberId
	 *            should be unique
	 */
	public static AzureServiceBus init(String subscriberId) throws IOException {
		return AzureServiceBus.init(AzureServiceBus.createAzure(), subscriberId);
	}

	public static AzureServiceBus init(AzureResourceManager azure) {
		return AzureServiceBus.init(azure, HOSTNAME.get());
	}

	/**
	 * 
	 * @param subscriberId
	 *            should be unique
	 */
	public static AzureServiceBus init(AzureResourceManager azure, String subscriberId) {
		// Both names are read on each init, and a missing variable throws before any remote call.
		String resourceGroup = AZURE_SERVICE_BUS_RESOURCE_GROUP.get();
		String serviceBusNamespaceName = AZURE_SERVICE_BUS_NAME.get();

		logger.info("Initializing connection to ServiceBusNamespace '" + serviceBusNamespaceName + "' in resource group '" + resourceGroup + "'");

		// The namespace must already exist; nothing here creates one.
		ServiceBusNamespace serviceBusNamespace = azure.serviceBusNamespaces().getByResourceGroup(
				resourceGroup, serviceBusNamespaceName);
		return new AzureServiceBus(serviceBusNamespace, subscriberId);
	}

	private final ServiceBusNamespace serviceBusNamespace;
	private final String subscriberId;

	private AzureServiceBus(ServiceBusNamespace serviceBusNamespace, String subscriberId) {
		this.serviceBusNamespace = serviceBusNamespace;
		this.subscriberId = subscriberId;
	}

	/**
	 * Returns an existing or newly created topic. Any exception from the lookup counts as "absent"
	 * and leads to a create attempt. Exceptions from create are not caught and reach the caller.
	 */
	private Topic obtainTopic(String topicName) {
		logger.info("checking topic '" + topicName + "' exists");

		Topic topic = null;
		try {
			topic = this.serviceBusNamespace.topics().getByName(topicName);
		}
		catch (Exception e) {
			logger.warn("exception while getting topic '" + topicName + "', assuming it does not exists: ", e);
		}

		if (topic == null) {
			logger.info("topic '" + topicName + "' does not exist, create new topic");
			// A new topic gets a one-day default TTL and is deleted after 10080 idle minutes.
			topic = this.serviceBusNamespace.topics().define(topicName).withDefaultMessageTTL(DEFAULT_MESSAGE_TTL)
					.withDeleteOnIdleDurationInMinutes(DELETE_ON_IDLE_TIME).create();
		}
		return topic;
	}

	public String getSubscriberId() {
		return this.subscriberId;
	}

	public void registerTopic(String topicName) {
		this.obtainTopic(topicName);
	}

	/**
	 * Creates the topic if needed, then defines a subscription named by subscriberId. Unlike
	 * topics and queues, no existence check is made first. Two instances sharing an id would
	 * target the same subscription.
	 */
	public void registerTopicSubscriber(String topicName) {
		logger.info("creating or overwriting subscriber for topic '" + topicName + "' with subscriberId '" + this.subscriberId + "'");
		this.obtainTopic(topicName).subscriptions().define(this.subscriberId).withDefaultMessageTTL(DEFAULT_MESSAGE_TTL)
				.withDeleteOnIdleDurationInMinutes(DELETE_ON_IDLE_TIME).create();
	}

	/**
	 * Follows the same lookup-then-create rule as obtainTopic. The queue is not returned, so this
	 * is called only for its effect.
	 */
	public void registerQueue(String queueName) {
		logger.info("checking queue '" + queueName + "' exists");

		Queue queue = null;
		try {
			queue = this.serviceBusNamespace.queues().getByName(queueName);
		}
		catch (Exception e) {
			logger.warn("exception while getting queue '" + queueName + "', assuming it does not exists: ", e);
		}

		if (queue == null) {
			queue = this.serviceBusNamespace.queues().define(queueName).withDefaultMessageTTL(DEFAULT_MESSAGE_TTL)
					.withDeleteOnIdleDurationInMinutes(DELETE_ON_IDLE_TIME).create();
		}
	}

}
