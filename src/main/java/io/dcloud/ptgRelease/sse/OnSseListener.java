/*
 * Callbacks that SseManger relays from an OkHttp event stream.
 */
package io.dcloud.ptgRelease.sse;

interface OnSseListener {

    void onClosed();
    void onEvent(String id, String type, String data);
    void onFailure(String fail);
    void onOpen();
}
