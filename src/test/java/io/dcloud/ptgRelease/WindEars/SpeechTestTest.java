/*
 * Checks, under Robolectric, that SpeechTest.test starts a MediaRecorder that records microphone
 * AAC audio in an MPEG-4 container into a file in the app's external files directory, and that
 * test2 then releases it. The recorder is read from the private field mMediaRecorder by reflection
 * and inspected through its shadow.
 */
package io.dcloud.ptgRelease.WindEars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTestTest {

    @Test
    public void recordsAacFromMicIntoExternalFileThenReleases() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeechTest speech = new SpeechTest();

        speech.test(context);
        // The field is read after test(context), so it holds the recorder that call left there;
        // the same shadow is checked again after test2, so both states belong to one recorder.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(speech, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(new File(context.getExternalFilesDir(null), "AnWindEartestwav.wav").getAbsolutePath(),
                recorder.getOutputPath());

        speech.test2();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }
}
