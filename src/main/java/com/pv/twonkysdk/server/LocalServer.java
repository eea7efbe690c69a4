package com.pv.twonkysdk.server;

import android.content.Intent;

import com.pv.service.ServiceInterface;

import java.util.Set;

/**
 * The interface of a local TwonkyServer node.
 *
 */
@ServiceInterface(
    sessionDataType = LocalServer.ServerConfig.class,
    defaultSessionDataType = LocalServer.ServerConfig.class
)
public interface LocalServer {

    /**
     * The interface to listeners for server state changes.
     *
     */
    public interface ServerListener {
        /**
         * Called when the server has started.
         * @param server The server that has started.
         * @param intent The intent that accompanied the start notification.
         */
        void onServerStarted(LocalServer server, Intent intent);

        /**
         * Called when the server has stopped.
         * @param server The server that has stopped.
         * @param intent The intent that accompanied the stop notification.
         */
        void onServerStopped(LocalServer server, Intent intent);

        /**
         * Called when the server is restarted.
         * @param server The server that is restarting.
         * @param intent The intent that accompanied the restart notification.
         */
        void onServerRestarting(LocalServer server, Intent intent);

        /**
         * Called when a scan is started.
         * @param server The server that is beginning to scan.
         * @param intent The intent that accompanied the scan start notification.
         */
        void onScanStarted(LocalServer server, Intent intent);

        /**
         * Called when a scan is completed.
         * @param server The server that has completed scanning.
         * @param intent The intent that accompanied the scan completion notification.
         */
        void onScanCompleted(LocalServer server, Intent intent);

        /**
         * Called when share settings are changed.
         * @param server The server making the changes.
         * @param settings The new share settings.
         */
        void onShareSettingsChanged(LocalServer server, ShareSettings settings);

        /**
         * Called when a state change requires share settings to be set.
         * @param server The server requiring share settings.
         * @param suggested The suggested default values for the library.
         */
        void onShareSettingsRequired(LocalServer server, ShareSettings suggested);

        /**
         * Called with an error reported by the server module. Only ErrorCode.LOCAL_SERVER_ERR
         * carries the monitor's description; all other codes arrive without a message.
         */
        void onServerError(LocalServer server, ServerException error);
    }

    /**
     * Is the server currently scanning for media.
     */
    boolean isScanning();

    /**
     * Get the set of available Server listeners.
     * @return A collection of listeners.
     */
    Set<ServerListener> getListeners();

    /**
     * Encapsulates share settings for the server.
     *
     */
    public interface ShareSettings {
    }

    /**
     * Configuration of the Streaming service
     */
    static class ServerConfig {
        /**
         * Both fields keep their defaults, 0 and null, unless the session data set them.
         * LocalServerModule copies them into the start intent as the extras "languagesSupported"
         * and "privacyPolicyFlag".
         */
        private int languagesSupported;
        private String privacyPolicyFlag;

        /**
         * Passed to the TMS service through its start intent.
         * @return int languagesSupported.
         */
        public int getLanguagesSupported() {
            return this.languagesSupported;
        }

        /**
         * Passed to the TMS service through its start intent.
         * @return String privacyPolicyFlag.
         */
        public String getPrivacyPolicyFlag() {
            return this.privacyPolicyFlag;
        }
    }

    /**
     * An exception thrown by a server module.
     *
     */
    public class ServerException extends Exception {
        /**
         * These numeric values are not the codes the TMS monitor sends. LocalServerModule maps
         * each monitor code explicitly. For example, monitor code 2 becomes
         * LOCAL_SERVER_ERR_SD_CARD_ERROR, whose value is 4. Any code not listed there becomes
         * LOCAL_SERVER_ERR_UNKNOWN (-1).
         */
        public enum ErrorCode {
            LOCAL_SERVER_ERR_UNKNOWN(-1),
            LOCAL_SERVER_ERR_NONE(0),
            LOCAL_SERVER_ERR(1),
            LOCAL_SERVER_ERR_RESTART_FAILED(2),
            LOCAL_SERVER_ERR_START_FAILED(3),
            LOCAL_SERVER_ERR_SD_CARD_ERROR(4),
            LOCAL_SERVER_ERR_WIFI_ERROR(5),
            LOCAL_SERVER_ERR_SHARE_SETTINGS(6),
            LOCAL_SERVER_ERR_START_CANCELED(7);

            /**
             * This field is package-private, so it is readable only inside
             * com.pv.twonkysdk.server.
             */
            int mValue;

            ErrorCode(int value) {
                this.mValue = value;
            }
        }

        /**
         * Exception is Serializable. Changing this value makes previously serialized instances
         * unreadable.
         */
        private static final long serialVersionUID = 1008561023257785738L;

        /**
         * This is assigned only by the constructors and never changed afterwards.
         */
        private ErrorCode mErrorCode;

        /**
         * With no message, getMessage() returns null.
         */
        public ServerException(ErrorCode code) {
            super();

            mErrorCode = code;
        }

        public ServerException(String cause, ErrorCode code) {
            super(cause);

            mErrorCode = code;
        }
    }
}
