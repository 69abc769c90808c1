package jp.gartenia.android.voicerecorderpro.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads one recording to the top folder of the app's Dropbox space, under its own file name. A
 * file of the same name there is replaced. Returns the new file's metadata, or null when the
 * upload failed.
 */
public class UploadTask extends AsyncTask<Void, Void, FileMetadata> {

    private final DbxClientV2 dbxClient;
    private final File file;

    /** The context is not needed for the upload itself. */
    public UploadTask(DbxClientV2 dbxClient, File file, Context context) {
        this.dbxClient = dbxClient;
        this.file = file;
    }

    @Override
    protected FileMetadata doInBackground(Void... params) {
        // try-with-resources closes the file stream whether the upload succeeds or throws.
        try (InputStream inputStream = new FileInputStream(file)) {
            // The path is "/" plus the bare file name, so recordings with the same name from
            // different folders overwrite one another.
            return dbxClient.files().uploadBuilder("/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            e.getStackTrace();
        }
        // Reached only after a DbxException or IOException. Other runtime exceptions propagate.
        return null;
    }
}
