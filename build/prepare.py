#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources phase).

1. Copies src/main/java into target/build-src, less the files of the left-out list.
2. Unpacks each AAR that Maven lists in TARGET/aars.txt: its classes (and libs/*.jar) into
   TARGET/aar-classes, linked anew into an emptied TARGET/classes at each build (so that no class
   of a file now left out stays behind), where kotlinc, javac and surefire see them; its res/ into target/aar-res, rewritten so that
   Debian's aapt (framework API 29) reads it.
3. Merges the AARs' manifests into the app's (components and permissions, as the Android build's
   merger does) into TARGET/AndroidManifest.xml, naming only the classes that are in the build.
4. Runs aapt over src/main/res with the AARs' resources overlaid: R.java for the app and for
   each AAR's package into target/generated-sources/r, and the resources apk that Robolectric
   reads (com/android/tools/test_config.properties on the class path).

Usage: prepare.py BASEDIR LEFTOUT [TARGET]   (LEFTOUT is a file, or "none" to build every file)
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'

base = os.path.abspath(sys.argv[1])
leftout = sys.argv[2] if len(sys.argv) > 2 else 'none'
target = os.path.abspath(sys.argv[3]) if len(sys.argv) > 3 else os.path.join(base, 'target')
java_src = os.path.join(base, 'src', 'main', 'java')
build_src = os.path.join(target, 'build-src')
classes = os.path.join(target, 'classes')
aar_classes = os.path.join(target, 'aar-classes')
aar_list = os.path.join(target, 'aars.txt')
aar_res = os.path.join(target, 'aar-res')
gen_r = os.path.join(target, 'generated-sources', 'r')
src_manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
manifest = os.path.join(target, 'AndroidManifest.xml')


def copy_sources():
    skip = set()
    if leftout != 'none':
        with open(os.path.join(base, leftout)) as f:
            skip = {l.strip() for l in f if l.strip() and not l.startswith('#')}
    shutil.rmtree(build_src, ignore_errors=True)
    for root, _, files in os.walk(java_src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, java_src)
            if rel in skip or not name.endswith(('.java', '.kt')):
                continue
            out = os.path.join(build_src, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copyfile(path, out)


def framework_attrs():
    cache = os.path.join(target, 'framework-attrs.txt')
    if not os.path.exists(cache):
        out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
        with open(cache, 'w') as f:
            f.write('\n'.join(sorted(set(re.findall(r'android:attr/(\w+)', out)))))
    return set(open(cache).read().split())


def expand_macros(text, macros):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    return re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def fix_values(text, fw_attrs):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%p?)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)

    # android: attributes that API 29 lacks: a styleable entry keeps its R field (Styleable_android_x,
    # which the libraries' code reads) through a local attr of that name; their style items go
    def stand_in(m):
        if m.group(1) in fw_attrs:
            return m.group(0)
        missing_attrs.add(m.group(1))
        return '<attr name="android_%s"/>' % m.group(1)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', stand_in, text)
    text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: m.group(0) if m.group(1) in fw_attrs else '', text)
    return text


missing_attrs = set()


def write_missing_attrs():
    """Declares once the local attrs that stand for the android: attributes newer than API 29."""
    folder = os.path.join(aar_res, '_newer-android-attrs', 'res', 'values')
    os.makedirs(folder, exist_ok=True)
    fmt = 'reference|string|integer|boolean|color|float|dimension|fraction'
    with open(os.path.join(folder, 'attrs.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(missing_attrs):
            f.write('    <attr name="android_%s" format="%s"/>\n' % (name, fmt))
        f.write('</resources>\n')
    return os.path.dirname(folder)


def fix_xml_file(text, fw_attrs):
    text = re.sub(r'@id/', '@+id/', text)
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in fw_attrs else '', text)


def aar_files():
    return sorted(p for p in open(aar_list).read().strip().split(os.pathsep) if p)


def merge_manifests(fw_attrs):
    """The app's manifest with each AAR's components and permissions added; elements of one name are joined."""
    ET.register_namespace('android', ANDROID_NS[1:-1])
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    app_tree = ET.parse(src_manifest)
    root = app_tree.getroot()
    app = root.find('application')
    package = root.get('package')
    name = ANDROID_NS + 'name'

    def clean(el):
        for k in list(el.attrib):
            if k.startswith('{http://schemas.android.com/tools}') or \
                    (k.startswith(ANDROID_NS) and k[len(ANDROID_NS):] not in fw_attrs):
                del el.attrib[k]
            elif '${applicationId}' in el.attrib[k]:
                el.attrib[k] = el.attrib[k].replace('${applicationId}', package)
        for c in el:
            clean(c)
        return el

    def built(cls):
        rel = cls.replace('.', os.sep)
        return any(os.path.exists(os.path.join(build_src, rel + ext)) for ext in ('.java', '.kt')) \
            or os.path.exists(os.path.join(classes, rel + '.class'))
    # only classes that are in the build: the host loads each component that the manifest names
    for c in list(app):
        if c.tag in ('activity', 'service', 'receiver', 'provider') and not built(c.get(name)):
            app.remove(c)
    if app.get(name) and not built(app.get(name)):
        del app.attrib[name]
    have = {(c.tag, c.get(name)): c for c in app}
    perms = {c.get(name) for c in root.findall('uses-permission')}
    for aar in aar_files():
        with zipfile.ZipFile(aar) as z:
            lib = ET.fromstring(z.read('AndroidManifest.xml'))
        for p in lib.findall('uses-permission'):
            if p.get(name) not in perms:
                perms.add(p.get(name))
                root.insert(1, clean(p))
        lib_app = lib.find('application')
        for c in (lib_app if lib_app is not None else []):
            key = (c.tag, c.get(name))
            if key in have:
                known = {(m.tag, m.get(name)) for m in have[key]}
                for m in c:
                    if (m.tag, m.get(name)) not in known:
                        have[key].append(clean(m))
            else:
                have[key] = clean(c)
                app.append(have[key])
    app_tree.write(manifest, encoding='utf-8', xml_declaration=True)


def unpack_aars():
    stamp = os.path.join(target, 'aars.stamp')
    aars = aar_files()
    key = 'v2:' + ':'.join(aars)  # v2: the rewriting of the AARs' resources changed
    if os.path.exists(stamp) and open(stamp).read().split('\n', 1)[0] == key \
            and os.path.exists(os.path.join(aar_classes, 'androidx')):
        return [l.split('\t') for l in open(stamp).read().splitlines()[1:]]
    for old in ('aar-jars', 'aar-classes'):
        shutil.rmtree(os.path.join(target, old), ignore_errors=True)
    os.makedirs(aar_classes)
    fw_attrs = framework_attrs()
    shutil.rmtree(aar_res, ignore_errors=True)
    found = []
    fractions = set()
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    jar = os.path.join(target, 'aar-jars', name + '-' + os.path.basename(entry))
                    os.makedirs(os.path.dirname(jar), exist_ok=True)
                    with open(jar, 'wb') as f:
                        f.write(z.read(entry))
                    with zipfile.ZipFile(jar) as j:
                        for c in j.namelist():
                            if c.endswith('.class') or (not c.endswith('/') and not c.startswith('META-INF/MANIFEST')):
                                j.extract(c, aar_classes)
            res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            macros = {}
            for entry in res:
                if entry.startswith('res/values') and entry.endswith('.xml'):
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(entry).decode('utf-8')))
                    fractions.update(re.findall(r'<dimen name="([^"]+)">[-\d.]+%p?</dimen>', z.read(entry).decode('utf-8')))
            for _ in range(3):
                macros = {k: expand_macros(v, macros) for k, v in macros.items()}
            has_res = False
            for entry in res:
                folder = entry.split('/')[1]
                v = re.search(r'-v(\d+)', folder)
                if v and int(v.group(1)) > 29:
                    continue
                out = os.path.join(aar_res, name, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(entry)
                if entry.endswith('.xml'):
                    text = expand_macros(data.decode('utf-8'), macros)
                    text = re.sub(r'@dimen/([\w.]+)', lambda m: '@fraction/' + m.group(1) if m.group(1) in fractions else m.group(0), text)
                    text = fix_values(text, fw_attrs) if folder.startswith('values') else fix_xml_file(text, fw_attrs)
                    data = text.encode('utf-8')
                with open(out, 'wb') as f:
                    f.write(data)
                has_res = True
        found.append([pkg, os.path.join(aar_res, name, 'res') if has_res else ''])
    found.append(['', write_missing_attrs()])
    with open(stamp, 'w') as f:
        f.write(key + '\n' + '\n'.join('\t'.join(x) for x in found))
    return found


def run_aapt(aars):
    merge_manifests(framework_attrs())
    if os.path.exists(gen_r):
        shutil.rmtree(gen_r)
    os.makedirs(gen_r)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK, '-J', gen_r, '-F', apk,
           '-S', os.path.join(base, 'src', 'main', 'res')]
    assets = os.path.join(base, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    pkgs = []
    for pkg, res in aars:
        if res:
            cmd += ['-S', res]
        if pkg and pkg not in pkgs and pkg != 'com.lanrinex.pocid':
            pkgs.append(pkg)
    cmd += ['--extra-packages', ':'.join(pkgs)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed')
    props = os.path.join(classes, 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
                f'android_merged_assets={assets}\nandroid_custom_package=com.lanrinex.pocid\n')


if __name__ == '__main__':
    copy_sources()
    found = unpack_aars()
    shutil.rmtree(classes, ignore_errors=True)
    shutil.copytree(aar_classes, classes, copy_function=os.link)
    run_aapt(found)
