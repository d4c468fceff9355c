# Plain stand-in for the iPhone and its command-line tools, for runs under Robolectric.
#
# One module behind every lib<name>_bin.so of this folder (usbmuxd, idevice_id, idevicepair,
# ideviceinfo, idevicediagnostics, mcinstall). The phone is telefono.json, read from the folder of
# the executable that runs (so a test may point nativeLibraryDir at a folder of links to these
# files with its own telefono.json). usbmuxd creates its UNIX socket (-S) and answers the usbmux
# plist messages the tools need (ListDevices, ReadBUID, Read/SavePairRecord) until SIGTERM; the
# tools reach it through USBMUXD_SOCKET_ADDRESS=UNIX:<path>, and without it they fail as the real
# ones do. Output is what the real tools print: plist XML with -x, plain values otherwise.

import base64
import json
import os
import plistlib
import signal
import socket
import struct
import sys
import threading
import time
import uuid

CARPETA = os.path.dirname(os.path.abspath(sys.argv[0]))

# Texto de lockdownd (lockdownd_strerror y código) para cada emparejamiento que no es "ok".
ERRORES_LOCKDOWN = {
    "pending": "Pairing dialog response pending (-19)",
    "locked": "Password protected (-17)",
    "refused": "User denied pairing (-18)",
}


def descripcion():
    with open(os.path.join(CARPETA, "telefono.json"), encoding="utf-8") as f:
        return json.load(f)


def _plist(v):
    # JSON -> valores de plist: {"$data": base64} es <data>; null se omite.
    if isinstance(v, dict):
        if set(v) == {"$data"}:
            return base64.b64decode(v["$data"])
        return {k: _plist(x) for k, x in v.items() if x is not None}
    if isinstance(v, list):
        return [_plist(x) for x in v if x is not None]
    return v


def _udid(d):
    return d.get("lockdown", {}).get("UniqueDeviceID", "")


# ---------------------------------------------------------------- usbmux: socket y mensajes

def _unix(s, ruta, atar):
    # Una ruta AF_UNIX admite 107 bytes y las carpetas de datos de Robolectric pueden pasarse:
    # se ata o conecta por el nombre relativo desde su carpeta.
    carpeta, nombre = os.path.split(ruta)
    previa = os.getcwd()
    os.chdir(carpeta or ".")
    try:
        if atar:
            s.bind(nombre)
        else:
            s.connect(nombre)
    finally:
        os.chdir(previa)


def _enviar(s, mensaje, etiqueta):
    # Cabecera usbmux: largo total, versión 1, mensaje 8 (plist), etiqueta.
    cuerpo = plistlib.dumps(mensaje)
    s.sendall(struct.pack("<IIII", 16 + len(cuerpo), 1, 8, etiqueta) + cuerpo)


def _exacto(s, n):
    datos = b""
    while len(datos) < n:
        trozo = s.recv(n - len(datos))
        if not trozo:
            return None
        datos += trozo
    return datos


def _recibir(s):
    cabecera = _exacto(s, 16)
    if cabecera is None:
        return None
    largo, _, _, etiqueta = struct.unpack("<IIII", cabecera)
    cuerpo = _exacto(s, largo - 16)
    return None if cuerpo is None else (etiqueta, plistlib.loads(cuerpo))


def mux(mensaje):
    """Respuesta de usbmuxd a un mensaje, o None si no hay usbmuxd en USBMUXD_SOCKET_ADDRESS."""
    direccion = os.environ.get("USBMUXD_SOCKET_ADDRESS", "")
    ruta = direccion[5:] if direccion.startswith("UNIX:") else (direccion or "/var/run/usbmuxd")
    s = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    try:
        _unix(s, ruta, False)
        mensaje = dict(mensaje, ClientVersionString="telefono", ProgName=os.path.basename(sys.argv[0]))
        _enviar(s, mensaje, 1)
        respuesta = _recibir(s)
        return None if respuesta is None else respuesta[1]
    except OSError:
        return None
    finally:
        s.close()


def _resultado(numero):
    return {"MessageType": "Result", "Number": numero}


def _responder(pedido, configuracion):
    tipo = pedido.get("MessageType")
    d = descripcion()
    if tipo == "ListDevices":
        lista = []
        if d.get("usb", "conectado") == "conectado":
            udid = _udid(d)
            lista.append({"DeviceID": 1, "MessageType": "Attached", "Properties": {
                "ConnectionType": "USB", "DeviceID": 1, "LocationID": 0, "ProductID": 0x12A8,
                "SerialNumber": udid, "USBSerialNumber": udid.replace("-", "")}})
        return {"DeviceList": lista}
    if tipo == "ReadBUID":
        with open(os.path.join(configuracion, "SystemConfiguration.plist"), "rb") as f:
            return {"BUID": plistlib.load(f)["SystemBUID"]}
    registro = os.path.join(configuracion, os.path.basename(str(pedido.get("PairRecordID", ""))) + ".plist")
    if tipo == "ReadPairRecord":
        if not os.path.isfile(registro):
            return _resultado(2)
        with open(registro, "rb") as f:
            return {"PairRecordData": f.read()}
    if tipo == "SavePairRecord":
        with open(registro, "wb") as f:
            f.write(pedido.get("PairRecordData", b""))
        return _resultado(0)
    return _resultado(1)


def _atender(conexion, configuracion):
    with conexion:
        while True:
            pedido = _recibir(conexion)
            if pedido is None:
                return
            _enviar(conexion, _responder(pedido[1], configuracion), pedido[0])


def _registro(nivel, texto):
    ahora = time.time()
    sys.stderr.write("[%s.%03d][%d] %s\n" % (time.strftime("%H:%M:%S", time.localtime(ahora)),
                                           int(ahora * 1000) % 1000, nivel, texto))
    sys.stderr.flush()


def usbmuxd(args):
    """usbmuxd -f -v -n -P NONE -S <socket> -C <carpeta>, con el USB en TERMUX_USB_FD."""
    opciones = {"-S": "/var/run/usbmuxd", "-C": "/var/lib/lockdown"}
    i = 0
    while i < len(args):
        if args[i] in ("-S", "--socket", "-C", "--config-dir", "-P", "--pidfile", "-U", "--user") \
                and i + 1 < len(args):
            opciones[{"--socket": "-S", "--config-dir": "-C"}.get(args[i], args[i])] = args[i + 1]
            i += 2
        else:
            i += 1
    _registro(3, "usbmuxd v1.1.1 starting up")
    # El descriptor USB que abrió Android tiene que llegar abierto.
    fd = os.environ.get("TERMUX_USB_FD", "")
    try:
        os.fstat(int(fd))
    except (ValueError, OSError):
        _registro(1, "TERMUX_USB_FD=%s is not an open USB device descriptor" % (fd or "(unset)"))
        return 1
    configuracion = opciones["-C"]
    os.makedirs(configuracion, exist_ok=True)
    sistema = os.path.join(configuracion, "SystemConfiguration.plist")
    if not os.path.isfile(sistema):
        with open(sistema, "wb") as f:
            plistlib.dump({"SystemBUID": str(uuid.uuid4()).upper()}, f)

    _registro(3, "Creating socket")
    ruta = opciones["-S"]
    if os.path.lexists(ruta):
        os.remove(ruta)
    servidor = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    _unix(servidor, ruta, True)
    os.chmod(ruta, 0o666)
    servidor.listen(16)

    d = descripcion()
    estado = d.get("usb", "conectado")
    _registro(3, "Initializing USB")
    _registro(4, "Using USB device descriptor %s from TERMUX_USB_FD" % fd)
    if estado == "ocupado":
        _registro(1, "Could not claim interface 1 for device 1-1: LIBUSB_ERROR_BUSY")
    elif estado == "conectado":
        _registro(3, "Found new device with v/p 05ac:12a8 at 1-1")
        _registro(3, "Connecting to new device on location 0x10000 as ID 1")
        _registro(3, "Connected to v2.0 device 1 on location 0x10000 with serial number %s" % _udid(d))
    else:
        _registro(2, "No Apple device on TERMUX_USB_FD")
    _registro(3, "Initialization complete")

    def parar(*_):
        raise SystemExit(0)

    signal.signal(signal.SIGTERM, parar)
    signal.signal(signal.SIGINT, parar)
    try:
        while True:
            conexion, _ = servidor.accept()
            threading.Thread(target=_atender, args=(conexion, configuracion), daemon=True).start()
    finally:
        servidor.close()
        _registro(3, "usbmuxd shutting down")
        _registro(3, "Shutdown complete")


# ---------------------------------------------------------------- herramientas

def _udid_y_resto(args, con_valor=("-q", "--domain", "-k", "--key")):
    """-u/--udid UDID aparte; el resto como pares opción-valor y palabras sueltas."""
    udid, resto, i = None, [], 0
    while i < len(args):
        if args[i] in ("-u", "--udid") and i + 1 < len(args):
            udid = args[i + 1]
            i += 2
        elif args[i] in con_valor and i + 1 < len(args):
            resto += args[i:i + 2]
            i += 2
        else:
            resto.append(args[i])
            i += 1
    return udid, resto


def _equipo(udid):
    """UDID del iPhone visto por usbmuxd (el pedido con -u, o el primero); None si no hay."""
    lista = mux({"MessageType": "ListDevices"})
    for equipo in (lista or {}).get("DeviceList", []):
        serie = equipo.get("Properties", {}).get("SerialNumber")
        if udid is None or serie == udid:
            return serie
    return None


def _sesion(d, udid):
    """None si lockdownd abre sesión; si no, su error."""
    estado = d.get("emparejamiento", "ok")
    if estado != "ok":
        return ERRORES_LOCKDOWN.get(estado, "Pairing failed (-4)")
    registro = mux({"MessageType": "ReadPairRecord", "PairRecordID": udid})
    if not registro or "PairRecordData" not in registro:
        return "Invalid HostID (-21)"
    return None


def _conectado(udid):
    """La descripción del iPhone, con sesión de lockdownd; None, ya dicho el error, si no hay
    iPhone o sesión."""
    equipo = _equipo(udid)
    if equipo is None:
        _sin_equipo(udid)
        return None
    d = descripcion()
    error = _sesion(d, equipo)
    if error:
        print("ERROR: Could not connect to lockdownd: %s" % error)
        return None
    return d


def _plano(valor):
    # Formato de texto de libplist de un valor suelto (la app solo pide así una clave de texto).
    if isinstance(valor, bool):
        return ("true" if valor else "false") + "\n"
    if isinstance(valor, bytes):
        return base64.b64encode(valor).decode() + "\n"
    return str(valor) + "\n"


def _escribir(valor, xml):
    if xml:
        sys.stdout.buffer.write(plistlib.dumps(valor, sort_keys=False))
    else:
        sys.stdout.write(_plano(valor))
    sys.stdout.flush()


def _sin_equipo(udid, con_prefijo=True):
    print(("ERROR: " if con_prefijo else "") + ("Device %s not found!" % udid if udid else "No device found!"))


def idevice_id(args):
    if not args or args[0] not in ("-l", "--list"):
        sys.stderr.write("Usage: idevice_id -l\n")
        return 1
    lista = mux({"MessageType": "ListDevices"})
    if lista is None:
        sys.stderr.write("ERROR: Unable to retrieve device list!\n")
        return 255
    for equipo in lista.get("DeviceList", []):
        print(equipo["Properties"]["SerialNumber"])
    return 0


def idevicepair(args):
    udid, resto = _udid_y_resto(args, ())
    orden = resto[-1] if resto else ""
    if orden not in ("pair", "validate"):
        sys.stderr.write("Usage: idevicepair [-u UDID] pair|validate\n")
        return 1
    equipo = _equipo(udid)
    if equipo is None:
        print("No device found with udid %s." % udid if udid else "No device found.")
        return 1
    d = descripcion()
    estado = d.get("emparejamiento", "ok")
    if estado == "locked":
        print("ERROR: Could not validate with device %s because a passcode is set. "
              "Please enter the passcode on the device and retry." % equipo)
        return 1
    if orden == "validate":
        registro = mux({"MessageType": "ReadPairRecord", "PairRecordID": equipo})
        if estado == "ok" and registro and "PairRecordData" in registro:
            print("SUCCESS: Validated pairing with device %s" % equipo)
            return 0
        print("ERROR: Device %s is not paired with this host" % equipo)
        return 1
    if estado == "refused":
        print("ERROR: Device %s said that the user denied the trust dialog." % equipo)
        return 1
    if estado == "pending":
        print("ERROR: Please accept the trust dialog on the screen of device %s, then attempt to pair again."
              % equipo)
        return 1
    buid = (mux({"MessageType": "ReadBUID"}) or {}).get("BUID", "")
    registro = plistlib.dumps({"HostID": str(uuid.uuid4()).upper(), "SystemBUID": buid,
                               "WiFiMACAddress": d.get("lockdown", {}).get("WiFiAddress", "")})
    mux({"MessageType": "SavePairRecord", "PairRecordID": equipo, "PairRecordData": registro})
    print("SUCCESS: Paired with device %s" % equipo)
    return 0


def _dominio(d, nombre):
    """Valores de un dominio de lockdownd; None si el dominio no existe."""
    buscar_mi_iphone = d.get("buscar_mi_iphone")
    if nombre is None:
        datos = _plist(d.get("lockdown", {}))
        # fm-activation-locked va en NonVolatileRAM como texto YES/NO en <data>.
        if buscar_mi_iphone is not None and d.get("buscar_en_nvram", True):
            datos.setdefault("NonVolatileRAM", {})["fm-activation-locked"] = b"YES" if buscar_mi_iphone else b"NO"
        return datos
    if nombre == "com.apple.fmip":
        return {} if buscar_mi_iphone is None else {"IsAssociated": bool(buscar_mi_iphone)}
    dominios = d.get("dominios", {})
    return _plist(dominios[nombre]) if nombre in dominios else None


def ideviceinfo(args):
    udid, resto = _udid_y_resto(args)
    dominio = clave = None
    xml = False
    i = 0
    while i < len(resto):
        if resto[i] in ("-q", "--domain"):
            dominio = resto[i + 1]
            i += 1
        elif resto[i] in ("-k", "--key"):
            clave = resto[i + 1]
            i += 1
        elif resto[i] in ("-x", "--xml"):
            xml = True
        i += 1
    d = _conectado(udid)
    if d is None:
        return 255
    valor = _dominio(d, dominio)
    if valor is not None and clave is not None:
        sueltas = _plist(d.get("lockdown_solo_por_clave", {})) if dominio is None else {}
        valor = valor.get(clave, sueltas.get(clave))
    # Lo que lockdownd no da no se imprime, como en la herramienta real.
    if valor is not None:
        _escribir(valor, xml)
    return 0


def _arbol(d):
    # Plano IOService: los nombres de las entradas bajo la raíz de la placa.
    hijos = [{"name": entrada.get("name", nombre), "IOObjectClass": entrada.get("IOObjectClass", nombre)}
             for nombre, entrada in d.get("ioreg", {}).items()]
    placa = d.get("lockdown", {}).get("HardwareModel", "Root")
    return {"name": placa, "IOObjectClass": "IOPlatformExpertDevice", "IORegistryEntryChildren": hijos}


def idevicediagnostics(args):
    udid, resto = _udid_y_resto(args, ())
    palabras = [a for a in resto if not a.startswith("-")]
    orden = palabras[0] if palabras else ""
    if orden not in ("ioregentry", "ioreg"):
        sys.stderr.write("Usage: idevicediagnostics [-u UDID] ioregentry NAME | ioreg [PLANE]\n")
        return 1
    d = _conectado(udid)
    if d is None:
        return 1
    objetivo = palabras[1] if len(palabras) > 1 else ("IOService" if orden == "ioreg" else "")
    if orden == "ioreg":
        valor = _arbol(d) if objetivo == "IOService" else None
    else:
        # Por la clave de la descripción, o por el nombre o la clase de la entrada.
        entradas = d.get("ioreg", {})
        entrada = entradas.get(objetivo) or next((e for e in entradas.values() if objetivo in (
            e.get("name"), e.get("IOObjectClass"))), None)
        valor = None if entrada is None else _plist(entrada)
    if valor is None:
        print("Unable to retrieve IORegistry from device.")
        return 1
    _escribir(valor, True)
    return 0


def mcinstall(args):
    udid, resto = _udid_y_resto(args, ())
    orden = resto[0] if resto else ""
    if orden not in ("GetCloudConfiguration", "GetProfileList"):
        sys.stderr.write("Usage: mcinstall [-u UDID] GetCloudConfiguration|GetProfileList\n")
        return 1
    d = _conectado(udid)
    if d is None:
        return 1
    mdm = _plist(d.get("mdm", {}))
    if orden == "GetCloudConfiguration":
        respuesta = {"CloudConfiguration": mdm.get("CloudConfiguration", {}), "Status": "Acknowledged"}
    else:
        perfiles = mdm.get("perfiles", {})
        respuesta = {
            "OrderedIdentifiers": list(perfiles),
            "ProfileManifest": {k: {"Description": v.get("PayloadDisplayName", k), "IsActive": True}
                                for k, v in perfiles.items()},
            "ProfileMetadata": perfiles,
            "Status": "Acknowledged",
        }
    _escribir(respuesta, True)
    return 0
