/*
 * Tests Cao with self-signed certificates built by Certificados. The Windows stores are backed by
 * PKCS#12 files named in the windows.my and windows.root properties, and the current directory is
 * a temporary folder holding two certificate files and one text file. The set-up runs once, before
 * any test, because the stores and the directory have to be ready before the classes load.
 */
package org.syverix.certificateAccessObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaoTest {

    @TempDir
    static Path carpeta;

    /**
     * Cao lee sus almacenes al cargarse: se preparan antes, con el directorio
     * actual en una carpeta temporal.
     */
    @BeforeAll
    static void prepararAlmacenes() throws Exception {
        // A key entry with alias personal, stored with password clave; guardar returns the file
        // path used as the property value.
        System.setProperty("windows.my", Certificados.guardar(carpeta.resolve("my.p12"), "personal",
                Certificados.crear("C=ES, O=ACCV, SERIALNUMBER=12345678Z, CN=PERSONAL", 1, 30), "clave"));
        // AlmacenWindows reads this password both to open the file and to recover keys requested
        // without one.
        System.setProperty("windows.my.clave", "clave");
        // The root store holds only a trusted certificate with no private key, so guardar stores
        // it without entry protection.
        System.setProperty("windows.root", Certificados.guardar(carpeta.resolve("root.p12"), "raiz",
                new KeyStore.TrustedCertificateEntry(Certificados.crear("CN=RAIZ", 1, 30).getCertificate()), "clave"));
        System.setProperty("windows.root.clave", "clave");
        // DER-encoded certificates; the upper-case .CRT extension and the text file check which
        // files the repository listing takes in and which it leaves out.
        Files.write(carpeta.resolve("uno.cer"), Certificados.crear("CN=UNO", 1, 30).getCertificate().getEncoded());
        Files.write(carpeta.resolve("dos.CRT"), Certificados.crear("CN=DOS", 1, 30).getCertificate().getEncoded());
        Files.writeString(carpeta.resolve("notas.txt"), "no es un certificado");
        // Set last, because Fao.DIRECTORIO_ACTUAL reads user.dir only once, when Fao is
        // initialised.
        System.setProperty("user.dir", carpeta.toString());
    }

    @Test
    void certificadoDesdeFicheroPkcs12() throws Exception {
        // A single self-signed certificate, so its chain has one element.
        Cao cao = new Cao(Certificados.guardar(carpeta.resolve("firma.pfx"), "firma",
                Certificados.crear("C=ES, O=ACCV, CN=FIRMA", 1, 30), "secreto"), "secreto");
        assertEquals("firma", cao.alias());
        assertNotNull(cao.cogerPrivateKey());
        assertEquals(1, cao.cogerChain().length);
        assertEquals(List.of("firma"), cao.listarFichero());
    }

    @Test
    void comprobacionesYDatosDelTitularSegunEmisor() throws Exception {
        // The identifier comes from SERIALNUMBER, 12345678Z, and the issuer from O.
        Cao accv = certificado("C=ES, O=ACCV, SERIALNUMBER=12345678Z, CN=MARIA GARCIA", 30);
        assertTrue(accv.esCertificadoValido());
        assertEquals(List.of("MARIA GARCIA", "12345678Z", "ACCV"), datos(accv));

        // With no SERIALNUMBER, the identifier A12345678 is expected to come from the CIF in CN.
        Cao fnmt = certificado("C=ES, O=FNMT, OU=CERES, CN=EMPRESA - CIF A12345678", 30);
        assertTrue(fnmt.esCertificadoValido());
        assertEquals(List.of("EMPRESA - CIF A12345678", "A12345678", "FNMT"), datos(fnmt));

        // For a seal the name is expected as CN plus " - CIF:" plus the serial number, and the
        // issuer as OU.
        Cao sello = certificado("C=ES, O=AYUNTAMIENTO, OU=SELLO ELECTRONICO, SERIALNUMBER=P4600000A, CN=REGISTRO", 30);
        assertTrue(sello.esCertificadoValido());
        assertEquals(List.of("REGISTRO - CIF:P4600000A", "P4600000A", "SELLO ELECTRONICO"), datos(sello));

        // An unrecognised O gives an invalid certificate and three empty strings.
        Cao otro = certificado("C=ES, O=OTRA, SERIALNUMBER=1, CN=OTRO", 30);
        assertFalse(otro.esCertificadoValido());
        assertEquals(List.of("", "", ""), datos(otro));

        // A value of -1 puts the end date one day in the past.
        Cao caducado = certificado("C=ES, O=ACCV, CN=CADUCADO", -1);
        assertTrue(caducado.esCertificadoCaducado());
        assertFalse(caducado.esCertificadoValido());
    }

    @Test
    void almacenesDeWindowsDelDirectorioActualYTotal() throws Exception {
        assertEquals(List.of("personal"), Cao.listarWindows());
        assertEquals(List.of("raiz"), Cao.listarRoot());
        Cao personal = new Cao("personal");
        assertNotNull(personal.cogerPrivateKey());
        assertEquals(1, personal.cogerChain().length);
        assertEquals("PERSONAL", personal.nombre());
        // Repository entries are expected as lower-case subject names, in any order.
        assertEquals(Set.of("cn=uno", "cn=dos"), Set.copyOf(Cao.listarRepositorio()));
        assertEquals(Set.of("personal", "raiz", "cn=uno", "cn=dos"), Set.copyOf(Cao.listarTotal()));

        // After the clean-up, the combined list is expected to be empty.
        personal.limpiarAlmacenCertificadoTotal();
        assertEquals(List.of(), Cao.listarTotal());
    }

    private static Cao certificado(String sujeto, int dias) throws Exception {
        // Always valid since 60 days ago; dias sets the end date relative to now.
        return new Cao(Certificados.crear(sujeto, 60, dias).getCertificate());
    }

    private static List<String> datos(Cao cao) throws Exception {
        return List.of(cao.nombre(), cao.cogerIdentificador(), cao.emisor());
    }
}
