package cash.yourphone.revision.sinroot.poc;

// Reintento.java — backoff por código HTTP. Puro Java, sin Android.
final class Reintento {
  private Reintento() {}

  static final String PENDIENTE = "pendiente", ESPERA = "espera", RECHAZADA = "rechazada", SESION = "sesion", REENVIAR_V1 = "reenviar_v1", RED = "red", ENVIADA = "enviada", V1 = "v1";
  static final int TOPE = 7;
  static final long TOPE_ESPERA_MS = 14L * 24 * 3600 * 1000;
  static final long ESPERA_MS = 60L * 60 * 1000;
  private static final long[] ESPERAS_MS = { 60_000, 600_000, 3_600_000, 21_600_000, 86_400_000 };

  /* Espera tras el intento n-ésimo (1-based). */
  static long espera(int intentos) {
    if (intentos <= 0) return 0;
    // Clamped at the last step: 1→1 min, 2→10 min, 3→1 h, 4→6 h, 5 or more→24 h.
    return ESPERAS_MS[Math.min(intentos, ESPERAS_MS.length) - 1];
  }

  static boolean toca(int intentos, long ultimoMs, long ahoraMs) {
    // After 7 counted attempts the message is never retried from here.
    if (intentos >= TOPE) return false;
    if(ultimoMs<=0) return true;   // sin marca: se intenta ya
    // Nunca menos de 1 min entre intentos.
    return (ahoraMs - ultimoMs) >= Math.max(espera(intentos), ESPERAS_MS[0]);
  }

  static String clasificar(int status, String errorCode, int version) {
    if (status == 0) return RED;
    if (status == 401) return SESION;
    if (status == 429) return ESPERA;
    // Must stay before the generic 422 rejection, or a version 2 or higher would never fall back
    // to REENVIAR_V1.
    if (status == 422 && "unsupported_version".equals(errorCode))
      return version >= 2 ? REENVIAR_V1 : RECHAZADA;
    // Permanentes: el mensaje no mejora reintentándolo.
    if (status == 400 || status == 403 || status == 409 || status == 413 || status == 422) return RECHAZADA;
    if (status == 404 && "not_found".equals(errorCode)) return RECHAZADA;
    return PENDIENTE; // 5xx y resto: reintentar con backoff
  }
  // Variante del borde: 404 not_found, 409 device_left (solo con borde) y 429
  // pasan a ESPERA; el resto se clasifica como de costumbre.
  static String clasificar(int status, String errorCode, int version, boolean borde) {
    // Runs before delegating because the base classification rejects 404 not_found and any 409;
    // 404 not_found waits even without borde.
    if (status == 404 && "not_found".equals(errorCode))
      return ESPERA;
    if (borde && status == 409 && "device_left".equals(errorCode))
      return ESPERA;
    if (status == 429) return ESPERA;
    return clasificar(status, errorCode, version);
  }

  /* Estado a partir del acuse del borde: con acuse, ENVIADA o V1 según la
   * versión; sin acuse, según el código de error. */
  static String deRespuesta(boolean guardada, boolean duplicada, String errorCode, int version) {
    // An acknowledgement wins over any error code. version 2 or more gives ENVIADA, otherwise
    // V1.
    if (guardada || duplicada) return version >= 2 ? ENVIADA : V1;
    if ("unsupported_version".equals(errorCode)) return version >= 2 ? REENVIAR_V1 : RECHAZADA;
    if ("rate_limited".equals(errorCode)) return ESPERA;
    // Any other non-empty code is permanent, so unknown codes are rejected rather than retried.
    if (errorCode != null && !errorCode.isEmpty() && !errorCode.equals("feature_unavailable")
        && !errorCode.equals("rate_limited") && !errorCode.equals("unavailable")) return RECHAZADA;
    return PENDIENTE; // sin error, feature_unavailable o unavailable
  }

  /* ¿El estado marca la hora del último intento? Pendiente, red y espera.
   * Los finales no. */
  static boolean marcaHora(String estado) { return cuenta(estado) || RED.equals(estado) || ESPERA.equals(estado); }

  /* ¿El estado cuenta como intento? Solo pendiente; red/espera no. */
  static boolean cuenta(String estado) { return PENDIENTE.equals(estado); }

  /* Final local: no se vuelve a intentar desde el dispositivo. */
  static boolean esFinal(String estado) {
    return ENVIADA.equals(estado) || V1.equals(estado) || RECHAZADA.equals(estado);
  }

  /* ESPERA: se deja de intentar pasado el techo de 14 días desde el inicio
   * de la espera; si no, se reintenta cada hora. */
  static boolean tocaEspera(long ultimoMs, long inicioEsperaMs, long ahoraMs) {
    // inicioEsperaMs 0 or less disables the ceiling. The bound is strict: at exactly 14 days
    // (1,209,600,000 ms) a try is still allowed. TOPE is not checked here.
    if (inicioEsperaMs > 0 && (ahoraMs - inicioEsperaMs) > TOPE_ESPERA_MS) return false;
    if (ultimoMs <= 0) return true;   // sin marca: se intenta ya
    return (ahoraMs - ultimoMs) >= ESPERA_MS;
  }
}
