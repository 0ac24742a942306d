/*
 * Supplies TLS sockets to Commons HttpClient that present one fixed client certificate and private
 * key, and trust only the certificates in a JKS file. Do_Certificado builds one from the
 * PIN-unlocked entry and points it at NFeCacerts. After that, every createSocket builds a fresh
 * SSLContext, so the trust file is reread on each connection. The file path must be set before the
 * first socket is requested, because createSSLContext opens it directly.
 */
package nfe;

import Assinatura_XML_GID.Assinatura_XML_GID_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Sockets TLS do protocolo https do HttpClient: apresenta o certificado digital escolhido (com sua
 * chave privada) e confia nos certificados do arquivo cacerts informado.
 */
public class SocketFactoryDinamico implements ProtocolSocketFactory {

    private static final String ALIAS = "certificado";
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    /**
     * A relative name such as NFeCacerts resolves against the JVM's working directory.
     */
    private String fileCacerts;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public void setFileCacerts(String fileCacerts) {
        this.fileCacerts = fileCacerts;
    }

    /** Sockets com o certificado digital do repositório do Windows, confiando em NFeCacerts. */
    public static SocketFactoryDinamico Do_Certificado(String pin) throws GeneralSecurityException, IOException {
        KeyStore.PrivateKeyEntry certificado = Assinatura_XML_GID_2.Certificado(pin);
        SocketFactoryDinamico socketFactory = new SocketFactoryDinamico((X509Certificate) certificado.getCertificate(), certificado.getPrivateKey());
        socketFactory.setFileCacerts("NFeCacerts");
        return socketFactory;
    }

    private SSLContext createSSLContext() throws IOException {
        try {
            // The key manager ignores the requested key types and issuers and always offers the
            // one certificate under the fixed alias. Its chain holds only that certificate.
            KeyManager chave = new X509KeyManager() {
                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                    return ALIAS;
                }

                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return new String[] {ALIAS};
                }

                // Null server aliases mean this context can act only as a client.
                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    return null;
                }

                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return null;
                }

                public X509Certificate[] getCertificateChain(String alias) {
                    return new X509Certificate[] {certificate};
                }

                public PrivateKey getPrivateKey(String alias) {
                    return privateKey;
                }
            };
            KeyStore cacerts = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(fileCacerts)) {
                // With a null password the store loads without an integrity check.
                cacerts.load(in, null);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(cacerts);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider choose its default source.
            ssl.init(new KeyManager[] {chave}, tmf.getTrustManagers(), null);
            return ssl;
        } catch (GeneralSecurityException e) {
            // Wrapped because the ProtocolSocketFactory methods may throw only IOException.
            throw new IOException(e);
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        // The socket is created unconnected so that the local bind and the timed connect can be
        // applied. The TLS handshake starts with the first read or write.
        Socket socket = createSSLContext().getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        // The timeout comes from HttpClient's connection parameters, such as the 10000 ms set by
        // the status check; a value of 0 waits without limit.
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port);
    }
}
