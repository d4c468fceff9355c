/*
 * Monochrome bitmap with one bit per point, packed most significant bit first within each byte.
 * Points are set with poner or rellenar, read with negro and counted with negros. Coordinates
 * outside the map are ignored when writing and read as white.
 */
package cash.yourphone.revision.sinroot.poc;

// Mapa de bits monocromo: 1 bit por punto; negro = bit encendido, sin bit = blanco.
// Cada fila se rellena hasta el byte completo.
final class MapaBits {
    final int ancho;
    final int alto;
    final int bytesFila;
    final byte[] datos;

    MapaBits(int ancho, int alto) {
        this.ancho = ancho;
        this.alto = alto;
        // Rounds up to whole bytes, so an ancho of 10 gives 2 bytes per row, and the last 6 bits
        // of each row stay zero.
        this.bytesFila = (ancho + 7) / 8;
        this.datos = new byte[bytesFila * alto];
    }

    void poner(int x, int y) {
        if (x < 0 || y < 0 || x >= ancho || y >= alto) return;
        // For x = 10 this picks byte y * bytesFila + 1, and the next line applies the mask 0x80 >>
        // 2 = 0x20.
        int i = y * bytesFila + (x >> 3);
        datos[i] = (byte) (datos[i] | (0x80 >> (x & 7)));
    }

    boolean negro(int x, int y) {
        if (x < 0 || y < 0 || x >= ancho || y >= alto) return false;
        return (datos[y * bytesFila + (x >> 3)] & (0x80 >> (x & 7))) != 0;
    }

    void rellenar(int x0, int y0, int ancho, int alto) {
        // Clips the rectangle to the map, so a zero or negative size draws nothing. The parameters
        // shadow the fields, which is why the bounds use this.alto and this.ancho.
        for (int y = Math.max(0, y0), hasta = Math.min(this.alto, y0 + alto); y < hasta; y++) {
            for (int x = Math.max(0, x0), fin = Math.min(this.ancho, x0 + ancho); x < fin; x++) {
                poner(x, y);
            }
        }
    }

    int negros() {
        int total = 0;
        // The & 0xff keeps a negative byte from sign-extending, so a byte of -1 counts 8 and not
        // 32.
        for (byte b : datos) total += Integer.bitCount(b & 0xff);
        return total;
    }
}
