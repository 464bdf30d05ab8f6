/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2-android is not served): POSTs the envelope's SOAP
 * 1.1 request over HttpURLConnection with a SOAPAction header and parses the answer into the
 * envelope. Timeouts surface as SocketTimeoutException, other failures as IOException.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        // ksoap2's call also declares XmlPullParserException. This stub declares only IOException,
        // because its envelope's parse already wraps parser errors.
        byte[] request = envelope.write().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setRequestProperty("Accept", "text/xml");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status >= 400) {
                // a .NET service answers a fault with 500 and the fault document
                InputStream error = connection.getErrorStream();
                if (error == null) {
                    throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
                }
                byte[] body = readAll(error);
                try {
                    envelope.parse(new ByteArrayInputStream(body));
                } catch (IOException e) {
                    throw new IOException("HTTP " + status + " " + connection.getResponseMessage(), e);
                }
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
                }
                return;
            }
            byte[] body = readAll(connection.getInputStream());
            envelope.parse(new ByteArrayInputStream(body));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
