/*
 * Names the environment variables that the Service Bus manager reads. get() looks up the
 * constant's own name on each call and throws a RuntimeException when the variable is unset.
 */
package com.ixvovex.pro.cloud.azure.servicebus.manager;

public enum EnvironmentVariables {

	AZURE_SERVICE_PRINCIPAL_APP_ID,
	AZURE_SERVICE_PRINCIPAL_KEY,
	AZURE_SUBSCRIPTION_ID,
	AZURE_TENANT_ID,
	AZURE_SERVICE_BUS_RESOURCE_GROUP,
	AZURE_SERVICE_BUS_NAME,
	HOSTNAME,

	;

	public String get() {
		String value = System.getenv(this.name());
		if (value == null) {
			throw new RuntimeException("Environment variable '" + this.name() + "' was not found");
		}
		return value;
	}
}
