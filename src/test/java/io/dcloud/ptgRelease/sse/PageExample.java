/*
 * Runs the app's pieces one after another and prints what each does instead of asserting anything.
 * First come two server-sent-event streams through SseManger against EventStreamServer: a GET
 * (request method 0) and a POST (request method 1), both with the same header JSON. Next, a
 * SpeechTest recording is started on a Robolectric activity and then stopped. Last, both WeChat
 * callback activities are launched by explicit component. The stream helper blocks on a latch
 * until the listener reports close or failure, so the two requests run strictly in order.
 */
package io.dcloud.ptgRelease.sse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.EventStreamServer;
import io.dcloud.ptgRelease.WindEars.SpeechTest;
import io.dcloud.ptgRelease.wxapi.WXEntryActivity;
import io.dcloud.ptgRelease.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does what the app's pages do through the host runtime, with Robolectric as the Android host and
 * the stand-in streaming backend: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {

    @Test
    public void run() throws Exception {
        HttpServer backend = EventStreamServer.start();
        String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/chat?page=home";
        // Under method 0 the data JSON is not a body: SseMangerTest expects its fields to be
        // appended to the URL's existing query, so the request event should show
        // /chat?page=home&question=hello.
        stream("GET", url, 0, "{\"Authorization\":\"Bearer page-token\"}", "{\"question\":\"hello\"}");
        // Under method 1 the data goes unchanged as a JSON body, which the server echoes in its
        // body event; the query stays page=home only.
        stream("POST", url, 1, "{\"Authorization\":\"Bearer page-token\"}", "{\"question\":\"hello\",\"n\":2}");
        // stop(0) closes the server without a grace period; each stream has by now ended, or
        // waited out its 30 seconds, because stream awaits its latch before returning.
        backend.stop(0);

        // setupActivity takes a plain Activity through create, start and resume, giving SpeechTest
        // a live Context.
        Activity page = Robolectric.setupActivity(Activity.class);
        SpeechTest speech = new SpeechTest();
        speech.test(page);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(speech, "mMediaRecorder"));
        // The shadow's state is printed beside the STATE_RECORDING constant so the two numbers can
        // be compared by eye.
        System.out.println("recording: state " + recorder.getState() + " (recording is "
                + ShadowMediaRecorder.STATE_RECORDING + "), source " + recorder.getAudioSource()
                + ", format " + recorder.getOutputFormat() + ", encoder " + recorder.getAudioEncoder()
                + ", into " + recorder.getOutputPath());
        speech.test2();
        System.out.println("stopped: state " + recorder.getState() + " (released is "
                + ShadowMediaRecorder.STATE_RELEASED + ")");

        for (Class<? extends Activity> callback : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // The component pairs the page's package with the callback's full class name, the
            // explicit form that WXCallbackActivitiesTest checks the manifest resolves.
            Intent intent = new Intent().setComponent(new ComponentName(page.getPackageName(), callback.getName()));
            // setup runs the activity through resume; WXCallbackActivitiesTest expects it to have
            // finished with RESULT_CANCELED by then, so that is what these lines should print.
            Activity activity = Robolectric.buildActivity(callback, intent).setup().get();
            System.out.println(callback.getSimpleName() + ": result " + shadowOf(activity).getResultCode()
                    + " (canceled is " + Activity.RESULT_CANCELED + "), finishing " + activity.isFinishing());
        }
    }

    /**
     * requestMethod uses SseManger's codes as the tests use them, 0 for GET and 1 for POST; params
     * is a JSON object mapping header names to values.
     */
    private static void stream(String name, String url, int requestMethod, String params, String data)
            throws InterruptedException {
        System.out.println(name + " " + url + " headers " + params + " data " + data);
        // One count is enough because both onClosed and onFailure count down, and a stream is
        // expected to end through exactly one of them.
        CountDownLatch ended = new CountDownLatch(1);
        SseManger.initSse(url, requestMethod, params, data, new OnSseListener() {
            @Override
            public void onClosed() {
                System.out.println("  onClosed");
                ended.countDown();
            }

            @Override
            public void onEvent(String id, String type, String data) {
                System.out.println("  onEvent id " + id + " type " + type + ": " + data);
            }

            @Override
            public void onFailure(String fail) {
                System.out.println("  onFailure " + fail);
                ended.countDown();
            }

            @Override
            public void onOpen() {
                System.out.println("  onOpen");
            }
        });
        // The await result is ignored, so a stream that neither closes nor fails within 30 seconds
        // simply lets run carry on.
        ended.await(30, TimeUnit.SECONDS);
    }
}
