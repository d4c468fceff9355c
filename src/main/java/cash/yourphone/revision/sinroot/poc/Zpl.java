package cash.yourphone.revision.sinroot.poc;

import java.nio.charset.StandardCharsets;

/**
 * Constructor de ZPL II (Zebra) como texto a partir de un {@link PlanEtiqueta}.
 * Todo campo lleva ^FH y pasa por campo(), que escapa lo que podría abrir un
 * comando o no es ASCII.
 */
final class Zpl {

    /** Oscuridad 0–5 → valor de ^MD. */
    private static final int[] MD = {0, 3, 6, 9, 12, 15};

    private Zpl() {}

    static int mdDeOscuridad(int oscuridad) {
        // Out-of-range levels are clamped: -3 gives 0, 9 gives 15, 2 gives 6.
        return MD[Math.max(0, Math.min(MD.length - 1, oscuridad))];
    }

    /** Documento ZPL para una etiqueta con el plan en JSON, con {@code copias}. */
    static byte[] construir(String json, int copias, int oscuridad) {
        return construir(PlanEtiqueta.de(json), copias, oscuridad);
    }

    static byte[] construir(PlanEtiqueta plan, int copias, int oscuridad) {
        StringBuilder zpl = new StringBuilder();
        // ^XA al inicio, ^XZ al final, una orden por línea.
        zpl.append("^XA\r\n")
                // ^CI28: UTF-8; lo que no es ASCII va escapado por campo().
                .append("^CI28\r\n")
                .append("^PW").append(plan.papelAncho()).append("\r\n")
                .append("^LL").append(plan.papelLargo()).append("\r\n")
                .append("^LH0,0\r\n")
                .append("^MD").append(mdDeOscuridad(oscuridad)).append("\r\n");

        for (PlanEtiqueta.Elem e : plan.elementos) elemento(zpl, plan, e);

        // Copias: al menos una.
        zpl.append("^PQ").append(Math.max(1, copias)).append(",0,1,N\r\n");
        zpl.append("^XZ\r\n");
        // US_ASCII is enough because campo() escapes every non-ASCII character; anything unescaped
        // outside ASCII would be encoded as '?'.
        return zpl.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Letra de orientación ZPL según el giro del plan: 90 → R, 270 → B,
     * cualquier otro → N.
     */
    private static char orientacion(PlanEtiqueta p) {
        // Any giro other than 90 or 270 prints unrotated.
        if (p.giro == 90) return 'R';
        if (p.giro == 270) return 'B';
        return 'N';
    }

    private static void elemento(StringBuilder z, PlanEtiqueta p, PlanEtiqueta.Elem e) {
        int x = PlanEtiqueta.puntos(e.x);
        int y = PlanEtiqueta.puntos(e.y);
        int w = PlanEtiqueta.puntos(e.ancho);
        int h = PlanEtiqueta.puntos(e.alto);
        // The first two values of caja are the field origin and, for lines, the last two are the
        // size; texto receives the raw values and calls caja itself, so the bold copy's x+1 goes
        // through the same transform.
        int[] caja = p.caja(x, y, w, h);
        int fx = caja[0];
        int fy = caja[1];
        char fw = orientacion(p);
        switch (e.t) {
            case "texto":
                texto(z, p, e, x, y, w, h, fw);
                // Bold is faked by printing the same text again one dot to the right.
                if (e.negrita) texto(z, p, e, x + 1, y, w, h, fw);
                break;
            case "linea":
                // ^GB con grosor igual al lado menor: sale una línea llena.
                z.append("^FO").append(fx).append(',').append(fy)
                        .append("^GB").append(caja[2]).append(',').append(caja[3])
                        .append(',').append(Math.max(1, Math.min(caja[2], caja[3])))
                        .append("^FS\r\n");
                break;
            case "barras": {
                // Módulo ajustado al ancho de la caja, entre 1 y 10 puntos.
                int modulo = Math.max(1, Math.min(10, (int) Math.round(w / (double) EtiquetaTspl.modulosCode128(e.texto))));
                z.append("^FO").append(fx).append(',').append(fy)
                        .append("^BY").append(modulo)
                        // ^BC: orientación, alto, línea legible si hay alto de texto.
                        .append("^BC").append(fw).append(',')
                        .append(h).append(',')
                        .append(e.textoAlto > 0 ? 'Y' : 'N').append(",N,N,A")
                        .append("^FH_^FD").append(campo(e.texto)).append("^FS\r\n");
                break;
            }
            case "qr": {
                // Aumento según la versión QR que necesitan los bytes; 4 si
                // versionQr da 0.
                int bytes = e.texto.getBytes(StandardCharsets.UTF_8).length;
                int version = EtiquetaTspl.versionQr(bytes);
                int mag = version == 0
                        ? 4
                        : Math.max(1, Math.min(10, (int) Math.round(w / (double) (21 + 4 * version))));
                z.append("^FO").append(fx).append(',').append(fy)
                        .append("^BQN,2,").append(mag)
                        .append("^FH_^FDMA,").append(campo(e.texto)).append("^FS\r\n");
                break;
            }
            default:
                // An unknown element type fails the whole label instead of being skipped.
                throw new IllegalArgumentException("elemento desconocido: " + e.t);
        }
    }

    /**
     * Texto con fuente ^A0; con alineación "centro" o "derecha" se usa ^FB
     * del ancho de la caja.
     */
    private static void texto(StringBuilder z, PlanEtiqueta p, PlanEtiqueta.Elem e,
                              int x, int y, int w, int h, char fw) {
        // Blank text emits nothing, not even a ^FO.
        if (e.texto.trim().isEmpty()) return;
        int[] caja = p.caja(x, y, w, h);
        // Fuente escalable ^A0: el alto es el de la caja y el ancho se ajusta
        // para que quepan los caracteres del texto en el ancho de la caja.
        int ancho = Math.max(1, Math.min((int) Math.round(h * 0.6),
                w / Math.max(1, e.texto.length())));
        z.append("^FO").append(caja[0]).append(',').append(caja[1])
                .append("^A0").append(fw).append(',').append(h).append(',').append(ancho);
        String alinea = "centro".equals(e.alinear) ? "C" : "derecha".equals(e.alinear) ? "R" : "";
        if (!alinea.isEmpty()) {
            // Block of width w, one line, no extra spacing; left-aligned text gets no ^FB.
            z.append("^FB").append(w).append(",1,0,").append(alinea);
        }
        z.append("^FH_^FD").append(campo(e.texto)).append("^FS\r\n");
    }

    /**
     * Campo seguro dentro de ^FH^FD…^FS: los caracteres de control y
     * separadores de línea pasan a espacio; '^', '~', '_' y lo que no es ASCII
     * se escriben como bytes UTF-8 escapados («_XX»).
     */
    static String campo(String texto) {
        StringBuilder limpio = new StringBuilder();
        // Walks code points, so a surrogate pair is escaped as one four-byte UTF-8 character.
        for (int i = 0; i < texto.length(); ) {
            int cp = texto.codePointAt(i);
            i += Character.charCount(cp);
            // Control characters and line separators become spaces, so a field cannot break the
            // one-command-per-line layout.
            if (cp < 32 || cp == 127
                    || (cp >= 0x80 && cp <= 0x9F)
                    || cp == 0x2028 || cp == 0x2029) {
                limpio.append(' ');
            } else if (cp >= 0x7F || cp == '^' || cp == '~' || cp == '_') {
                // '_' (escape de ^FH), '^' y '~' (inicio de comando) se
                // escriben como «_XX» explícito para que no se interpreten.
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    // Example: 'é' becomes _C3_A9 and '^' becomes _5E; the mask keeps bytes over
                    // 0x7F from printing as negative.
                    limpio.append(String.format("_%02X", b & 0xFF));
                }
            } else {
                limpio.append((char) cp);
            }
        }
        return limpio.toString();
    }
}
