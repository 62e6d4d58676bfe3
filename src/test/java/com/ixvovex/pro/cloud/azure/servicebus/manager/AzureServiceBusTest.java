/*
 * Tests AzureServiceBus by calling its init and register methods, then reading the created topics,
 * subscriptions and queues back through a separately signed-in AzureResourceManager. AZURE and
 * NAMESPACE are static, built once at class load from environment variables and shared by every
 * test. The register tests pass AZURE to init and query NAMESPACE afterwards, so each test only
 * checks what its own call left behind.
 */
package com.ixvovex.pro.cloud.azure.servicebus.manager;

import static com.ixvovex.pro.cloud.azure.servicebus.manager.EnvironmentVariables.*;
import static org.junit.jupiter.api.Assertions.*;

import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.servicebus.models.Queue;
import com.azure.resourcemanager.servicebus.models.ServiceBusNamespace;
import com.azure.resourcemanager.servicebus.models.Topic;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Runs against the stand-in in stubs/, chosen by AZURE_HTTP_CLIENT_IMPLEMENTATION in surefire's configuration, which
 * also leaves HOSTNAME out.
 */
class AzureServiceBusTest {

	/** Signed in as the library does, to read back what it made. */
	private final static AzureResourceManager AZURE = AzureResourceManager
			.authenticate(new ClientSecretCredentialBuilder().clientId(AZURE_SERVICE_PRINCIPAL_APP_ID.get()).clientSecret(AZURE_SERVICE_PRINCIPAL_KEY.get())
					.tenantId(AZURE_TENANT_ID.get()).build(), new AzureProfile(AzureEnvironment.AZURE))
			.withSubscription(AZURE_SUBSCRIPTION_ID.get());

	/**
	 * Looked up once, so every register test reads its results from this same namespace object.
	 */
	private final static ServiceBusNamespace NAMESPACE = AZURE.serviceBusNamespaces().getByResourceGroup(AZURE_SERVICE_BUS_RESOURCE_GROUP.get(),
			AZURE_SERVICE_BUS_NAME.get());

	@Test
	void initSignsInAndFindsTheNamespace() throws Exception {
		assertEquals("subscriber-a", AzureServiceBus.init("subscriber-a").getSubscriberId());
	}

	@Test
	void initWithoutHostnameRefuses() {
		RuntimeException e = assertThrows(RuntimeException.class, AzureServiceBus::init);
		// The exact message is compared, so rewording it in init breaks this test.
		assertEquals("Environment variable 'HOSTNAME' was not found", e.getMessage());
	}

	@Test
	void registerTopicCreatesIt() {
		AzureServiceBus.init(AZURE, "subscriber-a").registerTopic("orders");

		Topic topic = NAMESPACE.topics().getByName("orders");
		assertEquals(Duration.ofDays(1), topic.defaultMessageTtlDuration());
		// 10080 minutes is 7 × 24 × 60, one week.
		assertEquals(10080, topic.deleteOnIdleDurationInMinutes());
	}

	@Test
	void registerTopicSubscriberCreatesTheMissingTopicAndTheSubscription() {
		// "invoices" is never registered as a topic first, so this one call has to create both the
		// topic and the subscription.
		AzureServiceBus.init(AZURE, "subscriber-b").registerTopicSubscriber("invoices");

		// The subscription takes its name from the subscriber id given to init.
		assertEquals("subscriber-b", NAMESPACE.topics().getByName("invoices").subscriptions().getByName("subscriber-b").name());
	}

	@Test
	void registerQueueCreatesIt() {
		AzureServiceBus.init(AZURE, "subscriber-a").registerQueue("jobs");

		Queue queue = NAMESPACE.queues().getByName("jobs");
		// Queues are expected to get the same one-day TTL and one-week idle deletion as topics.
		assertEquals(Duration.ofDays(1), queue.defaultMessageTtlDuration());
		assertEquals(10080, queue.deleteOnIdleDurationInMinutes());
	}
}
