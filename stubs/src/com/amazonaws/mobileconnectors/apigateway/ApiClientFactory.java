// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiClientFactory (AWS API Gateway SDK, not served by the
// registry): builds an annotated client interface as a proxy that sends each call as an HTTP request (OkHttp) to
// the endpoint: the @Operation path and method, @Parameter arguments in the path, query or headers, the other
// argument as a JSON body (Gson), and the JSON response read into the method's return type. Requests are not
// signed with the credentials provider. A non-2xx answer throws AmazonServiceException, an I/O failure
// AmazonClientException.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Turns each call on the built proxy into one blocking HTTP request and returns the parsed JSON
 * reply. The builder setters only store their values, and nothing on the request path reads the
 * stored credentials provider or region, so setting either changes no request.
 */
public class ApiClientFactory {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private AWSCredentialsProvider credentialsProvider;
    private String endpoint;
    private String region;

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        this.credentialsProvider = provider;
        return this;
    }

    public ApiClientFactory endpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    /**
     * The SDK factory uses the region to sign requests with the credentials provider, but this
     * stub keeps the value and never reads it.
     */
    public ApiClientFactory region(String region) {
        this.region = region;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiClass) {
        String base = endpoint;
        if (base == null || base.isEmpty()) {
            Service service = apiClass.getAnnotation(Service.class);
            base = service != null ? service.endpoint() : "";
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        final String serviceEndpoint = base;
        return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                return send(serviceEndpoint, method, args);
            }
        });
    }

    private static Object send(String serviceEndpoint, Method method, Object[] args) {
        Operation operation = method.getAnnotation(Operation.class);
        if (operation == null) {
            throw new AmazonClientException("Not an API operation: " + method.getName());
        }
        Gson gson = new Gson();
        String path = operation.path();
        Object body = null;
        Request.Builder request = new Request.Builder();
        Annotation[][] annotations = method.getParameterAnnotations();
        HttpUrl.Builder query = new HttpUrl.Builder().scheme("http").host("localhost");
        for (int i = 0; args != null && i < args.length; i++) {
            Parameter parameter = null;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Parameter) {
                    parameter = (Parameter) annotation;
                }
            }
            if (parameter == null) {
                body = args[i];
            } else if (args[i] != null) {
                String value = String.valueOf(args[i]);
                if ("path".equals(parameter.location())) {
                    path = path.replace("{" + parameter.name() + "}", encode(value));
                } else if ("query".equals(parameter.location())) {
                    query.addQueryParameter(parameter.name(), value);
                } else if ("header".equals(parameter.location())) {
                    request.addHeader(parameter.name(), value);
                }
            }
        }
        String queryString = query.build().encodedQuery();
        String url = serviceEndpoint + path + (queryString != null ? "?" + queryString : "");

        String httpMethod = operation.method().toUpperCase();
        RequestBody requestBody = null;
        if (!httpMethod.equals("GET") && !httpMethod.equals("HEAD")) {
            requestBody = RequestBody.create(body != null ? gson.toJson(body) : "", JSON);
        }
        request.url(url).method(httpMethod, requestBody).header("Accept", "application/json");

        try (Response response = HTTP_CLIENT.newCall(request.build()).execute()) {
            String content = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                AmazonServiceException error = new AmazonServiceException(errorMessage(content, response.message()));
                error.setStatusCode(response.code());
                error.setServiceName(method.getDeclaringClass().getSimpleName());
                throw error;
            }
            if (method.getReturnType() == void.class || content.isEmpty()) {
                return null;
            }
            return gson.fromJson(content, method.getGenericReturnType());
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        }
    }

    /** The "message" field of a JSON error body, else the body, else the HTTP reason. */
    private static String errorMessage(String content, String reason) {
        try {
            JsonElement json = JsonParser.parseString(content);
            if (json.isJsonObject() && json.getAsJsonObject().has("message")) {
                return json.getAsJsonObject().get("message").getAsString();
            }
        } catch (RuntimeException e) {
            // not JSON
        }
        return content.isEmpty() ? reason : content;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AmazonClientException(e);
        }
    }
}
