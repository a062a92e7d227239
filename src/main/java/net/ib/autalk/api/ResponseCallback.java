/*
 * Three outcomes: parsed success, server-reported failure, transport or parse error.
 */
package net.ib.autalk.api;

public interface ResponseCallback<T> {

    void onSuccess(T response);

    void onFailure();

    void onError();

}
