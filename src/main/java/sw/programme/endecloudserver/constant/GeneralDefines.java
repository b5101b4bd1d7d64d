/*
 * Shared constants and two small string builders used across the server: session attribute keys,
 * WebSocket endpoint paths, directory and file names, the cloud API paths, timeouts and media
 * types. The two methods only join their arguments with String.format and keep no state.
 */
package sw.programme.endecloudserver.constant;

import java.text.SimpleDateFormat;

import okhttp3.MediaType;

public class GeneralDefines {

    /**
     * The private constructor stops instantiation, so the class is only ever used through its
     * static members.
     */
    private GeneralDefines() {}

    public static String getJWTIssuer(String ip, String port) {
        return String.format("http://%s:%s", ip, port);
    }

    public static final int DEFAULT_SERVER_PORT = 18089;

    public static final String SESSION_KEY_LOGIN_USER = "login_user";
    public static final String SESSION_KEY_LOGIN_USER_OBJ = "login_user_obj";

    public static final String WS_ENDPOINT_DEVICE = "/cipherlab-endecloud";
    public static final String WS_ENDPOINT_CONSOLE_USER = "/cipherlab-console";

    public static final String UPLOAD_DIR = "upload";
    public static final String TMP_DIR = "tmp";

    public static final String EDCS_API_HOST = "api.vendor.example";
    public static final String EDCS_AGILITY_DATA_URI = "/ai/dt";
    public static final String EDCS_AGILITY_DEVICE_LINKING_URI = "/ai/dv/lk";
    public static final String EDCS_AGILITY_ACCOUNT_VERIFICATION_URI = "/ai/ac/vf";
    public static final String EDCS_AGILITY_DEVICE_UNLINKING_URI = "/ai/dv/ulk";
    private static final String EDCS_API_URL_FORMAT = "https://%s:28081%s";

    public static String getEDCSApiURL(String uri, boolean staging) {
        String apiHost = staging ? "staging-api.vendor.example" : EDCS_API_HOST;
        return String.format(EDCS_API_URL_FORMAT, apiHost, uri);
    }

    public static final String PACKAGE_NAME_ENDECLOUD_AGENT = "sw.programme.endecloud";

    public static final int RC_WS_PORT = 50238;
    public static final String RC_DEVICE_BASE_URI = "/wa";
    public static final String RC_BROWSER_BASE_URI = "/wb";

    public static final int FILE_STREAM_BUFFER_SIZE = 4096;

    public static final SimpleDateFormat GENERAL_DATE_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final String LOCK_FILE_NAME = "edc.lock";
    public static final String PID_FILE_NAME = "edc.pid";

    public static final int DATA_VERSION = 4;

    public static final String LICENSE_EXPIRED_ERROR_MESSAGE =
            "EnDeCloud license has been expired. Please update license.";

    /**
     * Ten seconds, written in milliseconds.
     */
    public static final int HTTP_CONNECTION_TIMEOUT_MILLIS = 10 * 1000;

    public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain; charset=utf-8";
    /**
     * Parsed once from the content-type string above, so the two constants always describe the
     * same type.
     */
    public static final MediaType TEXT_PLAIN_MEDIA_TYPE =
            MediaType.parse(TEXT_PLAIN_CONTENT_TYPE);

}
