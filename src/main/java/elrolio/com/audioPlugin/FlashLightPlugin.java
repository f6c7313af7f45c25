package elrolio.com.audioPlugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

/**
 * Headless fragment attached to Unity's current activity; owns torch state and reports it back to
 * a Unity GameObject through UnitySendMessage.
 */
public class FlashLightPlugin extends Fragment {
    public static final String PluginTAG = "BiometricPlugin";
    private String msgReceivingGameObjectName = "";
    private String msgReceivingMethodName = "";
    private static FlashLightPlugin instance;
    private static final int CONTENT_VIEW_ID = 10101010;
    private boolean isFlashLightOn = false;
    private CameraManager cameraManager;
    private String cameraId;
    private Context mContext;
    private Activity mActivity;
    private View rootViewOfFragment;
    private CancellationSignal cancellationSignal = null;
    private BiometricPrompt.AuthenticationCallback authenticationCallback;

    public static void _initiateFragment() {
        // Each call replaces the static instance, and its fragment replaces the one added before.
        instance = new FlashLightPlugin();
        instance.mContext = UnityPlayer.currentActivity;
        instance.mActivity = UnityPlayer.currentActivity;
        // Set before the fragment is added, so a torch call made before onCreate has run fails
        // without a crash.
        instance.cameraManager = (CameraManager) instance.mContext.getSystemService(Context.CAMERA_SERVICE);
        _addFragmentToActivity();
    }

    public static void _addFragmentToActivity() {
        ViewGroup rootView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        // The fragment is added to the parent of the first non-ViewGroup view, not to the content
        // root itself.
        View topMostView = getLeafView(rootView);
        if (topMostView != null) {
            ViewGroup leafParent = (ViewGroup) topMostView.getParent();
            // If no leaf view exists or it has no parent, nothing is added and onCreate never
            // runs, leaving the camera id null.
            if (leafParent != null) {
                // The container needs an id so the fragment can be attached to it
                leafParent.setId(CONTENT_VIEW_ID);
                UnityPlayer.currentActivity.getFragmentManager().
                        beginTransaction().replace(leafParent.getId(), instance).commit();
            }
        }
    }

    // Depth-first search for the first view that is not a ViewGroup
    private static View getLeafView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View chview = vg.getChildAt(i);
                View result = getLeafView(chview);
                if (result != null) {
                    return result;
                }
            }
        } else {
            return view;
        }
        return null;
    }

    public void checkFlashlightStatus() {
        // Reports the cached flag only; no camera call is made.
        if (isFlashLightOn)
            sendCallbackMessageToUnity("On");
        else
            sendCallbackMessageToUnity("Off");
    }

    public void switchOnFlashLight() {
        try {
            cameraManager.setTorchMode(cameraId, true);
            // The flag changes only after setTorchMode succeeds, so a failed call keeps the
            // previous state and sends no message. A missing camera id or flash unit throws
            // IllegalArgumentException.
            isFlashLightOn = true;
            sendCallbackMessageToUnity("On");
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void switchOffFlashLight() {
        try {
            cameraManager.setTorchMode(cameraId, false);
            isFlashLightOn = false;
            sendCallbackMessageToUnity("Off");
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void toggleFlashlight() {
        // Branches on the cached flag, not on the hardware state, so a torch changed elsewhere is
        // not noticed.
        if (!isFlashLightOn)
            try {
                cameraManager.setTorchMode(cameraId, true);
                isFlashLightOn = true;
                sendCallbackMessageToUnity("On");
            } catch (CameraAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        else
            try {
                cameraManager.setTorchMode(cameraId, false);
                isFlashLightOn = false;
                sendCallbackMessageToUnity("Off");
            } catch (CameraAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }

    }

    public void _setUnityGameObjectNameAndMethodName(String msgReceivingGameObjectNameTemp, String msgReceivingMethodNameTemp) {
        msgReceivingGameObjectName = msgReceivingGameObjectNameTemp;
        msgReceivingMethodName = msgReceivingMethodNameTemp;
    }

    void sendCallbackMessageToUnity(String msgReceivingGameObjectNameTemp,
                                    String msgReceivingMethodNameTemp, String message) {
        if (msgReceivingGameObjectNameTemp.length() > 0 && msgReceivingMethodNameTemp.length() > 0) {
            UnityPlayer.UnitySendMessage(msgReceivingGameObjectNameTemp, msgReceivingMethodNameTemp, message);
        }
    }

    void sendCallbackMessageToUnity(String message) {
        // Messages are dropped until both names are set through
        // _setUnityGameObjectNameAndMethodName.
        if (msgReceivingGameObjectName.length() > 0 && msgReceivingMethodName.length() > 0) {
            UnityPlayer.UnitySendMessage(msgReceivingGameObjectName, msgReceivingMethodName, message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the camera id and torch flag survive activity recreation instead of
        // resetting to off.
        setRetainInstance(true);
        // cameraManager must already be set, so the fragment has to be created through
        // _initiateFragment rather than by the framework.
        try {
            // Uses the first camera id reported; with no camera, or a CameraAccessException, the
            // id stays null and torch calls change nothing.
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
