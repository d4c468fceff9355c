package cash.yourphone.revision.sinroot.poc;

/**
 * Reglas de la publicidad del software: enlace de destino y cuándo se muestra cada canal
 * (tarjeta fija, línea tras una lectura, sección de la configuración y ventana).
 */
final class Publi {
    private Publi() {}

    /** Puntos de origen del enlace (utm_medium). */
    static final String TARJETA = "tarjeta";
    static final String LECTURA = "lectura";
    static final String VENTANA = "ventana";
    static final String CONFIGURACION = "configuracion";

    /** Cuántas lecturas completadas esperamos antes de ofrecer la ventana. */
    static final int LECTURA_MINIMA_VENTANA = 2;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DIA = 86_400_000L;
    /** Tiempo mínimo entre dos ventanas. */
    static final long VENTANA_ESPERA_MS = DIA;

    /**
     * Any language other than "es", including null, gets the second page.
     */
    static String base(String idioma) {
        return "es".equals(idioma)
                ? "https://ejemplo.example/software.php"
                : "https://ejemplo.example/saas.php";
    }

    static String url(String idioma, String punto) {
        // The origin is appended without URL encoding, so it must stay one of the plain lowercase
        // constants above.
        return base(idioma) + "?utm_source=app&utm_medium=" + punto + "&utm_campaign=apk_saas";
    }

    static boolean lineaVisible(boolean oculto) {
        return !oculto;
    }

    static boolean marcaCuentaPrevia(boolean vinculada, boolean activa) {
        return vinculada || activa;
    }

    static boolean seccionVisible(boolean sinAnuncios) {
        return !sinAnuncios;
    }

    static boolean sinAnuncios(boolean premium, boolean privilegio) {
        return premium || privilegio;
    }

    /** La tarjeta sigue oculta siete días después de cerrarla. */
    static final long TARJETA_OCULTA_MS = 7 * DIA;

    /**
     * A true first flag always hides the card. A timestamp of 0 means never closed, and a clock
     * earlier than the close time shows the card again. Closed at T, it reappears at T +
     * 604,800,000.
     */
    static boolean tarjetaVisible(boolean cerrada, long cerradaEn, long ahora) {
        if (cerrada) return false;
        return cerradaEn <= 0 || ahora - cerradaEn >= TARJETA_OCULTA_MS
                || ahora < cerradaEn;
    }

    static boolean ventanaPosible(boolean pantallaActivaYVisible, boolean otroDialogo) {
        return pantallaActivaYVisible && !otroDialogo;
    }

    static boolean ventanaToca(boolean sinAnuncios, int lecturas, long ultimaEn, long ahora,
                               boolean posible) {
        if (sinAnuncios || !posible) return false;
        // The count includes the reading that just finished, so the second completed reading is
        // the first that can qualify.
        if (lecturas < LECTURA_MINIMA_VENTANA) return false;
        // Unlike the card, a clock set back before the last window suppresses the window. With
        // ultimaEn 1,000, it shows again from ahora 86,401,000.
        if (ultimaEn > 0 && ahora < ultimaEn) return false;
        return ultimaEn <= 0 || ahora - ultimaEn >= VENTANA_ESPERA_MS;
    }
}
