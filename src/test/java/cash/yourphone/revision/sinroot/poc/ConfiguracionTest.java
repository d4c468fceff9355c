/*
 * Tests PantallaConfiguracion as opened from Principal's ⚙, and the screens and windows it shares
 * state with. Language choice recreates the open screens. The What's New window follows the
 * installed version code and the update time. The software ads appear on Principal and in
 * Configuración until an account is linked. preparar resets the served version to "1.0" and closes
 * static windows so that no update question or earlier dialog covers these screens. Helpers tap by
 * translated text and open the next screen from the Intent the tapped one started.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import suplentes.Actualizaciones;
import suplentes.Entorno;
import suplentes.Revisor;
import suplentes.Usb;

/** Configuración from Principal's ⚙: settings, language, what's new and the software ads. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    @Before
    public void preparar() {
        // Every expected text comes from Idioma.t, so the language is initialised before anything
        // is checked.
        Idioma.init(Entorno.preparar());
        Revisor.reiniciar();
        Actualizaciones.reiniciar();
        // Nada más nuevo que lo instalado: ninguna pregunta de actualización tapa estas pantallas.
        Actualizaciones.estado().version = "1.0";
        // Ventanas que otra prueba dejó abiertas en este mismo proceso.
        Actualizacion.cerrarDialogo();
        NovedadesUi.cerrarSinMarcar();
        PubliUi.cerrarVentana(false);
    }

    private static View raiz(Activity a) { return a.getWindow().getDecorView(); }

    private static List<String> textos(Activity a) { return Pruebas.textos(raiz(a)); }

    /** Toca el texto en la pantalla y abre, con su Intent, la pantalla que esta pidió. */
    private static <T extends Activity> ActivityController<T> abrir(Activity desde, String texto, Class<T> cls) {
        // Pruebas.siguiente builds the requested screen from the Intent that the tapped screen
        // started.
        Pruebas.tocar(raiz(desde), texto);
        return Pruebas.siguiente(desde, cls);
    }

    private static Intent navegador(Activity a, String texto) {
        Pruebas.tocar(raiz(a), texto);
        return Pruebas.navegador(a);
    }

    @Test
    public void configuracionDesdePrincipal() {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        ActivityController<PantallaConfiguracion> cc = abrir(p, "⚙", PantallaConfiguracion.class);
        PantallaConfiguracion c = cc.get();
        List<String> t = textos(c);
        for (String k : new String[]{"Configuración", "CUENTA", "Vincular mi negocio", "IMPRESORA",
                "Sin impresora guardada.", "Configurar la impresora", "AJUSTES", "ACTUALIZACIONES",
                "Buscar actualización", "Novedades", "AYUDA", "Cómo conectar el iPhone", "Escribir a soporte"}) {
            // Help entries carry a "▸ " prefix while collapsed, so each label is accepted with or
            // without it.
            assertTrue(k + " en " + t, t.contains(Idioma.t(k)) || t.contains("▸ " + Idioma.t(k)));
        }
        assertTrue(t.contains(Idioma.t("Idioma") + ": " + Idioma.t("Automático (idioma del teléfono)")));
        // The version string shown is "1.4".
        assertTrue(t.contains(Idioma.t("Versión instalada: ") + "1.4"));
        assertTrue(t.contains(Idioma.t("¿Necesitas ayuda de una persona? Escríbenos a ") + PantallaConfiguracion.SOPORTE_CORREO));

        // La ayuda se despliega al tocarla.
        Pruebas.tocar(raiz(c), "▸ " + Idioma.t("MDM"));
        // An expanded help entry shows "▾ " instead of "▸ ".
        assertTrue(textos(c).contains("▾ " + Idioma.t("MDM")));

        // "Abrir la app al conectar un iPhone" habilita el alias .AlConectar en PackageManager.
        PackageManager pm = c.getPackageManager();
        // The switch works by enabling or disabling this activity alias, so the test reads its
        // state straight from PackageManager.
        ComponentName alias = new ComponentName(c, c.getPackageName() + ".AlConectar");
        Switch alConectar = (Switch) Pruebas.vista(raiz(c), Idioma.t("Abrir la app al conectar un iPhone"));
        assertFalse(alConectar.isChecked());
        alConectar.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        // The switch is found again after pause and resume, which show that it reflects the alias
        // state and not a value held in the view.
        cc.pause().resume();
        alConectar = (Switch) Pruebas.vista(raiz(c), Idioma.t("Abrir la app al conectar un iPhone"));
        assertTrue(alConectar.isChecked());
        alConectar.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));

        // El interruptor de la búsqueda automática.
        Switch auto = (Switch) Pruebas.vista(raiz(c), Idioma.t("Buscar actualizaciones al abrir"));
        assertTrue(auto.isChecked());
        auto.performClick();
        // Turning the switch off is stored and read back through Actualizacion.automatica.
        assertFalse(Actualizacion.automatica(c));

        // La impresora se configura en su pantalla.
        abrir(c, Idioma.t("Configurar la impresora"), PantallaImpresora.class);

        // Soporte: el correo con la dirección; sin app de correo, la dirección queda copiada.
        Pruebas.tocar(raiz(c), Idioma.t("Escribir a soporte"));
        Intent correo = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, correo.getAction());
        assertEquals("mailto:", correo.getDataString());
        assertArrayEquals(new String[]{PantallaConfiguracion.SOPORTE_CORREO}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // With checkActivities on, starting an activity that nothing handles fails as it would on
        // a phone without a mail app, which drives the fallback to the clipboard and a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Pruebas.tocar(raiz(c), Idioma.t("Escribir a soporte"));
        ClipboardManager portapapeles = c.getSystemService(ClipboardManager.class);
        assertEquals(PantallaConfiguracion.SOPORTE_CORREO, portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Idioma.t("No hay una app de correo. Copié la dirección al portapapeles."), ShadowToast.getTextOfLatestToast());
        // Turned off again so that later starts in this test are only recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Con el negocio vinculado, la sección de cuenta lo dice y ofrece desvincular.
        Pruebas.conSesion(c);
        // Pause and resume make the account section reread the linked session.
        cc.pause().resume();
        t = textos(c);
        assertTrue(t.toString(), t.contains(Idioma.t("Negocio vinculado")));
        assertTrue(t.contains(Idioma.t("Desvincular")));
        assertFalse(t.contains(Idioma.t("Vincular mi negocio")));
    }

    /** Elige un idioma en el diálogo de Configuración, que rehace la pantalla. */
    private static void elegir(ActivityController<PantallaConfiguracion> cc, String actual, String nuevo) {
        // Taps the language row, finds the dialog by its "Automático" item, picks the new language
        // by its list position and waits for the recreated screen to show it.
        Pruebas.tocar(raiz(cc.get()), Idioma.t("Idioma") + ": " + Idioma.t(actual));
        AlertDialog d = Pruebas.dialogoCon(Idioma.t("Automático (idioma del teléfono)"));
        // indexOf gives -1 if the language name is not among the items, so the name must match the
        // translated label exactly.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(Idioma.t(nuevo)));
        Pruebas.esperar(() -> textos(cc.get()).contains(Idioma.t("Idioma") + ": " + Idioma.t(nuevo)));
    }

    @Test
    public void idiomaRehaceLasPantallas() {
        // The default locale is saved and restored in finally, so other tests in the process see
        // the locale they started with.
        Locale sistema = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            ActivityController<Principal> pc = Robolectric.buildActivity(Principal.class).setup();
            ActivityController<PantallaConfiguracion> cc = abrir(pc.get(), "⚙", PantallaConfiguracion.class);
            pc.pause().stop();
            // Principal's read-button text in the starting language, kept to prove it disappears
            // once the language changes.
            String lee = Idioma.t("LEER IPHONE");

            elegir(cc, "Automático (idioma del teléfono)", "Português");
            assertEquals("pt", Idioma.actual());
            List<String> t = textos(cc.get());
            assertTrue(t.toString(), t.contains(Idioma.t("Configuración")) && t.contains(Idioma.t("CUENTA")));
            // The untranslated Spanish heading must be gone, showing that the screen was rebuilt
            // with Portuguese texts.
            assertFalse(t.contains("CUENTA"));
            // Principal, al volver, se rehace en portugués.
            pc.restart().start().resume();
            Pruebas.esperar(() -> textos(pc.get()).contains(Idioma.t("LEER IPHONE")));
            assertFalse(textos(pc.get()).contains(lee));

            elegir(cc, "Português", "English");
            assertEquals("en", Idioma.actual());
            assertTrue(textos(cc.get()).contains(Idioma.t("CUENTA")));
            assertFalse(textos(cc.get()).contains("CUENTA"));

            // Automático sigue al idioma del teléfono.
            Locale.setDefault(new Locale("es", "PE"));
            elegir(cc, "English", "Automático (idioma del teléfono)");
            assertEquals(Idioma.AUTO, Idioma.elegido());
            t = textos(cc.get());
            assertTrue(t.toString(), t.contains("Configuración") && t.contains("CUENTA"));
        } finally {
            Locale.setDefault(sistema);
        }
    }

    @Test
    public void novedadesTrasActualizarYRegistroEntero() {
        // Instalada la 1.2 desde cero: no hay novedades que mostrar.
        PackageInfo pi = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // With version code 102 and no update time, the app counts as a fresh install and shows no
        // What's New window.
        pi.setLongVersionCode(102);
        pi.versionName = "1.2-poc";
        String titulo = Idioma.t("Novedades de esta versión");
        Robolectric.buildActivity(Principal.class).setup();
        assertNull(Pruebas.dialogoCon(titulo));

        // Actualizada a la 1.4: la ventana sale una vez, con lo de la 1.4.
        pi.setLongVersionCode(104);
        pi.versionName = "1.4-poc";
        // Setting an update time together with version code 104 makes the app count as updated, so
        // the window lists only what is new in 1.4.
        pi.lastUpdateTime = System.currentTimeMillis();
        Robolectric.buildActivity(Principal.class).setup();
        AlertDialog d = Pruebas.dialogoCon(titulo);
        List<String> t = Pruebas.textos(d.getWindow().getDecorView());
        assertTrue(t.contains(Idioma.p("Versión {v}", "v", "1.4")));
        assertFalse(t.contains(Idioma.p("Versión {v}", "v", "1.2")));
        // Accepting marks the window as seen, so neither the same nor a new Principal shows it
        // again.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Pruebas.dialogoCon(titulo));
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        assertNull(Pruebas.dialogoCon(titulo));

        // Configuración > Novedades: el registro entero, de la más nueva a la más vieja.
        PantallaConfiguracion c = abrir(p, "⚙", PantallaConfiguracion.class).get();
        t = textos(abrir(c, Idioma.t("Novedades"), PantallaNovedades.class).get());
        int antes = -1;
        // Each version must be found after the previous one: the full log runs from newest to
        // oldest.
        for (String v : new String[]{"1.4", "1.2", "1.0", "0.90", "0.75", "0.60", "0.50"}) {
            int i = t.indexOf(Idioma.p("Versión {v}", "v", v));
            assertTrue(v + " en " + t, i > antes);
            antes = i;
        }
        // Every point of the newest entry, in the current language, is shown with its bullet.
        for (String punto : NovedadesUi.todas(c).get(0).puntos(Idioma.actual())) assertTrue(t.contains("•  " + punto));
    }

    /** Principal al frente, con el foco de su ventana como se lo da Android al mostrarla. */
    private static Principal principal() {
        return Robolectric.buildActivity(Principal.class).setup().windowFocusChanged(true).get();
    }

    /** Lee el iPhone del suplente desde Principal y espera a que la lectura termine entera. */
    private static void leer(Principal p, String boton) {
        // Counts finished reads through "lecturas_completas" and waits until the count rises, so
        // the read has ended entirely and not just started.
        SharedPreferences ajustes = Actualizacion.ajustes(p);
        int antes = ajustes.getInt("lecturas_completas", 0);
        Pruebas.tocar(raiz(p), Idioma.t(boton));
        Pruebas.esperar(() -> ajustes.getInt("lecturas_completas", 0) > antes);
    }

    @Test
    @Config(shadows = {Usb.Gestor.class, Usb.Conexion.class})
    public void publicidadDelSoftwareHastaVincular() {
        String tarjeta = Idioma.t("Tu negocio de iPhones, en orden");
        String linea = Idioma.t("Guarda este equipo en tu inventario: prueba Your Phone Is Cash gratis.");
        String ventana = Idioma.t("¿Compras y vendes iPhones?");
        SharedPreferences ajustes = Actualizacion.ajustes(RuntimeEnvironment.getApplication());

        // La tarjeta de Principal abre su enlace; ✕ la esconde siete días.
        Usb.conectar();
        Principal p = principal();
        assertTrue(textos(p).contains(tarjeta));
        assertEquals(Publi.url(Idioma.actual(), Publi.TARJETA), navegador(p, Idioma.t("Prueba gratis")).getDataString());
        Pruebas.tocar(raiz(p), "✕");
        assertFalse(textos(p).contains(tarjeta));
        assertFalse(textos(principal()).contains(tarjeta));
        // Putting the close time exactly TARJETA_OCULTA_MS in the past ends the seven-day hiding,
        // so the card returns.
        ajustes.edit().putLong("publi_tarjeta_cerrada", System.currentTimeMillis() - Publi.TARJETA_OCULTA_MS).commit();
        p = principal();
        assertTrue(textos(p).contains(tarjeta));

        // Tras una lectura, la línea; la ventana desde la segunda, una vez al día.
        leer(p, "LEER IPHONE");
        assertTrue(textos(p).contains(linea));
        assertNull(Pruebas.dialogoCon(ventana));
        assertEquals(Publi.url(Idioma.actual(), Publi.LECTURA), navegador(p, Idioma.t("Prueba gratis")).getDataString());
        leer(p, "LEER OTRA VEZ");
        // The second read shows the window, and accepting it opens the link for the window
        // placement.
        Pruebas.dialogoCon(ventana).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Publi.url(Idioma.actual(), Publi.VENTANA), shadowOf(p).getNextStartedActivity().getDataString());
        leer(p, "LEER OTRA VEZ");
        // A third read on the same day does not show the window again.
        assertNull(Pruebas.dialogoCon(ventana));

        // La sección de Configuración.
        PantallaConfiguracion c = abrir(p, "⚙", PantallaConfiguracion.class).get();
        assertTrue(textos(c).contains(Idioma.t("SOFTWARE PARA TU NEGOCIO")));
        assertEquals(Publi.url(Idioma.actual(), Publi.CONFIGURACION), navegador(c, Idioma.t("Prueba gratis")).getDataString());

        // Vinculada una vez, ningún anuncio vuelve, ni después de desvincular.
        Cuenta cuenta = Pruebas.conSesion(c);
        // Linking and then signing out still hides every ad, even with the window's last-shown
        // time cleared.
        cuenta.salir();
        ajustes.edit().remove("publi_ventana_ultima").commit();
        p = principal();
        assertFalse(textos(p).contains(tarjeta));
        leer(p, "LEER IPHONE");
        assertFalse(textos(p).contains(linea));
        assertNull(Pruebas.dialogoCon(ventana));
        // A Configuración built afresh, with no tap from Principal, no longer has the software
        // section either.
        assertFalse(textos(Robolectric.buildActivity(PantallaConfiguracion.class).setup().get())
                .contains(Idioma.t("SOFTWARE PARA TU NEGOCIO")));
    }
}
