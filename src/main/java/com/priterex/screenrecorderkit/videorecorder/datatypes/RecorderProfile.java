/*
 * Builds a RecorderProfile of frame size, video bit rate and frame rate from a CamcorderProfile
 * and the screen size. getRecorderProfile first queries and logs the encoder's supported size
 * ranges. It then asks getCamcorderProfile for the best profile at or below the preferred quality.
 * It swaps the profile's width and height for portrait, and has getPreferredBitRate scale the bit
 * rate within a per-quality range. If no camcorder profile is found, it falls back to the raw
 * screen size at 4,000,000 bps and 30 fps.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.Log;
import android.util.Range;

import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of getRecorderProfile; profileQuality holds the CamcorderProfile quality constant, or -1
 * when the fallback defaults were used.
 */
public class RecorderProfile
{
    public int     width;
    public int     height;
    public int     videoBitRate;
    public int     videoFrameRate;
    public int     profileQuality;

    //Mapping of bit-rates.
    private static final Map            bitRateMapping      = new HashMap();

    /**
     * Bit rate ranges keyed by CamcorderProfile quality constants, with 1080P and HIGH sharing one
     * range; getPreferredBitRate looks keys up with boxed Integers, so the int constants match.
     */
    static
    {
        bitRateMapping.put( CamcorderProfile.QUALITY_1080P, new Range<Integer>( 4000000, 8000000 ) );
        bitRateMapping.put( CamcorderProfile.QUALITY_HIGH, new Range<Integer>( 4000000, 8000000 ) );
        bitRateMapping.put( CamcorderProfile.QUALITY_720P, new Range<Integer>( 1000000, 4000000 ) );
        bitRateMapping.put( CamcorderProfile.QUALITY_480P, new Range<Integer>( 400000, 1200000 ) );
        bitRateMapping.put( CamcorderProfile.QUALITY_LOW, new Range<Integer>( 100000, 400000 ) );

    }

    /**
     * bitRateFactor below zero keeps the camcorder profile's own bit rate. Otherwise it is a
     * fraction of the mapped range, where 0 gives the lower bound and 1 the upper.
     */
    public static RecorderProfile getRecorderProfile( Context appContext, VideoQualityType preferredQuality, float bitRateFactor)
    {
        try
        {
            // Creating the encoder throws IOException when no encoder exists for the type; the
            // catch below only prints the trace, and profile building still goes on.
            MediaCodec mediaCodec = MediaCodec.createEncoderByType("video/mp4v-es");
            System.out.println("Supported media types : " + Arrays.toString(mediaCodec.getCodecInfo().getSupportedTypes()));

            MediaCodecInfo.CodecCapabilities caps = null;
            // If the MPEG-4 type lookup throws, capabilities for MPEG-2 are read from the same
            // codec instead.
            try {
                caps = mediaCodec.getCodecInfo().getCapabilitiesForType("video/mp4v-es");
            }
            catch (Exception e)
            {
                Log.w("Recording profile", "Failed fetching mp4 capability! Using Mpeg2");
                caps = mediaCodec.getCodecInfo().getCapabilitiesForType("video/mpeg2");
            }
            MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();

            Range<Integer> widthRange = videoCaps.getSupportedWidths() ;
            Range<Integer>  heightRange = videoCaps.getSupportedHeights() ;

            Log.d("Recording profile", "Width ["+ widthRange.getLower() +" , " + widthRange.getUpper() + "]" );
            Log.d("Recording profile", "Height ["+ heightRange.getLower() +" , " + heightRange.getUpper() + "]" );
            mediaCodec.release();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }


        // Falls to lower qualities as needed; see getCamcorderProfile.
        CamcorderProfile camcorderProfile = getCamcorderProfile(preferredQuality);
        Log.d("Recorder Profile", "Preferred Type : " + preferredQuality );
        RecorderProfile recorderProfile = new RecorderProfile();

        Point screenSize = Helper.getRawScreenSize( appContext );
        boolean isLandscape = Helper.isLandscape( appContext );

        if( camcorderProfile != null )
        {
            Log.d("Recorder Profile", "Camcorder profile : " + camcorderProfile.quality);
            // Screen-size matching keeps the 1080P profile's frame rate and bit-rate range but
            // uses the raw screen pixels as the frame size.
            if( preferredQuality == VideoQualityType.QUALITY_MATCH_SCREEN_SIZE )
            {
                recorderProfile.width = screenSize.x;
                recorderProfile.height = screenSize.y;
            }
            else
            {
                Log.d("RecorderProfile", "Bit rate : " + camcorderProfile.audioBitRate + " Sample Rate : " + camcorderProfile.audioSampleRate + " Channels : " + camcorderProfile.audioChannels);
                // Camcorder sizes are landscape, so in portrait they are swapped: a 1280x720
                // profile becomes 720 wide and 1280 high.
                recorderProfile.width = isLandscape ? camcorderProfile.videoFrameWidth : camcorderProfile.videoFrameHeight;
                recorderProfile.height = isLandscape ? camcorderProfile.videoFrameHeight : camcorderProfile.videoFrameWidth;
            }

            // Takes the range from the profile that was actually found, so a 1080P request that
            // fell back to 720P at factor 0.5 gives 2,500,000.
            recorderProfile.videoBitRate = getPreferredBitRate( camcorderProfile.quality,  camcorderProfile.videoBitRate, bitRateFactor);
            recorderProfile.videoFrameRate = camcorderProfile.videoFrameRate;
            recorderProfile.profileQuality = camcorderProfile.quality;
        } else
        {
            // Reached only when getCamcorderProfile returns null; nothing here depends on the
            // encoder probe above.
            Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");
            recorderProfile.width = screenSize.x;
            recorderProfile.height = screenSize.y;
            recorderProfile.videoBitRate = 4000000;
            recorderProfile.videoFrameRate = 30;
            recorderProfile.profileQuality = -1;
        }


        return recorderProfile;
    }

    /**
     * Cases fall through, so when a quality's profile is null the next lower one is tried: 1080P
     * and screen-size matching try 1080P, then 720P, then 480P, then LOW. Each found profile has
     * its frame size overwritten with a fixed value. Any exception returns the LOW profile with
     * its own size.
     */
    private static CamcorderProfile getCamcorderProfile(VideoQualityType preferredQuality)
    {
        try
        {
            CamcorderProfile			profile;

            switch( preferredQuality )
            {
                case QUALITY_1080P:
                case QUALITY_MATCH_SCREEN_SIZE:
                    profile = CamcorderProfile.get( CamcorderProfile.QUALITY_1080P );
                    if( profile != null )
                    {
                        profile.videoFrameWidth = 1920;
                        profile.videoFrameHeight = 1080;
                        return profile;
                    }
                case QUALITY_720P:
                    profile = CamcorderProfile.get( CamcorderProfile.QUALITY_720P );
                    if( profile != null )
                    {
                        profile.videoFrameWidth = 1280;
                        profile.videoFrameHeight = 720;
                        return profile;
                    }

                case QUALITY_480P:
                    profile = CamcorderProfile.get( CamcorderProfile.QUALITY_480P );
                    if( profile != null )
                    {
                        profile.videoFrameWidth = 640;
                        profile.videoFrameHeight = 480;
                        return profile;
                    }
                default:
                    break;
            }

            // Reached for qualities with no case of their own, or when every tried profile was
            // null; LOW is then given a 640x480 frame size.
            profile = CamcorderProfile.get( CamcorderProfile.QUALITY_LOW );
            profile.videoFrameWidth = 640;
            profile.videoFrameHeight = 480;

            return profile;
        }
        catch( Exception exception )
        {
            // Unlike the normal path, the LOW profile returned here keeps its own frame size.
            Log.e("Recorder Profile", exception.getMessage() );
            return CamcorderProfile.get( CamcorderProfile.QUALITY_LOW );
        }
    }

    /**
     * Result is lower + (upper - lower) * bitRateFactor, truncated to int. For 720p at 0.5:
     * 1,000,000 + 3,000,000 * 0.5 = 2,500,000. It is not clamped, so bitRateFactor above 1 gives a
     * rate above the upper bound.
     */
    private static int getPreferredBitRate(int profileQuality, int defaultValue,  float bitRateFactor )
    {
        if( bitRateFactor < 0 )
        {
            return defaultValue;
        }

        // A quality with no entry in the mapping returns the profile's own rate, whatever the
        // factor.
        Range<Integer>  bitRateRange = ( Range<Integer> )bitRateMapping.get( profileQuality );

        if( bitRateRange == null )
        {
            return defaultValue;
        }

        return ( int )( bitRateRange.getLower() + ( bitRateRange.getUpper() - bitRateRange.getLower() ) * bitRateFactor );
    }

    @Override
    public String toString()
    {
        return "Width : " + width + " Height : " + height + " Bitrate : " + videoBitRate + " FrameRate : " + videoFrameRate;
    }
}
