/*
 * Stand-in for the system parts around the plug-in that Robolectric does not play: the user's
 * answer to the runtime-permission and screen-capture consent dialogs, the projection token that
 * a consent carries, binding the recording service, registering the gallery provider, and the
 * device's video hardware.
 */
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

public class AndroidSystem
{
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /**
     * The user answers the dialog the activity asked for last: a runtime-permission request or the
     * screen-capture consent. Returns the request's intent, or null when none is waiting.
     */
    public static Intent answerRequest(Activity activity, boolean allow) throws InterruptedException
    {
        // A person answers after the app's own worker threads are done.
        runUntil(AndroidSystem::workersDone);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null)
        {
            return null;
        }
        Intent result = new Intent();
        if (REQUEST_PERMISSIONS.equals(request.intent.getAction()))
        {
            String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
            int[] grants = new int[names.length];
            for (int i = 0; i < names.length; i++)
            {
                // Every requested permission gets the same answer, unlike the system dialog, where
                // the user can grant some and deny others.
                grants[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (allow)
            {
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(names);
            }
            result.putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, grants);
        }
        else if (allow)
        {
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_MEDIA_PROJECTION, newProjectionToken());
            result.putExtras(extras);
        }
        shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        shadowOf(Looper.getMainLooper()).idle();
        return request.intent;
    }

    private static boolean workersDone()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread != Thread.currentThread() && !thread.isDaemon() && thread.getName().startsWith("Thread-"))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The system's side of a granted projection: it keeps the callback of the projection started
     * on it and tells it when the projection stops.
     */
    public static IBinder newProjectionToken()
    {
        Binder binder = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{ IMediaProjection.class }, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "start":
                            callback[0] = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            if (callback[0] != null)
                            {
                                callback[0].onStop();
                            }
                            return null;
                        case "asBinder":
                            return binder;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.FALSE
                                    : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return binder;
    }

    /**
     * The system connects bindService for the recording service to a real, created service.
     */
    public static ScreenRecordingService connectRecordingService()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ScreenRecordingService.class);
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ScreenRecordingService.class), service.onBind(intent));
        return service;
    }

    public static GalleryProvider registerGallery()
    {
        return Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The main thread's loop runs until the condition holds, for 10 seconds at most; the
     * recorder answers from its own threads as well.
     */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * The device's video hardware: an MPEG-4 encoder, a back camera, and that camera's camcorder
     * profiles with their own size, frame rate and bit rate.
     */
    public static void installVideoHardware()
    {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.mpeg4.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{ MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }).build()).build());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        addCamcorderProfile(CamcorderProfile.QUALITY_LOW, 176, 144, 192000);
        addCamcorderProfile(CamcorderProfile.QUALITY_480P, 720, 480, 2000000);
        addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 5000000);
        addCamcorderProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 12000000);
    }

    public static void addCamcorderProfile(int quality, int width, int height, int bitRate)
    {
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality, 2, 2, bitRate, 30,
                width, height, 3, 96000, 48000, 2));
    }
}
