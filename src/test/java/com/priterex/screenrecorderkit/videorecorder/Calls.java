/*
 * A test listener that implements all five recorder listener interfaces. It turns each callback
 * into one string in a list, in arrival order, so a test can compare whole sequences. Failures
 * record the code and description, except OnSaveFailed, which records only the code.
 */
package com.priterex.screenrecorderkit.videorecorder;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderErrorListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecordingAvailabilityListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records each callback of the recorder's listeners as one line, in the order heard. */
class Calls implements IActionCompleteListener, ISaveRecordingListener, IRecorderStateChangeListener,
        IRecordingAvailabilityListener, IRecorderErrorListener
{
    /**
     * Synchronized so that adds from callbacks and reads through list() cannot interleave.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    public void OnSuccess() { heard.add("OnSuccess"); }
    public void OnFailure(String code, String description) { heard.add("OnFailure " + code + " " + description); }
    public void OnSaveSuccess(String path) { heard.add("OnSaveSuccess " + path); }
    /**
     * Only the code is recorded, so tests compare save failures without their text.
     */
    public void OnSaveFailed(String code, String description) { heard.add("OnSaveFailed " + code); }
    public void OnPrepare() { heard.add("OnPrepare"); }
    public void OnRecord() { heard.add("OnRecord"); }
    public void OnStop() { heard.add("OnStop"); }
    public void OnPause() { heard.add("OnPause"); }
    public void OnInvalid() { heard.add("OnInvalid"); }
    public void OnAvailable(String path) { heard.add("OnAvailable " + path); }
    public void OnError(String code, String description) { heard.add("OnError " + code + " " + description); }

    /**
     * Copies while holding the list's own lock; iterating a synchronizedList without that lock
     * could run into a concurrent add.
     */
    List<String> list() { synchronized (heard) { return new ArrayList<String>(heard); } }
}
