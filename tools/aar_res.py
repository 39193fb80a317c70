#!/usr/bin/env python3
"""Build step: makes the AARs' res/ folders readable by Debian's aapt 1 (API 29) and writes the
library R classes.

  aar_res.py filter AAR_DIR... -o OUT     copy each unpacked AAR's res/ to OUT/<name>/res, rewritten
                                         for aapt 1, and declare every id of the AARs' R.txt in OUT/ids
  aar_res.py rclasses R_TXT OUT AAR_DIR... one R.java per library package: the names from each AAR's
                                         R.txt, the values from the app's R.txt
"""
import os
import re
import shutil
import sys
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
AAPT = "http://schemas.android.com/aapt"
NAMESPACES = {
    "android": ANDROID,
    "app": "http://schemas.android.com/apk/res-auto",
    "aapt": AAPT,
    "tools": "http://schemas.android.com/tools",
}
for prefix, uri in NAMESPACES.items():
    ET.register_namespace(prefix, uri)

MAX_API = 29
QUALIFIER_API = re.compile(r"-v(\d+)(?=-|$)")


def too_new(folder):
    m = QUALIFIER_API.search(folder)
    return bool(m) and int(m.group(1)) > MAX_API


def read_macros(res):
    macros = {}
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for name in os.listdir(os.path.join(res, folder)):
            if name.endswith(".xml"):
                root = ET.parse(os.path.join(res, folder, name)).getroot()
                for m in root.findall("macro"):
                    macros[m.get("name")] = (m.text or "").strip()
    return macros


def expand(text, macros):
    for _ in range(5):
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def fix_values(root, macros):
    for m in root.findall("macro"):
        root.remove(m)
    for child in list(root):
        if child.tag == "id":
            child.tag = "item"
            child.set("type", "id")
            child.text = None
        elif child.tag == "dimen" and (child.text or "").strip().endswith("%"):
            child.tag = "item"
            child.set("type", "dimen")
            child.set("format", "fraction")
        elif child.tag == "declare-styleable":
            for attr in child.findall("attr"):
                name = attr.get("name", "")
                if name == "android:lStar":
                    attr.set("name", "android_lStar")
                    attr.set("format", "float")
                elif name.startswith("android:") and "format" in attr.attrib:
                    del attr.attrib["format"]
        elif child.tag == "attr" and child.get("name") == "android:lStar":
            root.remove(child)
    for el in root.iter():
        if el.text and "@macro/" in el.text:
            el.text = expand(el.text, macros)


def lstar(root):
    key = "{%s}lStar" % ANDROID
    for el in root.iter():
        if key in el.attrib:
            el.set("{%s}android_lStar" % NAMESPACES["app"], el.attrib.pop(key))


def extract_aapt_attrs(root, out_folder, base):
    """Moves inline <aapt:attr> children to their own files in out_folder."""
    count = 0
    for parent in list(root.iter()):
        for child in list(parent):
            if child.tag != "{%s}attr" % AAPT:
                continue
            inner = list(child)[0]
            count += 1
            name = "%s__aapt_%d" % (base, count)
            kind = "drawable"
            if inner.tag in ("objectAnimator", "set", "animator", "propertyValuesHolder"):
                kind = "animator"
            elif inner.tag in ("pathInterpolator", "interpolator", "linearInterpolator"):
                kind = "interpolator"
            sub_root = extract_aapt_attrs(inner, out_folder, name) or inner
            folder = os.path.join(os.path.dirname(out_folder), kind)
            os.makedirs(folder, exist_ok=True)
            ET.ElementTree(sub_root).write(os.path.join(folder, name + ".xml"), encoding="utf-8",
                                           xml_declaration=True)
            attr = child.get("name")
            if attr.startswith("android:"):
                attr = "{%s}%s" % (ANDROID, attr[len("android:"):])
            parent.set(attr, "@%s/%s" % (kind, name))
            parent.remove(child)
    return None


def filter_res(src, dst):
    macros = read_macros(src)
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        out = os.path.join(dst, folder)
        os.makedirs(out, exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            tree = ET.parse(path)
            root = tree.getroot()
            if folder.startswith("values"):
                fix_values(root, macros)
            else:
                for el in root.iter():
                    for k, v in list(el.attrib.items()):
                        if "@macro/" in v:
                            el.set(k, expand(v, macros))
                lstar(root)
                extract_aapt_attrs(root, out, name[:-4])
            tree.write(os.path.join(out, name), encoding="utf-8", xml_declaration=True)


def read_rtxt(path):
    rows = []
    if os.path.exists(path):
        for line in open(path):
            parts = line.rstrip("\n").split(" ", 3)
            if len(parts) == 4:
                rows.append(parts)
    return rows


def package_of(aar):
    manifest = open(os.path.join(aar, "AndroidManifest.xml")).read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def cmd_filter(args):
    out = args[args.index("-o") + 1]
    aars = args[:args.index("-o")]
    ids = set()
    for aar in aars:
        if os.path.isdir(os.path.join(aar, "res")):
            filter_res(os.path.join(aar, "res"), os.path.join(out, os.path.basename(aar), "res"))
        for kind, typ, name, _ in read_rtxt(os.path.join(aar, "R.txt")):
            if typ == "id":
                ids.add(name)
    values = os.path.join(out, "ids", "res", "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "ids.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.write('    <attr name="android_lStar" format="float"/>\n')
        for name in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")


def cmd_rclasses(args):
    app_rtxt, out, aars = args[0], args[1], args[2:]
    values = {}
    for kind, typ, name, value in read_rtxt(app_rtxt):
        values[(typ, name)] = (kind, value)
    done = set()
    for aar in aars:
        pkg = package_of(aar)
        rows = read_rtxt(os.path.join(aar, "R.txt"))
        if pkg in done or not rows:
            continue
        done.add(pkg)
        by_type = {}
        for kind, typ, name, _ in rows:
            if (typ, name) in values:
                by_type.setdefault(typ, []).append((name, values[(typ, name)]))
        folder = os.path.join(out, *pkg.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % pkg)
            for typ, fields in sorted(by_type.items()):
                f.write("  public static final class %s {\n" % typ)
                for name, (kind, value) in fields:
                    f.write("    public static %s %s = %s;\n" % (kind, name, value))
                f.write("  }\n")
            f.write("}\n")


if __name__ == "__main__":
    {"filter": cmd_filter, "rclasses": cmd_rclasses}[sys.argv[1]](sys.argv[2:])
