#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): the libraries' AARs to what javac and Debian's aapt take.

1. Each AAR's classes.jar (and libs/*.jar) is unpacked into OUT/classes, so the compile and test class
   paths see the classes (Maven puts no AAR on a class path).
2. Each AAR's res/ is copied to OUT/aar-res/NAME with the rewrites that aapt v1 needs (see fix_values and
   fix_xml), in library order: a library before the ones it depends on (first -S wins).
3. aapt writes the R sources (OUT/generated-sources/r: the app's R and one for each library package that
   has resources) and the binary resources with the assets (OUT/resources.ap_).
A step is skipped when its inputs are unchanged since it last ran.
"""
import argparse
import glob
import hashlib
import io
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

POM = '{http://maven.apache.org/POM/4.0.0}'


def stamp_of(paths):
    h = hashlib.sha1(open(__file__, 'rb').read())
    for p in paths:
        if os.path.isdir(p):
            for root, dirs, files in os.walk(p):
                dirs.sort()
                for f in sorted(files):
                    q = os.path.join(root, f)
                    st = os.stat(q)
                    h.update(f'{q}\0{st.st_size}\0{st.st_mtime_ns}\n'.encode())
        elif os.path.exists(p):
            st = os.stat(p)
            h.update(f'{p}\0{st.st_size}\0{st.st_mtime_ns}\n'.encode())
        else:
            h.update(f'{p}\0-\n'.encode())
    return h.hexdigest()


def up_to_date(stamp_file, stamp):
    return os.path.exists(stamp_file) and open(stamp_file).read() == stamp


def library_order(aar_dir):
    """AAR base names, each before the libraries it depends on (by the POMs copied beside them)."""
    names = {}  # artifactId -> base name
    deps = {}
    for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
        base = os.path.basename(aar)[:-4]
        pom = os.path.join(aar_dir, base + '.pom')
        art = ET.parse(pom).getroot().find(POM + 'artifactId').text if os.path.exists(pom) else base
        names[art] = base
        deps[base] = []
        if os.path.exists(pom):
            for d in ET.parse(pom).getroot().iter(POM + 'dependency'):
                deps[base].append(d.find(POM + 'artifactId').text)
    order, seen = [], set()

    def visit(base):
        if base in seen:
            return
        seen.add(base)
        for art in deps[base]:
            if art in names:
                visit(names[art])
        order.append(base)
    for base in sorted(deps):
        visit(base)
    return order[::-1]


def old_api_dir(name):
    """aapt links against API 29: folders for API 30 and later are left out."""
    return any(re.fullmatch(r'v(\d+)', q) and int(q[1:]) >= 30 for q in name.split('-')[1:])


def fix_values(text, macros, fractions):
    # aapt2-only <id name="x"/> to <item type="id" name="x"/>
    text = re.sub(r'<id\b([^>]*?)\s*/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id\b([^>]*?)>\s*</id>', r'<item type="id"\1/>', text)
    # <macro>s are dropped; their uses get the value (fix_common)
    text = re.sub(r'\s*<macro\b[^>]*>[^<]*</macro>', '', text)
    # format= on android: attributes (inside styleables)
    text = re.sub(r'<attr\b[^>]*\bname="android:[^"]*"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    # a percentage dimen is a fraction for aapt v1
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
    # android:lStar (API 31): core's styleable keeps a field of that name through a local attr
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
    return text


def fix_xml(text):
    # a layout's "@id/x" of an id no values file defines: "@+id/x" defines it
    return text.replace('"@id/', '"@+id/')


def fix_common(text, macros, fractions):
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'@dimen/([A-Za-z0-9_.]+)',
                  lambda m: '@fraction/' + m.group(1) if m.group(1) in fractions else m.group(0), text)
    return text


def unpack_aars(aar_dir, out, order):
    classes = os.path.join(out, 'classes')
    res_root = os.path.join(out, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    packages = []
    raw = {}  # base -> {relpath: bytes}
    for base in order:
        with zipfile.ZipFile(os.path.join(aar_dir, base + '.aar')) as z:
            for name in z.namelist():
                if name == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', name):
                    with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                        for e in jar.infolist():
                            if e.is_dir() or e.filename.upper().startswith('META-INF/MANIFEST') \
                                    or re.search(r'\.(SF|RSA|DSA)$', e.filename.upper()):
                                continue
                            jar.extract(e, classes)
            names = z.namelist()
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            manifest = z.read('AndroidManifest.xml').decode()
            pkg = re.search(r'package="([^"]+)"', manifest).group(1)
            if rtxt.strip():
                packages.append(pkg)
            files = {n[4:]: z.read(n) for n in names
                     if n.startswith('res/') and not n.endswith('/') and not old_api_dir(n.split('/')[1])}
            if files:
                raw[base] = files
    # macros and percentage dimens over all libraries
    macros, fractions = {}, set()
    for files in raw.values():
        for rel, data in files.items():
            if rel.startswith('values') and rel.endswith('.xml'):
                t = data.decode('utf-8')
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
                    macros[m.group(1)] = m.group(2).strip()
                fractions.update(re.findall(r'<dimen name="([^"]+)">[^<]*%</dimen>', t))
    for k in list(macros):
        while macros[k].startswith('@macro/'):
            macros[k] = macros[macros[k][7:]]
    dirs = []
    for base in order:
        if base not in raw:
            continue
        d = os.path.join(res_root, base)
        for rel, data in raw[base].items():
            p = os.path.join(d, rel)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            if rel.endswith('.xml'):
                t = data.decode('utf-8')
                t = fix_values(t, macros, fractions) if rel.startswith('values') else fix_xml(t)
                data = fix_common(t, macros, fractions).encode('utf-8')
            with open(p, 'wb') as f:
                f.write(data)
        dirs.append(d)
    return dirs, packages


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--project', required=True)
    ap.add_argument('--out', required=True)
    ap.add_argument('--aapt', default='aapt')
    ap.add_argument('--framework', default='/usr/share/android-framework-res/framework-res.apk')
    a = ap.parse_args()
    out = os.path.abspath(a.out)
    aar_dir = os.path.join(out, 'aars')
    order = library_order(aar_dir)

    # 1 + 2: classes and library res
    lib_stamp_file = os.path.join(out, 'aar-res.stamp')
    lib_stamp = stamp_of([aar_dir])
    info_file = os.path.join(out, 'aar-res.txt')
    if up_to_date(lib_stamp_file, lib_stamp) and os.path.exists(info_file):
        lines = open(info_file).read().split('\n')
        dirs, packages = lines[0].split(), lines[1].split()
    else:
        dirs, packages = unpack_aars(aar_dir, out, order)
        with open(info_file, 'w') as f:
            f.write(' '.join(dirs) + '\n' + ' '.join(packages) + '\n')
        with open(lib_stamp_file, 'w') as f:
            f.write(lib_stamp)

    # 3: aapt
    res = os.path.join(a.project, 'src/main/res')
    assets = os.path.join(a.project, 'src/main/assets')
    manifest = os.path.join(a.project, 'src/main/AndroidManifest.xml')
    gen = os.path.join(out, 'generated-sources/r')
    apk = os.path.join(out, 'resources.ap_')
    aapt_stamp_file = os.path.join(out, 'aapt.stamp')
    aapt_stamp = stamp_of([res, assets, manifest, a.framework, lib_stamp_file])
    if up_to_date(aapt_stamp_file, aapt_stamp) and os.path.exists(apk) and os.path.isdir(gen):
        return 0
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)  # aapt v1 does not make it
    if os.path.exists(apk):
        os.remove(apk)
    cmd = [a.aapt, 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-M', manifest,
           '-I', a.framework, '-F', apk]
    if os.path.isdir(res):
        cmd += ['-S', res]
    for d in dirs:
        cmd += ['-S', d]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    r = subprocess.run(cmd)
    if r.returncode != 0:
        print('resources.py: aapt failed: ' + ' '.join(cmd), file=sys.stderr)
        return r.returncode
    with open(aapt_stamp_file, 'w') as f:
        f.write(aapt_stamp)
    return 0


if __name__ == '__main__':
    sys.exit(main())
