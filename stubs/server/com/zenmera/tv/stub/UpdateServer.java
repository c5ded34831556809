/*
 * Stand-in update server: a plain static file server for one folder (tv/version.json and the APK it
 * names) over HTTPS on 127.0.0.1 port 443, with its own certificate for updates.example. stubs/hosts
 * points updates.example at this machine; trust() is the device's part of trusting the certificate.
 * release() writes a manifest whose sha256 is computed from the file it serves.
 */
package com.zenmera.tv.stub;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

public final class UpdateServer extends Dispatcher implements AutoCloseable {
    private static final HeldCertificate CERTIFICATE =
            new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();

    public final File folder;
    private final MockWebServer server = new MockWebServer();

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** The device trusts this server's certificate. */
    public static void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
    }

    /** Publishes tv/OrchardTV-<code>.apk and tv/version.json naming it for the variant. */
    public JSONObject release(int code, String name, String variant, byte[] apk) throws Exception {
        File file = new File(folder, "tv/OrchardTV-" + code + ".apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            sha.append(String.format("%02x", b));
        }
        JSONObject manifest = new JSONObject().put("versionCode", code).put("versionName", name)
                .put(variant, new JSONObject().put("url", "tv/" + file.getName()).put("sha256", sha));
        manifest(manifest);
        return manifest;
    }

    public void manifest(JSONObject manifest) throws Exception {
        new File(folder, "tv").mkdirs();
        Files.write(new File(folder, "tv/version.json").toPath(), manifest.toString().getBytes("UTF-8"));
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            File file = new File(folder, request.getRequestUrl().encodedPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath())) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
