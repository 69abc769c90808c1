package jp.gartenia.android.voicerecorderpro.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Makes the Dropbox API client for the access token that the cloud setting stored.
 */
public class DropboxClientFactory {

    /** How every client made here sends its requests: the SDK's own HTTP connection. */
    public static HttpRequestor httpRequestor = StandardHttpRequestor.INSTANCE;

    public static DbxClientV2 createClient(String accessToken) {
        // httpRequestor is read on each call, so replacing the static field affects only clients
        // made afterwards. "voicerecorderpro" is the client identifier sent with the requests.
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("voicerecorderpro")
                .withHttpRequestor(httpRequestor).build();
        return new DbxClientV2(requestConfig, accessToken);
    }
}
