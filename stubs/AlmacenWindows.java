/*
 * Sustituto, fuera de Windows, de los almacenes de certificados de Windows: un
 * proveedor java.security con los KeyStore "Windows-MY" y "Windows-ROOT", cada
 * uno respaldado por el fichero PKCS#12 de la propiedad del sistema windows.my o
 * windows.root (su contraseña en windows.my.clave o windows.root.clave). Sin
 * fichero, el almacén queda vacío. Se registra con stubs/almacen.security.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

public final class AlmacenWindows extends Provider {

    private static final long serialVersionUID = 1L;

    public AlmacenWindows() {
        super("AlmacenWindows", "1.0", "Sustituto de los almacenes Windows-MY y Windows-ROOT");
        put("KeyStore.Windows-MY", Personal.class.getName());
        put("KeyStore.Windows-ROOT", Raiz.class.getName());
    }

    public static final class Personal extends Almacen {
        public Personal() {
            super("windows.my");
        }
    }

    public static final class Raiz extends Almacen {
        public Raiz() {
            super("windows.root");
        }
    }

    /**
     * Almacén PKCS#12 que se carga desde el fichero de su propiedad y, como el
     * de Windows, no pide contraseña para las claves.
     */
    static class Almacen extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {

        private final String propiedad;

        Almacen(String propiedad) {
            this.propiedad = propiedad;
        }

        private char[] clave() {
            return System.getProperty(propiedad + ".clave", "").toCharArray();
        }

        @Override
        public void engineLoad(InputStream entrada, char[] clave)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            String fichero = System.getProperty(propiedad);
            if (entrada != null || fichero == null) {
                super.engineLoad(entrada, clave);
                return;
            }
            try (InputStream fis = new FileInputStream(fichero)) {
                super.engineLoad(fis, clave());
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] clave) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            // A non-null password is passed on and must match the file's. Windows-MY ignores the
            // password given here.
            return super.engineGetKey(alias, clave == null ? clave() : clave);
        }
    }
}
