package cash.yourphone.revision.sinroot.poc;

public final class R {

    public static final class style {
        public static final int Dialogo = 0x7f050000;
        public static final int DialogoBase = 0x7f050001;
        public static final int DialogoBoton = 0x7f050002;
        public static final int TemaApp = 0x7f050003;
        public static final int TemaAppBase = 0x7f050004;
    }

    public static final class raw {
        public static final int conectar = 0x7f040000;
        public static final int conectar_en = 0x7f040001;
        public static final int conectar_pt = 0x7f040002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_marca_frente = 0x7f030001;
    }

    public static final class drawable {
        public static final int dialogo_fondo = 0x7f020000;
        public static final int marca = 0x7f020001;
    }

    public static final class color {
        public static final int dlg_boton = 0x7f010000;
        public static final int dlg_fondo = 0x7f010001;
        public static final int dlg_hint = 0x7f010002;
        public static final int dlg_peligro = 0x7f010003;
        public static final int dlg_texto = 0x7f010004;
        public static final int dlg_texto2 = 0x7f010005;
        public static final int fondo_icono = 0x7f010006;
    }

    public static final class xml {
        public static final int dispositivos = 0x7f060000;
        public static final int reglas_extraccion = 0x7f060001;
        public static final int reglas_respaldo = 0x7f060002;
    }
}
