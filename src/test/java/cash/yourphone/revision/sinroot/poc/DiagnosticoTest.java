/*
 * Checks Diagnostico.leer against canned tool output: herramientas turns a map keyed by "tool
 * arguments" into an Ejecutor, while plist and componente build the property lists the tools would
 * print. The first test reads a repair report and an enrolled MDM; the second reads a supervised
 * device, a run with no answers and a run with no time left, checking the parsed Resultado each
 * time.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import suplentes.Usb;

/** Rules of the longer diagnostic (DIAGNÓSTICO card): repair report, MDM and the time budget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Usb.Gestor.class, Usb.Conexion.class}) // mismo sandbox que LecturaTest
public class DiagnosticoTest {

    /** Herramientas que responden por "herramienta argumentos"; lo demás no da salida. */
    private static Diagnostico.Ejecutor herramientas(Map<String, String> r) {
        // The seconds argument is ignored; a call whose key is not in the map yields empty output.
        return (binario, segundos, args) -> {
            // Keeps the file name without its first three and last seven characters, so
            // "/d/abcNAME1234567" looks up "NAME" followed by the joined arguments.
            String nombre = binario.substring(binario.lastIndexOf('/') + 4, binario.length() - 7);
            return r.getOrDefault(nombre + " " + String.join(" ", args), "");
        };
    }

    private static String plist(String valor) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">" + valor + "</plist>\n";
    }

    private static String componente(String nombre) {
        // One component entry; only its Name matters to these tests.
        return "<dict><key>Name</key><string>" + nombre + "</string><key>State</key><string>x</string></dict>";
    }

    @Test
    public void informeDeReparacionesYMdmInscrito() {
        Map<String, String> r = new HashMap<>();
        r.put("ideviceinfo -q com.apple.corerepair -k RepairReport -x", plist("<dict>"
                + "<key>RepairHistory</key><array>" + componente("Battery") + "</array>"
                + "<key>IssueComponents</key><array>" + componente("Display") + componente("Rear Glass") + "</array>"
                + "<key>UnsealedComponents</key><array>" + componente("Rear Glass") + "</array></dict>"));
        r.put("mcinstall GetCloudConfiguration", plist("<dict><key>CloudConfiguration</key><dict>"
                + "<key>ConfigurationURL</key><string>https://mdm.example/enroll</string>"
                + "<key>OrganizationName</key><string>  Tienda Corp </string></dict>"
                + "<key>Status</key><string>Acknowledged</string></dict>"));
        r.put("mcinstall GetProfileList", plist("<dict><key>ProfileMetadata</key><dict/>"
                + "<key>Status</key><string>Acknowledged</string></dict>"));
        // The last argument is the time budget; 45_000 lets the readings run, while the 0 used
        // later makes them skipped.
        Diagnostico.Resultado d = Diagnostico.leer(herramientas(r), "/lib", "iPhone14,5", 45_000);
        assertTrue(d.informeLeido);
        assertTrue(d.piezas.get("bateria").reparacionDeclarada);
        // The battery is only in RepairHistory, so it counts as a declared repair but not as an
        // issue.
        assertFalse(d.piezas.get("bateria").incidencia());
        assertTrue(d.piezas.get("pantalla").incidencia());
        // Un nombre que no se conoce es una pieza propia, la misma en las dos listas.
        assertEquals("Rear Glass", d.piezas.get("otro_1").nombre);
        assertFalse(d.piezas.containsKey("otro_2"));
        assertEquals(1, d.reparaciones());
        assertEquals(2, d.incidencias());
        // A ConfigurationURL gives "si"; the organization name comes back trimmed, and an empty
        // ProfileMetadata counts as 0 profiles.
        assertEquals("si", d.mdmEstado());
        assertEquals("Tienda Corp", d.organizacion);
        assertEquals(Integer.valueOf(0), d.perfiles);
    }

    @Test
    public void mdmSupervisadoNoLeidoYSinTiempo() {
        Map<String, String> r = new HashMap<>();
        r.put("mcinstall GetCloudConfiguration", plist("<dict><key>CloudConfiguration</key><dict>"
                + "<key>IsSupervised</key><true/></dict><key>Status</key><string>Acknowledged</string></dict>"));
        r.put("mcinstall GetProfileList", plist("<dict><key>ProfileMetadata</key><dict><key>com.example.wifi</key>"
                + "<dict/></dict><key>Status</key><string>Acknowledged</string></dict>"));
        Diagnostico.Resultado d = Diagnostico.leer(herramientas(r), "/lib", "iPhone14,5", 45_000);
        // IsSupervised true without a URL gives "revisar"; one key under ProfileMetadata counts as
        // one profile.
        assertEquals("revisar", d.mdmEstado());
        assertEquals("Supervisi\u00f3n detectada", d.textoMdm());
        assertEquals(Integer.valueOf(1), d.perfiles);
        // Sin respuestas, nada pasa por limpio: ni MDM "no" ni informe leído.
        d = Diagnostico.leer(herramientas(new HashMap<>()), "/lib", "iPhone14,5", 45_000);
        // With no answers MDM stays unread and the unread readings are listed in fallidas.
        assertEquals("no_leido", d.mdmEstado());
        assertEquals("No determinado", d.textoMdm());
        assertFalse(d.informeLeido);
        assertTrue(d.fallidas.toString(), d.fallidas.contains("Informe de reparaciones")
                && d.fallidas.contains("MDM (configuraci\u00f3n)") && d.fallidas.contains("MDM (perfiles)"));
        // Agotado el tiempo, lo que queda se omite y consta como sin datos.
        d = Diagnostico.leer(herramientas(r), "/lib", "iPhone14,5", 0);
        assertEquals("no_leido", d.mdmEstado());
        assertTrue(d.fallidas.toString(), d.fallidas.contains("panel") && d.fallidas.contains("battery")
                && d.fallidas.contains("M\u00f3dulos del equipo"));
    }
}
