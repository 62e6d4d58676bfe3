/*
 * Stand-in for Azure's sign-in and Resource Manager services, which can't be reached from the machines that build
 * this library. Chosen by the Azure SDK's own setting AZURE_HTTP_CLIENT_IMPLEMENTATION; its HttpClient answers each
 * request in-process from an in-memory store, with no network. Sign-in is not rebuilt: any principal gets a token.
 * Tests and the example only; the library's jar never holds it.
 */
package azurestub;

import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpClientProvider;
import com.azure.core.http.HttpHeaderName;
import com.azure.core.http.HttpHeaders;
import com.azure.core.http.HttpMethod;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class AzureStubHttpClientProvider implements HttpClientProvider {

	/** Resources by URL path, each as the JSON that a GET answers. */
	private final static Map<String, String> RESOURCES = new ConcurrentHashMap<>();

	static {
		// what the Azure account holds before the library runs
		String subscription = "/subscriptions/" + System.getenv("AZURE_SUBSCRIPTION_ID");
		store(subscription, "{\"subscriptionId\":\"" + System.getenv("AZURE_SUBSCRIPTION_ID") + "\"}");
		store(subscription + "/resourceGroups/" + System.getenv("AZURE_SERVICE_BUS_RESOURCE_GROUP") + "/providers/Microsoft.ServiceBus/namespaces/"
				+ System.getenv("AZURE_SERVICE_BUS_NAME"), "{\"location\":\"westeurope\"}");
	}

	/** Stores the body with its "id" (the path) and "name" (the path's last segment). */
	private static void store(String path, String body) {
		String fields = body.substring(1, body.lastIndexOf('}')).trim();
		RESOURCES.put(path, "{" + fields + (fields.isEmpty() ? "" : ",") + "\"id\":\"" + path + "\",\"name\":\""
				+ path.substring(path.lastIndexOf('/') + 1) + "\"}");
	}

	@Override
	public HttpClient createInstance() {
		return request -> {
			String path = request.getUrl().getPath();
			if (path.endsWith("/oauth2/v2.0/token")) {
				return respond(request, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"stand-in\"}");
			}
			// a PUT needs its parent: the path less its last two segments
			if (request.getHttpMethod() == HttpMethod.PUT && RESOURCES.containsKey(path.substring(0, path.lastIndexOf('/', path.lastIndexOf('/') - 1)))) {
				store(path, request.getBodyAsBinaryData().toString());
			}
			String resource = RESOURCES.get(path);
			if (resource == null) {
				return respond(request, 404, "{\"error\":{\"code\":\"NotFound\",\"message\":\"'" + path + "' was not found\"}}");
			}
			return respond(request, 200, resource);
		};
	}

	private static Mono<HttpResponse> respond(HttpRequest request, int status, String body) {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		HttpHeaders headers = new HttpHeaders().set(HttpHeaderName.CONTENT_TYPE, "application/json");
		return Mono.just(new HttpResponse(request) {

			@Override
			public int getStatusCode() {
				return status;
			}

			@Override
			public String getHeaderValue(String name) {
				return headers.getValue(HttpHeaderName.fromString(name));
			}

			@Override
			public HttpHeaders getHeaders() {
				return headers;
			}

			@Override
			public Flux<ByteBuffer> getBody() {
				return Flux.just(ByteBuffer.wrap(bytes));
			}

			@Override
			public Mono<byte[]> getBodyAsByteArray() {
				return Mono.just(bytes);
			}

			@Override
			public Mono<String> getBodyAsString() {
				return Mono.just(body);
			}

			@Override
			public Mono<String> getBodyAsString(Charset charset) {
				return Mono.just(new String(bytes, charset));
			}
		});
	}
}
