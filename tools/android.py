#!/usr/bin/env python3
"""Puts the AndroidX and Coil AARs, which Maven can't put on a class path, into the Maven build.

  python3 tools/android.py lock      writes deps.lock: the dependencies below, resolved the way
                                     Gradle does (highest version asked for wins)
  python3 tools/android.py prepare   (pom.xml runs it) fetches deps.lock, unpacks its classes into
                                     target/, links all resources with aapt, writes Robolectric's
                                     test_config.properties
"""
import io, re, subprocess, sys, zipfile
from pathlib import Path

MAIN = ['androidx.activity:activity-compose:1.9.3', 'androidx.navigation:navigation-compose:2.8.5',
        'androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7', 'androidx.compose.material3:material3:1.3.1',
        'androidx.core:core:1.13.0', 'io.coil-kt:coil-compose:2.7.0',
        # AndroidX aligns these groups through Gradle metadata, which Maven doesn't read.
        'androidx.compose.ui:ui:1.7.6', 'androidx.compose.foundation:foundation:1.7.6'] + [
        f'androidx.lifecycle:lifecycle-{a}:2.8.7' for a in ('runtime-ktx', 'runtime-compose', 'viewmodel-ktx', 'process', 'common-java8')]
TEST = ['androidx.compose.ui:ui-test-junit4:1.7.6', 'org.robolectric:robolectric:4.18.1']
ROOT = Path(__file__).resolve().parent.parent
WORK = ROOT / 'target' / 'lock'
LOCK = ROOT / 'deps.lock'
REPO = Path(sys.argv[2]) if len(sys.argv) > 2 else Path.home() / '.m2' / 'repository'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def mvn(deps, managed, *goals, check=True):
    """Runs Maven on a throwaway pom that lists deps (g:a:v:type) flat."""
    def dep(coords, extra=''):
        g, a, v, t = (coords.split(':') + ['jar'])[:4]
        return (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                f'<type>{t}</type>{extra}</dependency>')
    flat = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    WORK.mkdir(parents=True, exist_ok=True)
    (WORK / 'pom.xml').write_text(
        '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
        f'<dependencyManagement><dependencies>{"".join(dep(d) for d in managed)}</dependencies></dependencyManagement>'
        f'<dependencies>{"".join(dep(d, "" if managed else flat) for d in deps)}</dependencies></project>')
    run = subprocess.run(['mvn', '-B', '-ntp', '-f', str(WORK / 'pom.xml'), f'-Dmaven.repo.local={REPO}', *goals],
                         capture_output=True, text=True)
    if run.returncode and check:
        sys.exit(run.stdout + run.stderr)
    return run.stdout


def version_key(v):
    return [(1, int(p)) if p.isdigit() else (0, p) for p in re.split(r'[.-]', v)] + [(0.5, '')]


def closure(directs, pins):
    """Every g:a that directs reach, with the versions pins give them; pins rise to the highest asked."""
    while True:
        # Maven manages by type as well, and the POMs name one AAR both with type jar and aar.
        out = mvn(directs, [f'{g}:{a}:{v}:{t}' for (g, a), v in pins.items() for t in ('jar', 'aar')],
                  'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose', check=False)
        # Versions named in a conflict that Maven can't settle count too: pinned, they settle it.
        found = {}
        for g, a, v, managed_from in re.findall(
                r'([\w.-]+):([\w.-]+):(?:jar|aar|pom):\[?([\w.-]+)(?:[^\n,\]]*?version managed from \[?([\w.-]+))?', out):
            for version in (v, managed_from):
                if g != 'x' and version and version_key(version) > version_key(found.get((g, a), '0')):
                    found[g, a] = version
        raised = {k: v for k, v in found.items() if k not in pins or version_key(v) > version_key(pins[k])}
        if not raised:
            if 'BUILD SUCCESS' not in out:
                sys.exit(out)
            return found.keys()
        pins.update(raised)


def lock():
    pins = {}
    closure(MAIN + TEST, pins)
    main = set(closure(MAIN, pins))
    # What pom.xml itself brings as jars stays Maven's; its AARs (androidx.test:monitor) come from here.
    listed = re.findall(r'([\w.-]+):([\w.-]+):jar:', subprocess.run(
        ['mvn', '-B', '-ntp', '-f', str(ROOT / 'pom.xml'), 'dependency:list'], capture_output=True, text=True).stdout)
    rows = []
    for (g, a), v in sorted(pins.items()):
        text = (REPO / g.replace('.', '/') / a / v / f'{a}-{v}.pom').read_text()
        # A multiplatform umbrella holds no code; it names its platform twin (ui -> ui-android).
        if (g, a) in set(listed) or f'<artifactId>{a}-android</artifactId>' in text or f'<artifactId>{a}-jvm</artifactId>' in text:
            continue
        kind = 'aar' if '<packaging>aar</packaging>' in text else 'jar'
        rows.append(f'{g}:{a}:{v}:{kind}:{"main" if (g, a) in main else "test"}')
    LOCK.write_text('\n'.join(rows) + '\n')


def unpack(data, dest, services):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.endswith('module-info.class') or re.match(
                    r'META-INF/(versions/|MANIFEST|[^/]+\.(SF|RSA|DSA)$)', name):
                continue
            if name.startswith('META-INF/services/'):
                services.setdefault(dest / name, []).append(jar.read(name))
                continue
            (dest / name).parent.mkdir(parents=True, exist_ok=True)
            (dest / name).write_bytes(jar.read(name))


def prepare():
    rows = [line.split(':') for line in LOCK.read_text().split()]
    files = [REPO / g.replace('.', '/') / a / v / f'{a}-{v}.{t}' for g, a, v, t, _ in rows]
    if not all(f.exists() for f in files):
        mvn([':'.join(r[:4]) for r in rows], [], 'dependency:resolve')
    stamp = WORK / 'stamp'
    res_dirs, packages = [], []
    if not stamp.exists() or stamp.read_text() != LOCK.read_text():
        services = {}
        for (g, a, v, t, scope), f in zip(rows, files):
            dest = ROOT / 'target' / ('classes' if scope == 'main' else 'test-classes')
            if t == 'jar':
                unpack(f, dest, services)
                continue
            with zipfile.ZipFile(f) as aar:
                for name in aar.namelist():
                    if name == 'classes.jar' or re.match(r'libs/.*\.jar$', name):
                        unpack(io.BytesIO(aar.read(name)), dest, services)
                    elif name.startswith('res/') and not name.endswith('/'):
                        data = aar.read(name)
                        if name.endswith('.xml'):
                            # aapt v1 knows neither the <id name=""/> shorthand nor android:lStar.
                            data = re.sub(rb'<id name=', b'<item type="id" name=', data)
                            data = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b'', data)
                        out = WORK / 'res' / f'{g}.{a}' / name
                        out.parent.mkdir(parents=True, exist_ok=True)
                        out.write_bytes(data)
        for path, parts in services.items():
            path.parent.mkdir(parents=True, exist_ok=True)
            path.write_bytes(b'\n'.join(parts))
        stamp.write_text(LOCK.read_text())
    for (g, a, v, t, _), f in zip(rows, files):
        if t == 'aar' and (WORK / 'res' / f'{g}.{a}').exists():
            res_dirs += ['-S', str(WORK / 'res' / f'{g}.{a}' / 'res')]
        if t == 'aar':
            with zipfile.ZipFile(f) as aar:
                if 'R.txt' in aar.namelist() and aar.read('R.txt').strip():
                    packages.append(re.search(rb'package="([^"]+)"', aar.read('AndroidManifest.xml'))[1].decode())
    gen = WORK / 'gen'
    gen.mkdir(exist_ok=True)
    manifest = ROOT / 'src' / 'main' / 'AndroidManifest.xml'
    apk = ROOT / 'target' / 'resources.ap_'
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', str(manifest),
                    '-S', str(ROOT / 'src' / 'main' / 'res'), *res_dirs, '-I', FRAMEWORK, '-F', str(apk),
                    '-J', str(gen), '--extra-packages', ':'.join(packages)], check=True)
    # The app's own R is the hand-written one in src/main/java; res/values/public.xml keeps its ids.
    sources = [str(p) for p in gen.rglob('R.java') if p.parent != gen / 'dev' / 'allpub' / 'android']
    subprocess.run(['javac', '-nowarn', '-d', str(ROOT / 'target' / 'classes'), *sources], check=True)
    config = ROOT / 'target' / 'test-classes' / 'com' / 'android' / 'tools' / 'test_config.properties'
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                      'android_custom_package=dev.allpub.android\n')


if __name__ == '__main__':
    {'lock': lock, 'prepare': prepare}[sys.argv[1]]()
