/*
 * Stand-in for the Windows certificate store (provider "SunMSCAPI", key store "Windows-MY"),
 * which exists only on Windows. The store is a PKCS12 file made by stubs/certificados.sh
 * (property windows-my.arquivo, default stubs/certificados/windows-my.p12); its certificates are
 * readable without a password and each private key opens with the certificate's PIN, as on
 * Windows. It is registered only by the start and test commands (stubs/java.security), never by
 * the program's code.
 */
package stubs.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class ProvedorSunMSCAPI extends Provider {

    public ProvedorSunMSCAPI() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate store");
        put("KeyStore.Windows-MY", RepositorioWindowsMY.class.getName());
    }

    public static final class RepositorioWindowsMY extends KeyStoreSpi {

        private KeyStore arquivo;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try (InputStream in = new FileInputStream(System.getProperty("windows-my.arquivo", "stubs/certificados/windows-my.p12"))) {
                arquivo = KeyStore.getInstance("PKCS12");
                arquivo.load(in, null);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        /**
         * The password is checked against the PKCS12 entry in this stub, whereas the real
         * SunMSCAPI Windows-MY store ignores it and leaves any PIN prompt to Windows.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return arquivo.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        private <T> T Ler(Leitura<T> leitura) {
            try {
                return leitura.ler();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        private interface Leitura<T> {
            T ler() throws KeyStoreException;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return Ler(() -> arquivo.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return Ler(() -> arquivo.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return Ler(() -> arquivo.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Ler(arquivo::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return Ler(() -> arquivo.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return Ler(arquivo::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return Ler(() -> arquivo.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return Ler(() -> arquivo.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return Ler(() -> arquivo.getCertificateAlias(cert));
        }

        /**
         * Every write, deletion and store call fails in this stub, whereas the real Windows-MY
         * store accepts new key and certificate entries and deletions and applies them to the
         * Windows certificate store.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Repositório somente para leitura");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Repositório somente para leitura");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Repositório somente para leitura");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Repositório somente para leitura");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("Repositório somente para leitura");
        }
    }
}
