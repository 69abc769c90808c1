package jp.gartenia.android.voicerecorderpro.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Makes the Dropbox API client for the access token that the cloud setting stored.
 */
public class DropboxClientFactory {

    public static DbxClientV2 createClient(String accessToken) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("voicerecorderpro").build();
        return new DbxClientV2(requestConfig, accessToken);
    }
}
