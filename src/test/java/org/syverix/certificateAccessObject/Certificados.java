/*
 * Builds EC key pairs with self-signed X.509 certificates through Bouncy Castle and saves entries
 * in new PKCS#12 files. The tests use crear for certificates and guardar for the files that back
 * the stores or are loaded directly.
 */
package org.syverix.certificateAccessObject;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificados autofirmados creados durante las pruebas.
 */
public final class Certificados {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000; it is a long, so desde × DIA is computed in long
     * arithmetic, for example 60 × DIA = 5,184,000,000.
     */
    private static final long DIA = 86_400_000L;

    /**
     * Crea un certificado con su clave, válido desde hace <code>desde</code>
     * días hasta dentro de <code>hasta</code> días.
     */
    public static KeyStore.PrivateKeyEntry crear(String sujeto, int desde, int hasta) throws Exception {
        KeyPair par = KeyPairGenerator.getInstance("EC").generateKeyPair();
        long ahora = System.currentTimeMillis();
        X500Name nombre = new X500Name(sujeto);
        // Issuer equals subject and the certificate is signed with its own private key; the serial
        // number is the current time in milliseconds.
        Certificate certificado = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                nombre, BigInteger.valueOf(ahora), new Date(ahora - desde * DIA), new Date(ahora + hasta * DIA),
                nombre, par.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(par.getPrivate())));
        // The chain holds only the certificate itself.
        return new KeyStore.PrivateKeyEntry(par.getPrivate(), new Certificate[] {certificado});
    }

    /**
     * Guarda la entrada en un fichero PKCS#12 nuevo con la contraseña indicada.
     */
    public static String guardar(Path fichero, String alias, KeyStore.Entry entrada, String clave) throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store, which setEntry and store need first.
        almacen.load(null, null);
        // Only key entries get a password; trusted-certificate entries have no key to protect.
        almacen.setEntry(alias, entrada, entrada instanceof KeyStore.PrivateKeyEntry
                ? new KeyStore.PasswordProtection(clave.toCharArray()) : null);
        try (OutputStream salida = Files.newOutputStream(fichero)) {
            // The file password is the same as the key password.
            almacen.store(salida, clave.toCharArray());
        }
        return fichero.toString();
    }
}
