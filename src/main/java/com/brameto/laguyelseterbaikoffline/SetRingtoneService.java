/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, its asset folder and
 * the sound type from extras, setSound copies and registers the file, and the outcome goes back as
 * a local broadcast. Any IOException or RuntimeException from setSound becomes the error
 * broadcast, so each handled intent gets exactly one reply. Both replies carry the requested type,
 * so listeners can tell which sound a reply concerns.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4): copies
 * its audio into the public Ringtones, Notifications or Alarms directory, adds the copy to
 * MediaStore for that type, makes it the type's default and broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.brameto.laguyelseterbaikoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            Uri uri = setSound(item, folder, type);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // The reply carries the type whether it succeeded or failed. LocalBroadcastManager
        // delivers it only to receivers in this process.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Returns the MediaStore URI of the new entry, which has already been made the default for the
     * type by the time it returns.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Remote tracks are refused before any file is touched, so only an asset or a local file
        // path is ever copied.
        if (item == null || item.uri == null || item.isRemote()) {
            throw new IOException("Only a bundled or local track can be set as a sound");
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any type other than 1, 2 or 4 ends here, and onHandleIntent reports it as an
                // error broadcast.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String source = item.uri.startsWith("file://") ? item.uri.substring("file://".length()) : item.uri;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the public directory when it is missing, and stops before copying if that fails.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The copy keeps the source's last path segment as its name, so a file of the same name
        // already in that directory is overwritten.
        File target = new File(dir, source.substring(source.lastIndexOf('/') + 1));
        // Assets are opened under the given folder when one is set: folder audio and source a.mp3
        // give audio/a.mp3. Anything that is not an asset is read as a file path. Both streams are
        // closed even when the copy fails.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + source : source)
                : new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(target.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store takes a file's place in shared storage by folder and name from Q on.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
        } else {
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : target.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, matching the type checked by the switch above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The collection URI is chosen from the target's absolute path. A null answer from insert
        // is turned into an IOException.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("Unable to add " + target.getName() + " to the media store");
        }
        // Makes the new entry the system default for the type. Any RuntimeException raised here is
        // reported through the error broadcast in onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
