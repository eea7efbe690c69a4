/*
 * Reports whether the user opted in to data sharing by building a small XML document and posting
 * it over HTTP. reportDataSharing creates a UsageReporter, whose send builds the body through
 * buildXml, reads the target URL and credentials from the app config, and hands the body to an
 * XmlHttpRequest. The XML comes from a tree of nested XmlElement subclasses: each renders its tag
 * around content(), and DataSharingOptionElement concatenates the six child elements inside its
 * own tag. The listener only logs the outcome of the request.
 */
package com.pv.twonkybeam.datasharing;

import android.app.Activity;

import com.pv.twonkybeam.XmlHttpRequest;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * We would like to know if user opted for data sharing. Report the user's
 * choice to the server.
 */
public abstract class DataSharingReporter {
    /**
     * The activity argument plays no part in the report. Each call builds a new reporter, and the
     * outcome of the request is only logged by the listener.
     */
    public static void reportDataSharing(Activity activity, boolean dataSharing) {
        new UsageReporter().send(dataSharing);
    }
    public static class UsageReporter {
        void send(boolean dataSharing) {

            // The body is built before any config lookup, so the logged XML is exactly what gets
            // posted.
            final String xml = buildXml(dataSharing);
            Logger.debug("dataSharingOptionXml", xml);
            // All three values come from the app config by key. User and password are passed to
            // openRequest with the URL.
            String reportUsageUrl = TwonkyBeamApplication.getAppConfig().getValue("report_usage_url");
            String user = TwonkyBeamApplication.getAppConfig().getValue("report_usage_user");
            String pass = TwonkyBeamApplication.getAppConfig().getValue("report_usage_pwd");
            String workerName = TwonkyBeamApplication.getUserAgent();
            XmlHttpRequest httpRequest = new XmlHttpRequest();
            // The worker is named with the user agent. If startWorker returns false, nothing is
            // opened or sent and no error is logged, so the report is silently dropped.
            if (httpRequest.startWorker(workerName)) {
                XmlHttpRequest.ResultListener listener = new XmlHttpRequest.ResultListener() {
                    @Override
                    public void onResult(int status, int statusCode,
                            String response) {
                        // status 4 means the request has completed
                        if (status == 4 && statusCode == HttpURLConnection.HTTP_OK) {
                            boolean success = statusCode == HttpURLConnection.HTTP_OK;
                            if (success) {
                                Logger.verbose(TAG,
                                        "DataSharingOption request returned OK");
                            } else {
                                Logger.error(TAG, "Request returned status "
                                        + statusCode);
                            }
                        }
                    }
                };
                // The listener is registered before openRequest and send, so no result can arrive
                // before a callback is in place.
                httpRequest.setListener(listener);
                httpRequest.openRequest("POST", reportUsageUrl, user, pass);
                httpRequest.send(xml);
            }
        }
        
        /**
         * Renders the complete document as a single string, for example
         * <DataSharingOption><appName>TwonkyBeamBrowser</appName>, a newline, and the other
         * children up to </DataSharingOption>.
         */
        public String buildXml(boolean dataSharing) {
        	return new DataSharingOptionElement(dataSharing).toString();
        }

        private static final String TAG = "SoftwareActivation";

        /**
         * Base element that renders as an open tag, then content(), then a close tag. A name of
         * appName with content X gives <appName>X</appName>. Content is appended exactly as
         * returned.
         */
        private abstract class XmlElement {
            private final String elementName;

            XmlElement(String name) {
                this.elementName = name;
            }

            /**
             * Called on every toString, so values such as version or locale are read when the XML
             * is built, not when the element is created.
             */
            protected abstract String content();

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                appendOpenTag(builder, this.elementName);
                builder.append(content());
                appendCloseTag(builder, this.elementName);
                return builder.toString();
            }

            private void appendOpenTag(StringBuilder builder, String name) {
                builder.append('<').append(name).append('>');
            }

            private void appendCloseTag(StringBuilder builder, String name) {
                builder.append("</").append(name).append('>');
            }
        }

        private class AppNameElement extends XmlElement {
            public AppNameElement() {
                super("appName");
            }

            @Override
            protected String content() {
                return "TwonkyBeamBrowser";
            }

        }

        private class AppVersionElement extends XmlElement {
            public AppVersionElement() {
                super("appVersion");
            }

            @Override
            protected String content() {
                // The installed package version, read at render time.
                return TwonkyBeamApplication.getPackageVersion();
            }
        }

        private class UserAgentElement extends XmlElement {
            public UserAgentElement() {
                super("userAgent");
            }

            @Override
            protected String content() {
                return TwonkyBeamApplication.getUserAgent();
            }
        }

        private class InstanceIdElement extends XmlElement {
            public InstanceIdElement() {
                super("instanceID");
            }

            @Override
            protected String content() {
                // The installation id held by the application helper. It identifies this install
                // in the report.
                return TwonkyBeamApplication.getApplicationHelper().getInstallationId();
            }
        }

        private class DataOptInElement extends XmlElement {
            private final boolean optIn;

            public DataOptInElement(boolean dataSharingOption) {
                super("dataOptIn");
                this.optIn = dataSharingOption;
            }

            @Override
            protected String content() {
                // Gives the literal text true or false.
                return Boolean.toString(this.optIn);
            }
        }

        private class CountryElement extends XmlElement {
            public CountryElement() {
                super("country");
            }

            @Override
            protected String content() {
            	// The default locale's country code, for example US. It is empty when the locale
            	// has no country.
            	return Locale.getDefault().getCountry();
            }
        }

        /**
         * Root element. It holds the opt-in flag only so it can pass it to DataOptInElement. All
         * other child values are read from the application when rendered.
         */
        private class DataSharingOptionElement extends XmlElement {
            private final boolean optIn;

            public DataSharingOptionElement(boolean dataSharingOption) {
                super("DataSharingOption");
                this.optIn = dataSharingOption;
            }

            @Override
            protected String content() {
                // The children are written in a fixed order (appName, appVersion, userAgent,
                // instanceID, dataOptIn, country), each followed by a newline, so the closing root
                // tag begins on its own line.
                final StringBuilder builder = new StringBuilder();
                builder.append(new AppNameElement().toString()).append('\n');
                builder.append(new AppVersionElement().toString()).append('\n');
                builder.append(new UserAgentElement().toString()).append('\n');
                builder.append(new InstanceIdElement().toString()).append('\n');
                builder.append(new DataOptInElement(this.optIn).toString())
                        .append('\n');
                builder.append(new CountryElement().toString()).append('\n');
                return builder.toString();
            }
        }
    }
}
