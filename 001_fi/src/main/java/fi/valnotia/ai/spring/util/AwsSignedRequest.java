/*
 * Builds a java.net.http HttpRequest signed with AWS Signature Version 4 through the AWS SDK
 * signer. The builder gathers the URI, method, headers, body supplier, length, credentials, region
 * and timeout. build() signs an SDK request description and then exposes the signed URI, method
 * and headers through an anonymous HttpRequest. If no credentials or region were set, they are
 * resolved from the SDK default chains at build time. The signer and both providers are static and
 * shared by all builders.
 */
package fi.valnotia.ai.spring.util;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import software.amazon.awssdk.http.auth.spi.signer.SignedRequest;
import software.amazon.awssdk.identity.spi.AwsCredentialsIdentity;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

public class AwsSignedRequest {

    private static final AwsV4HttpSigner signer = AwsV4HttpSigner.create();
    /**
     * Used only for builds that set no identity. resolveCredentials then runs on each such build.
     */
    private static final DefaultCredentialsProvider credentialsProvider = DefaultCredentialsProvider.builder().build();
    private static final DefaultAwsRegionProviderChain regionProvider = DefaultAwsRegionProviderChain.builder().build();

    private AwsSignedRequest(){}

    public static Builder builder(String serviceName, URI uri) {
        return new Builder(serviceName, uri);
    }



    public static class Builder {

        private final String serviceName;
        private final URI uri;
        /**
         * Empty until set. build() substitutes the default chains for an empty identity and
         * region.
         */
        private Optional<AwsCredentialsIdentity> identity = Optional.empty();
        private Optional<Region> region = Optional.empty();
        private Optional<Supplier<? extends InputStream>> body = Optional.empty();
        private OptionalLong contentLength = OptionalLong.empty();
        /**
         * Defaults to GET. body() switches the method to POST.
         */
        private SdkHttpMethod method = SdkHttpMethod.GET;
        /**
         * setHeaders keeps the caller's map itself, so later header() and headers() calls write
         * into that map.
         */
        private Map<String, String> headers = new HashMap<>();
        private Optional<Duration> timeout = Optional.empty();

        protected Builder(String serviceName, URI uri) {
            this.serviceName = serviceName;
            this.uri = uri;
        }

        /**
         * body() overwrites the method with POST. To use another verb with a body, call method()
         * after body().
         */
        public Builder body(Supplier<? extends InputStream > body) {
            this.body = Optional.of(body);
            this.method = SdkHttpMethod.POST;
            return this;
        }

        public Builder contentLength(long contentLength) {
            // A negative value clears the length. The body is then sent without a fixed
            // Content-Length.
            this.contentLength = contentLength >= 0 ? OptionalLong.of(contentLength) : OptionalLong.empty();
            return this;
        }

        public Builder identity(AwsCredentialsIdentity identity) {
            this.identity = Optional.of(identity);
            return this;
        }

        public Builder identity(String accessKeyId, String secretAccessKey) {
            // Wraps the key pair into a static credentials identity, which replaces the default
            // credential chain for this request.
            return identity(AwsCredentialsIdentity.create(accessKeyId, secretAccessKey));
        }

        public Builder region(Region region) {
            this.region = Optional.of(region);
            return this;
        }

        public Builder region(String region) {
            return region(Region.of(region));
        }

        public Builder method(SdkHttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder method(String method) {
            // Parses a verb name such as "PUT" into the SDK enum.
            return method(SdkHttpMethod.fromValue(method));
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = Optional.of(timeout);
            return this;
        }

        public Builder header(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public HttpRequest build() {

            SdkHttpRequest.Builder builder = SdkHttpRequest.builder().uri(uri).method(method);
            headers.forEach(builder::appendHeader);
            SdkHttpRequest requestToSign = builder.build();

            // Signing takes the identity, the region id, the service signing name and the unsigned
            // request. Failures in the default credential or region chains therefore surface from
            // build().
            SignedRequest signedRequest = signer.sign(r -> {
                r.identity(identity.orElseGet(credentialsProvider::resolveCredentials))
                        .putProperty(AwsV4HttpSigner.REGION_NAME, region.orElseGet(regionProvider::getRegion).id())
                        .putProperty(AwsV4HttpSigner.SERVICE_SIGNING_NAME, serviceName)
                        .request(requestToSign);
                // The method reference narrows the wildcard supplier to Supplier<InputStream>.
                // Giving the payload to the signer lets the signature cover the body. The supplier
                // is called again when the request is sent, so it must return a fresh stream on
                // every call.
                body.<Supplier<InputStream>>map(s -> s::get)
                        .map(ContentStreamProvider::fromInputStreamSupplier)
                        .ifPresent(r::payload);
            });

            // URI, method and headers come from the signed result, while the body comes from the
            // original supplier.
            return signedRequestToHttpRequest(signedRequest, body, contentLength, timeout);

        }

        private static HttpRequest signedRequestToHttpRequest(SignedRequest signedRequest,
                                                              Optional<Supplier<? extends InputStream>> body,
                                                              OptionalLong contentLength,
                                                              Optional<Duration> timeout
        ) {
            return new HttpRequest() {
                @Override
                public Optional<BodyPublisher> bodyPublisher() {
                    // ofInputStream opens the supplier when the body is sent. With a known length,
                    // the publisher is wrapped so the client sends that Content-Length.
                    return body
                            .map(HttpRequest.BodyPublishers::ofInputStream)
                            .map(pub -> contentLength.isPresent() ?
                                    HttpRequest.BodyPublishers.fromPublisher(pub, contentLength.getAsLong()) : pub);
                }

                @Override
                public boolean expectContinue() {
                    // The request never asks for a 100-continue handshake.
                    return false;
                }

                @Override
                public HttpHeaders headers() {
                    // The header named exactly "Host" is removed because HttpClient rejects it as
                    // a restricted header and sets the host itself from the URI.
                    return HttpHeaders.of(signedRequest.request().headers(), (name, value) -> !"Host".equals(name));
                }

                @Override
                public String method() {
                    return signedRequest.request().method().name();
                }

                @Override
                public Optional<Duration> timeout() {
                    return timeout;
                }

                @Override
                public URI uri() {
                    return signedRequest.request().getUri();
                }

                @Override
                public Optional<HttpClient.Version> version() {
                    // An empty version lets the HttpClient use its own default.
                    return Optional.empty();
                }
            };
        }

    }


}
