/*
 * Checks how RecorderProfile.getRecorderProfile chooses a recording size, camcorder quality and
 * bit rate. It runs under Robolectric against the camcorder profiles, MPEG-4 encoder and back
 * camera that AndroidSystem installs before each test. The tests vary three things: the requested
 * VideoQualityType, the screen orientation, and the bit-rate factor passed last, where -1 and 0.5
 * are the values tried. They also remove profiles and the camera to reach the fallback paths.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;

import androidhost.AndroidSystem;

import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class RecorderProfileTest
{
    /**
     * Robolectric's application context, which Helper uses to read the raw screen size.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        AndroidSystem.installVideoHardware();
    }

    @Test
    public void sizeFollowsQualityAndOrientation()
    {
        // The test starts in Robolectric's default portrait configuration, so the 1280x720
        // camcorder profile is expected back swapped to 720x1280.
        assertSize(720, 1280, RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_720P, -1));

        // The landscape qualifier lasts for the rest of this test only, so 1080P keeps the
        // profile's own 1920x1080.
        RuntimeEnvironment.setQualifiers("land");
        assertSize(1920, 1080, RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_1080P, -1));

        Point screen = Helper.getRawScreenSize(context);
        RecorderProfile matching = RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_MATCH_SCREEN_SIZE, -1);
        assertSize(screen.x, screen.y, matching);
        // Matching the screen is expected to borrow the 1080P profile and its 12,000,000 bps from
        // installVideoHardware.
        assertEquals(CamcorderProfile.QUALITY_1080P, matching.profileQuality);
        assertEquals(12000000, matching.videoBitRate);
    }

    @Test
    public void bitRateFactorIsAFractionOfTheQualityRange()
    {
        // A factor of -1 leaves the 720P profile's own 5,000,000 bps, while 0.5 halves it to
        // 2,500,000.
        assertEquals(5000000, RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_720P, -1).videoBitRate);
        assertEquals(2500000, RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_720P, 0.5f).videoBitRate);
    }

    @Test
    public void missingCamcorderProfilesFallToALowerQualityThenToTheScreenSize()
    {
        // Clears every installed profile, so only the 720P one added next exists.
        ShadowCamcorderProfile.reset();
        AndroidSystem.addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 5000000);
        RecorderProfile lower = RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_1080P, -1);
        assertSize(720, 1280, lower);
        assertEquals(CamcorderProfile.QUALITY_720P, lower.profileQuality);

        // With the back camera gone no profile can be found, so every value asserted below comes
        // from the screen-size fallback.
        ShadowCamera.clearCameraInfo();
        RecorderProfile profile = RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_720P, 0.5f);

        Point screen = Helper.getRawScreenSize(context);
        assertSize(screen.x, screen.y, profile);
        assertEquals(4000000, profile.videoBitRate);
        assertEquals(30, profile.videoFrameRate);
        assertEquals(-1, profile.profileQuality);
    }

    private static void assertSize(int width, int height, RecorderProfile profile)
    {
        // Comparing "WxH" strings puts both dimensions into one failure message.
        assertEquals(width + "x" + height, profile.width + "x" + profile.height);
    }
}
