/*
 * Drives FlashLightPlugin, a fragment, inside the stub UnityPlayerActivity, with two fake cameras
 * from Robolectric's ShadowCameraManager. setUp clears the static UnityPlayer.sentMessages and has
 * the plug-in attach itself. It then idles the main looper, because the fragment is only found by
 * id 10101010 after that. The tests check where the fragment lands in the view tree and that torch
 * calls switch camera "0". They also check which "On"/"Off" strings reach Unity and that a missing
 * camera or unset name causes no crash.
 */
package elrolio.com.audioPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashLightPluginTest
{
    /**
     * Building the stub activity also sets UnityPlayer.currentActivity, which the plug-in needs
     * before _initiateFragment.
     */
    private UnityPlayerActivity activity;
    private ShadowCameraManager cameras;
    private FlashLightPlugin torch;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        cameras = shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        // sentMessages is static and would otherwise carry messages over from earlier tests.
        UnityPlayer.sentMessages.clear();

        FlashLightPlugin._initiateFragment();
        // The fragment is only attached once pending main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        torch = (FlashLightPlugin) activity.getFragmentManager().findFragmentById(10101010);
    }

    @Test
    public void fragmentJoinsTheParentOfUnitysLeafView()
    {
        // The stub's content is a FrameLayout holding one leaf View, so child 0 is that frame, the
        // leaf's parent.
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10101010, player.getId());
        assertSame(torch, ReflectionHelpers.getStaticField(FlashLightPlugin.class, "instance"));
        assertTrue(torch.isAdded());
    }

    @Test
    public void torchCallsSwitchTheFirstCameraAndTellUnity()
    {
        torch._setUnityGameObjectNameAndMethodName("Torch", "OnTorch");

        torch.switchOnFlashLight();
        assertTrue(cameras.getTorchMode("0"));
        torch.switchOffFlashLight();
        // assertEquals with a boxed false is used because getTorchMode returns a Boolean.
        assertEquals(false, cameras.getTorchMode("0"));
        torch.toggleFlashlight();
        assertTrue(cameras.getTorchMode("0"));
        torch.checkFlashlightStatus();
        torch.toggleFlashlight();
        torch.checkFlashlightStatus();

        assertEquals(false, cameras.getTorchMode("0"));
        // The six calls give one message each: on "On", off "Off", toggle "On", check "On", toggle
        // "Off", check "Off".
        assertEquals(List.of("On", "Off", "On", "On", "Off", "Off"), messages("Torch", "OnTorch"));
    }

    @Test
    public void nothingReachesUnityBeforeBothNamesAreSet()
    {
        torch.switchOnFlashLight();
        assertTrue(cameras.getTorchMode("0"));
        // An empty method name counts as unset, so even with the object name given no message is
        // sent, though the camera still switches.
        torch._setUnityGameObjectNameAndMethodName("Torch", "");
        torch.switchOffFlashLight();

        assertEquals(false, cameras.getTorchMode("0"));
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }

    @Test
    public void withoutACameraTheTorchChangesNothingAndNothingCrashes()
    {
        // With no camera left the torch cannot be switched.
        cameras.removeCamera("0");
        cameras.removeCamera("1");
        torch._setUnityGameObjectNameAndMethodName("Torch", "OnTorch");
        torch.switchOnFlashLight();
        torch.checkFlashlightStatus();

        // A second attach is expected to leave an added fragment in the static instance field.
        FlashLightPlugin._initiateFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((FlashLightPlugin) ReflectionHelpers.getStaticField(FlashLightPlugin.class, "instance")).isAdded());
        // Across switchOnFlashLight and checkFlashlightStatus only one "Off" reaches Unity.
        assertEquals(List.of("Off"), messages("Torch", "OnTorch"));
    }

    private static List<String> messages(String gameObject, String method)
    {
        List<String> messages = new ArrayList<String>();
        for (String[] each : UnityPlayer.sentMessages)
        {
            // Every recorded message must target the given object and method; only the message
            // text is collected.
            assertEquals(gameObject + "." + method, each[0] + "." + each[1]);
            messages.add(each[2]);
        }
        return messages;
    }
}
