/*
 * Stand-in for the device's Android Keystore ("AndroidKeyStore" JCA provider), which Robolectric
 * does not have. It keeps AES keys in memory by alias: KeyGenerator "AES" takes the alias from the
 * KeyGenParameterSpec and stores a new 256-bit key, KeyStore "AndroidKeyStore" finds, hands out and
 * deletes it. Ciphers stay with the host's own providers, which take these keys as plain AES keys.
 * No user authentication is enforced; the biometric prompt stand-in plays that part.
 */
package sk.beltaro.stub.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    static final String MENO = "AndroidKeyStore";
    // kľúče podľa aliasu, spoločné pre KeyStore aj KeyGenerator
    private static final Map<String, SecretKey> KLUCE = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(MENO, "1.0", "Kľúče v pamäti namiesto Android Keystore");
        putService(new Service(this, "KeyStore", MENO, Ulozisko.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Ulozisko(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Generator(); }
        });
    }

    /** Zaregistruje poskytovateľa, ak ešte nie je. */
    public static void zapni() {
        if (Security.getProvider(MENO) == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String _alias;
        private SecureRandom _nahoda = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom nahoda) {
            _alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            if (nahoda != null) _nahoda = nahoda;
        }

        @Override protected void engineInit(SecureRandom nahoda) { throw new IllegalStateException("treba KeyGenParameterSpec"); }

        @Override protected void engineInit(int velkost, SecureRandom nahoda) { engineInit(nahoda); }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] b = new byte[32];
            _nahoda.nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            KLUCE.put(_alias, k);
            return k;
        }
    }

    public static final class Ulozisko extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] heslo) { return KLUCE.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KLUCE.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key k, char[] heslo, Certificate[] r) { KLUCE.put(alias, (SecretKey) k); }
        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] r) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KLUCE.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KLUCE.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KLUCE.containsKey(alias); }
        @Override public int engineSize() { return KLUCE.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KLUCE.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream out, char[] heslo) { }
        @Override public void engineLoad(InputStream in, char[] heslo) { }
    }
}
