/*
 * Pure decision helpers for a repeated prefilled registration, fed the map the SaaS returns and
 * the prices read locally. The extractors (precioAceptado, statusDe, precioSaas, fechaSaas) pull
 * fields out of that map, and every price passes through normalizar so that comparisons are
 * between equal two-decimal strings. decidir turns the flags and prices into an Efecto, which
 * aviso, avisa and restaura then interpret. There is no state: every method is static and the
 * class cannot be instantiated.
 */
package cash.yourphone.revision.sinroot.poc;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lógica pura del alta prellenada repetida, separada del cliente SaaS y de la
 * interfaz para que las decisiones delicadas puedan probarse sin red ni Android.
 */
final class AltaRepetida {
    /** Qué hacer con el precio de compra tras una orden prellenada recibida. */
    enum Efecto { NINGUNO, RESTAURAR, RESTAURAR_Y_AVISAR, AVISAR }

    /** Tipo de aviso a mostrar. */
    enum Aviso { NINGUNO, PRECIO, OTRA_PERSONA }

    /**
     * Normaliza un importe a dos decimales ignorando comas y cualquier símbolo;
     * null si no se puede leer o queda fuera de rango.
     */
    static String normalizar(String v) {
        if (v == null) return null;
        try {
            // Commas are dropped first, then anything but digits and dots, so "$1,234.5" becomes
            // "1234.5" and is returned as "1234.50". A string left empty or with two dots makes
            // parseDouble throw, and the catch returns null.
            final double d = Double.parseDouble(v.replace(",", "").replaceAll("[^0-9.]", ""));
            // The range is 0.01 to 999999.99 inclusive, so "0.004" and "1000000" both give null.
            if (d < 0.01 || d > 999999.99) return null;
            // Locale.US keeps a dot as the decimal separator whatever the device locale, which the
            // equals comparison in decidir relies on.
            return String.format(Locale.US, "%.2f", d);
        } catch (Exception e) {
            return null;
        }
    }

    /** true si el SaaS indica en filled que precargó el precio de compra. */
    @SuppressWarnings("unchecked")
    static boolean precioAceptado(Map<String, Object> d) {
        Object filled = d == null ? null : d.get("filled");
        if (!(filled instanceof List)) return false;
        // Entries are compared through String.valueOf, so an element of any type whose text is
        // purchase_price counts.
        for (Object f : (List<Object>) filled)
            if ("purchase_price".equals(String.valueOf(f))) return true;
        return false;
    }

    /** Estado que regresó el SaaS, recortado; ausente o null da cadena vacía. */
    static String statusDe(Map<String, Object> d) {
        Object s = d == null ? null : d.get("status");
        return s == null ? "" : String.valueOf(s).trim();
    }

    /** Precio normalizado que regresó SaaS en esta sesión, si existe. */
    static String precioSaas(Map<String, Object> d) {
        Object p = d == null ? null : d.get("purchase_price");
        return p == null ? null : normalizar(String.valueOf(p));
    }

    /** Fecha de compra que regresó SaaS, solo si tiene la forma AAAA-MM-DD. */
    static String fechaSaas(Map<String, Object> d) {
        Object v = d == null ? null : d.get("purchase_date");
        String s = v == null ? "" : String.valueOf(v).trim();
        // Only the shape is checked, not whether the month or day exists; anything else, including
        // an absent key, gives null.
        return s.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ? s : null;
    }

    /** Importe normalizado con símbolo, o null si no es un precio representable. */
    static String formatoLocal(String v) {
        final String n = normalizar(v);
        if (n == null) return null;
        final double d = Double.parseDouble(n);
        // Whole amounts drop the decimals: "1234" gives "$1,234", while "1234.5" gives
        // "$1,234.50".
        final String s = d == Math.rint(d)
                ? String.format(Locale.US, "%,.0f", d)
                : String.format(Locale.US, "%,.2f", d);
        return "$" + s;
    }

    /**
     * Decide el efecto sobre el precio local. Sin flag o con resultado no se
     * hace nada, igual que si el precio esperado no es válido. Se lee el campo
     * y, si no sirve, el precio de la orden: sin lectura solo se avisa; si
     * coincide con el esperado se restaura, y si no, se restaura y se avisa.
     */
    static Efecto decidir(boolean flag, boolean resultado, String esperado,
                          String campo, String orden) {
        if (!flag || resultado) return Efecto.NINGUNO;
        final String e = normalizar(esperado);
        if (e == null) return Efecto.NINGUNO;
        // Example: esperado "1,500", campo "" and orden "1500" give e "1500.00" and an unreadable
        // campo, so leido is "1500.00" from the order and the result is RESTAURAR.
        String leido = normalizar(campo);
        if (leido == null) leido = normalizar(orden);
        // With both readings unreadable there is nothing to restore, so the result is only a
        // warning.
        if (leido == null) return Efecto.AVISAR;
        return leido.equals(e) ? Efecto.RESTAURAR : Efecto.RESTAURAR_Y_AVISAR;
    }

    /** Clave de 8 a 64 caracteres del conjunto seguro (letras, dígitos, _ y -). */
    static boolean claveValida(String k) {
        return k != null && k.matches("[A-Za-z0-9_-]{8,64}");
    }

    /** Un aparato sale del inventario solo cuando SaaS lo marca vendido o devuelto. */
    static boolean esSalida(String status) {
        if (status == null) return false;
        final String s = status.trim();
        return "sold".equals(s) || "returned".equals(s);
    }

    /** Se reintenta solo si el estado es una salida y se pidió regresar. */
    static boolean reintentar(String tipo, Boolean regresaba) {
        return esSalida(tipo) && Boolean.TRUE.equals(regresaba);
    }

    /** En el mismo servidor, un propietario sin id positivo es otra persona. */
    static boolean deOtraPersona(boolean mismoServidor, long propietarioId) {
        // On the same server a non-positive id counts as another person; on a different server
        // this is always false.
        return mismoServidor && propietarioId <= 0L;
    }

    /**
     * Posible recompra: el aparato ya salió, no se revirtió, tiene propietario
     * con id positivo y también aparece en el SaaS.
     */
    static boolean sospechaRecompra(boolean yaSalio, boolean yaRevertida,
                                    long propietarioId, boolean tambienEnSaas) {
        return yaSalio && !yaRevertida && propietarioId > 0L && tambienEnSaas;
    }

    /** El aviso de otra persona tiene prioridad sobre el de precio. */
    static Aviso aviso(boolean mismoServidor, long propietarioId, Efecto efecto) {
        // This is checked first, so with a foreign owner the price warning is never returned, even
        // for RESTAURAR_Y_AVISAR.
        if (deOtraPersona(mismoServidor, propietarioId)) return Aviso.OTRA_PERSONA;
        return avisa(efecto) ? Aviso.PRECIO : Aviso.NINGUNO;
    }

    /** true si el efecto incluye avisar. */
    static boolean avisa(Efecto e) {
        return e == Efecto.AVISAR || e == Efecto.RESTAURAR_Y_AVISAR;
    }

    /** true si el efecto incluye restaurar el precio. */
    static boolean restaura(Efecto e) {
        return e == Efecto.RESTAURAR || e == Efecto.RESTAURAR_Y_AVISAR;
    }

    private AltaRepetida() {}
}
