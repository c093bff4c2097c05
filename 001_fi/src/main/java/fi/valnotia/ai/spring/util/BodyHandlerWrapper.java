/*
 * Wraps a body handler so that a callback sees the response info (status and headers) before the
 * wrapped handler is created.
 */
package fi.valnotia.ai.spring.util;

import java.net.http.HttpResponse;

public class BodyHandlerWrapper {

    public static <T> HttpResponse.BodyHandler<T> wrapBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ResponseInfoCallBack responseInfoCallBack) {
        return responseInfo -> {
            // The callback runs first. If it throws, the wrapped handler is never applied.
            responseInfoCallBack.onResponseInfo(responseInfo);
            return bodyHandler.apply(responseInfo);
        };
    }



}
