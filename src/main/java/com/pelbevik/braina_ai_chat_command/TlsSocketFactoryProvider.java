/*
 * Builds the SSLSocketFactory for outgoing TLS connections. Below Android 7 it trusts only one CA
 * certificate read from a raw resource. From Android 7 it uses the platform's default trust
 * managers. It returns null when either path fails, so callers must handle null.
 */
package com.pelbevik.braina_ai_chat_command;

import android.os.Build;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public  class TlsSocketFactoryProvider {

    public SSLSocketFactory createSocketFactory(){
        SSLSocketFactory sslSocketFactory;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            try {
                // The certificate goes into a fresh, empty KeyStore (load(null)), so this factory
                // trusts that single CA and not the system store.
                InputStream caInput = App.getInstance().getResources().openRawResource(R.raw.letsencryptr3);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null);
                keyStore.setCertificateEntry("caCert", ca);
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered.
                sslContext.init(null, tmf.getTrustManagers(), null);

                 sslSocketFactory = sslContext.getSocketFactory();
                return  sslSocketFactory;
            } catch (Exception e) {
                 // Any failure falls through to return null.
                 e.printStackTrace();
            }

        } else { // Android 7 and above

            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers make the context use the default system ones.
                sslContext.init(null, null, new SecureRandom());
                 sslSocketFactory = sslContext.getSocketFactory();
                 return sslSocketFactory;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
