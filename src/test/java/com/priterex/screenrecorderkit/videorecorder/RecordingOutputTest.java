/*
 * Tests what can be done with a finished recording: saving it to the gallery, opening it in a
 * viewer, sharing it, and the failures once it is flushed. Before each test a gallery is
 * registered, one recording is made and stopped, and the heard list is cleared. Each test's
 * callbacks therefore start at index 0.
 */
package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidhost.AndroidSystem;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingOutputTest extends RecorderHost
{
    /**
     * File path of the stopped recording, as OnAvailable reported it.
     */
    private String path;

    @Before
    public void recordOne() throws Exception
    {
        AndroidSystem.registerGallery();
        record();
        path = stop();
        // Removes the setup's own callbacks so that get(0) below is the first callback of the test
        // itself.
        calls.heard.clear();
    }

    @Test
    public void saveCopiesTheRecordingIntoTheGallery() throws Exception
    {
        recorder.saveRecording("clip", calls);

        // The save reports before it returns, so its callback is already in the list.
        String saved = calls.list().get(0);
        // The copy is the first video row in this gallery, so its path ends in 1.
        assertEquals("OnSaveSuccess /external_primary/video/media/1", saved);
        ContentResolver resolver = activity.getContentResolver();
        ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        // The row is inserted with IS_PENDING set to 1; the query below reads is_pending as 0, so
        // it is cleared once the copy is written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        Uri row = Uri.parse("content://media" + saved.substring("OnSaveSuccess ".length()));
        try (Cursor cursor = resolver.query(row, new String[]{ "title", "_display_name", "mime_type", "relative_path", "is_pending" }, null, null, null))
        {
            assertTrue(cursor.moveToFirst());
            // The given name becomes both title and display name, and relative_path puts the file
            // under Movies/<app label>.
            assertEquals(Arrays.asList("clip", "clip", "video/mp4", "Movies/" + Helper.getApplicationName(activity), "0"),
                    Arrays.asList(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        try (InputStream copy = resolver.openInputStream(row))
        {
            // The gallery copy holds exactly the recording's bytes.
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), copy.readAllBytes());
        }

        long before = System.currentTimeMillis();
        recorder.saveRecording("", calls);
        String title = shadowOf(resolver).getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Video.Media.TITLE);
        // An empty name falls back to a title of the current time in milliseconds, so it must lie
        // between the times read before and after the call.
        assertTrue(title, Long.parseLong(title) >= before && Long.parseLong(title) <= System.currentTimeMillis());
    }

    @Test
    public void openShowsTheRecordingInAViewer() throws Exception
    {
        recorder.openRecording(calls);
        await("OnSuccess");

        // Open launches ACTION_VIEW on a FileProvider content URI, carrying only the read-grant
        // flag.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(Helper.getFileProviderAuthorityName(activity), view.getData().getAuthority());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // The content URI resolves through the provider to the recording's own bytes.
        try (InputStream shown = activity.getContentResolver().openInputStream(view.getData()))
        {
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), shown.readAllBytes());
        }
    }

    @Test
    public void shareOffersTheRecordingWithTextAndSubject()
    {
        recorder.shareRecording("text", "subject", calls);
        // Share reports OnSuccess before it returns.
        assertEquals(Arrays.asList("OnSuccess"), calls.list());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Helper.getFileProviderAuthorityName(activity), stream.getAuthority());
        // The stream URI ends in the recording file's name, which is served from the cache folder.
        assertTrue(stream.getPath().endsWith(new File(path).getName()));
    }

    @Test
    public void afterFlushNothingIsLeftToSaveOpenOrShare()
    {
        recorder.flush();
        assertFalse(recorder.isRecordingAvailable());
        // Flush reports OnInvalid, and afterwards no recording is available.
        assertEquals("OnInvalid", calls.list().get(0));

        recorder.saveRecording("clip", calls);
        recorder.openRecording(calls);
        recorder.shareRecording("text", "subject", calls);
        // Save, open and share each fail with ACTIVE_RECORDING_UNAVAILABLE; open and share each
        // carry their own description text.
        assertEquals(Arrays.asList("OnInvalid", "OnSaveFailed " + Error.ACTIVE_RECORDING_UNAVAILABLE,
                "OnFailure " + Error.ACTIVE_RECORDING_UNAVAILABLE + " No active recording available",
                "OnFailure " + Error.ACTIVE_RECORDING_UNAVAILABLE + " No recording available"), calls.list());
    }
}
