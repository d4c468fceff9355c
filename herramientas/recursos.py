#!/usr/bin/env python3
"""Packages the app's manifest, resources and assets with Debian's aapt into one APK for Robolectric.

R.java is committed with fixed ids whose first type (0x7f01) is color. aapt 1 always puts its own
attr type first, so the ids in res/values/public.xml are handed to aapt one type further on, and
the type ids and every reference in the packaged tables and XML files are moved back afterwards.

    recursos.py <src/main> <framework-res.apk> <out.apk> <work dir>
"""
import os, re, shutil, struct, subprocess, sys, zipfile

main, framework, salida, trabajo = sys.argv[1:5]
res = os.path.join(trabajo, "res")
shutil.rmtree(trabajo, ignore_errors=True)
shutil.copytree(os.path.join(main, "res"), res)
publico = os.path.join(res, "values", "public.xml")
with open(publico, encoding="utf-8") as f:
    texto = f.read()
with open(publico, "w", encoding="utf-8") as f:
    f.write(re.sub(r'id="0x7f([0-9a-f]{2})', lambda m: 'id="0x7f%02x' % (int(m.group(1), 16) + 1), texto))
orden = ["aapt", "package", "-f", "-M", os.path.join(main, "AndroidManifest.xml"), "-S", res,
         "-I", framework, "-F", os.path.join(trabajo, "aapt.apk")]
if os.path.isdir(os.path.join(main, "assets")):
    orden += ["-A", os.path.join(main, "assets")]
subprocess.run(orden, check=True)


def u16(b, o): return struct.unpack_from("<H", b, o)[0]
def u32(b, o): return struct.unpack_from("<I", b, o)[0]


def mover(b, o):
    """A reference 0x7fTTEEEE at o goes back one type; attr (0x01) goes last."""
    v = u32(b, o)
    if v >> 24 == 0x7F:
        tipo = (v >> 16) & 0xFF
        tipo = ultimo if tipo == 1 else tipo - 1
        struct.pack_into("<I", b, o, (v & 0xFF00FFFF) | (tipo << 16))


def valor(b, o):
    """Res_value at o: size u16, res0 u8, dataType u8, data u32. Reference and attribute types."""
    if b[o + 3] in (0x01, 0x02, 0x07, 0x08):
        mover(b, o + 4)


def tabla(b):
    global ultimo
    paquete = u16(b, 2)  # ResTable_header size
    while paquete < len(b):
        tipo, cabecera, tam = u16(b, paquete), u16(b, paquete + 2), u32(b, paquete + 4)
        if tipo == 0x0200:
            tipos = paquete + u32(b, paquete + 268)
            cuenta = u32(b, tipos + 8)
            ultimo = cuenta
            # Type names: index i names type i + 1; attr's offset moves to the end.
            desp = tipos + u16(b, tipos + 2)
            offs = [u32(b, desp + 4 * i) for i in range(cuenta)]
            offs = offs[1:] + offs[:1]
            for i, v in enumerate(offs):
                struct.pack_into("<I", b, desp + 4 * i, v)
            o = paquete + cabecera
            while o < paquete + tam:
                t, h, s = u16(b, o), u16(b, o + 2), u32(b, o + 4)
                if t in (0x0201, 0x0202):
                    b[o + 8] = ultimo if b[o + 8] == 1 else b[o + 8] - 1
                if t == 0x0201:
                    n, inicio = u32(b, o + 12), u32(b, o + 16)
                    for i in range(n):
                        e = u32(b, o + h + 4 * i)
                        if e == 0xFFFFFFFF:
                            continue
                        e += o + inicio
                        if u16(b, e + 2) & 0x0001:  # complex: a bag
                            mover(b, e + 8)
                            for k in range(u32(b, e + 12)):
                                m = e + u16(b, e) + 12 * k
                                mover(b, m)
                                valor(b, m + 4)
                        else:
                            valor(b, e + u16(b, e))
                o += s
        paquete += tam


def xml(b):
    o = u16(b, 2)
    while o < len(b):
        t, h, s = u16(b, o), u16(b, o + 2), u32(b, o + 4)
        if t == 0x0180:
            for k in range(o + h, o + s, 4):
                mover(b, k)
        elif t == 0x0102:
            ext = o + h
            inicio, paso, n = u16(b, ext + 8), u16(b, ext + 10), u16(b, ext + 12)
            for i in range(n):
                valor(b, ext + inicio + paso * i + 12)
        o += s


with zipfile.ZipFile(os.path.join(trabajo, "aapt.apk")) as z:
    partes = [(i, z.read(i.filename)) for i in z.infolist()]
arsc = dict((i.filename, bytearray(d)) for i, d in partes)["resources.arsc"]
ultimo = 0
tabla(arsc)
with zipfile.ZipFile(salida, "w") as z:
    for info, datos in partes:
        datos = bytearray(datos)
        if info.filename == "resources.arsc":
            datos = arsc
        elif info.filename.endswith(".xml") and u16(datos, 0) == 0x0003:
            xml(datos)
        z.writestr(info, bytes(datos))
