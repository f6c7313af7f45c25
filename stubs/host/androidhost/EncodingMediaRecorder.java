/*
 * Stand-in for the device's encoder: Robolectric's MediaRecorder writes no file, so this shadow
 * writes the output file when recording stops, its content made from the recorder's settings.
 */
package androidhost;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class EncodingMediaRecorder extends ShadowMediaRecorder
{
    @Override
    @Implementation
    protected void stop()
    {
        super.stop();
        // Text of the settings, where a real MediaRecorder writes encoded media.
        String content = "video " + getVideoWidth() + "x" + getVideoHeight() + " " + getVideoFrameRate() + "fps "
                + getVideoEncodingBitRate() + "bps encoder " + getVideoEncoder() + "; audio source " + getAudioSource()
                + " encoder " + getAudioEncoder() + " " + getAudioSamplingRate() + "Hz\n";
        try (FileOutputStream out = new FileOutputStream(getOutputPath()))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
