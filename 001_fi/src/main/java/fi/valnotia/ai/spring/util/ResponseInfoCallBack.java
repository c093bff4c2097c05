package fi.valnotia.ai.spring.util;

import java.net.http.HttpResponse;

/**
 * Callback which is invoked with the response info of a request
 */
@FunctionalInterface
public interface ResponseInfoCallBack {

    /**
     * Receives the status code, headers and HTTP version of a response.
     */
    void onResponseInfo(HttpResponse.ResponseInfo responseInfo);

}
