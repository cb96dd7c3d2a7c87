#!/usr/bin/env python3
"""Build step that Maven runs in generate-sources (no Android SDK or Gradle here).

1. Puts the classes of every AAR that target/aars holds on the class path: main AARs
   (target/aars/main) into target/classes, test-only ones (the rest of target/aars/all) into
   target/test-classes.
2. Compiles src/main/res and the main AARs' res with Debian's aapt into R.java for the app and for
   every library package that reads its own R (target/generated-sources/r), and into the resource
   apk that Robolectric reads (target/resources.ap_).

  python3 scripts/android_prepare.py TARGET_DIR
"""
import glob, os, re, subprocess, sys, zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
SIGNATURE = re.compile(r'^META-INF/.*\.(SF|RSA|DSA|EC)$|(^|/)module-info\.class$')


def unpack(aar, out_dir, classes_dir):
    stamp = os.path.join(out_dir, '.unpacked')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        z.extractall(out_dir)
    for jar in [os.path.join(out_dir, 'classes.jar')] + sorted(glob.glob(os.path.join(out_dir, 'libs', '*.jar'))):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not SIGNATURE.search(n)])
    fix_res_for_old_aapt(os.path.join(out_dir, 'res'))
    open(stamp, 'w').close()


def fix_res_for_old_aapt(res_dir):
    """aapt 10 rejects <id name="x"/> in values, and android:lStar (API 31) is unknown to API 29."""
    for path in glob.glob(os.path.join(res_dir, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if fixed != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(fixed)


def aar_package(out_dir):
    with open(os.path.join(out_dir, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def main(target):
    project = os.path.dirname(os.path.abspath(target))
    aars = os.path.join(target, 'aars')
    main_aars = sorted(glob.glob(os.path.join(aars, 'main', '*.aar')))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(aars, 'all', '*.aar'))) if os.path.basename(a) not in main_names]
    res_dirs, packages = [], []
    for aar, classes in [(a, 'classes') for a in main_aars] + [(a, 'test-classes') for a in test_aars]:
        out_dir = os.path.join(aars, 'unpacked', os.path.basename(aar)[:-4])
        unpack(aar, out_dir, os.path.join(target, classes))
        if classes != 'classes':
            continue
        if glob.glob(os.path.join(out_dir, 'res', '*', '*')):
            res_dirs += ['-S', os.path.join(out_dir, 'res')]
        r_txt = os.path.join(out_dir, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(aar_package(out_dir))
    r_dir = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay',
                    '-M', os.path.join(project, 'src', 'main', 'AndroidManifest.xml'),
                    '-I', FRAMEWORK_RES, '-S', os.path.join(project, 'src', 'main', 'res')] + res_dirs +
                   ['-J', r_dir, '--extra-packages', ':'.join(sorted(set(packages) - {'com.zenretor.app'})),
                    '-F', os.path.join(target, 'resources.ap_')], check=True)


if __name__ == '__main__':
    main(sys.argv[1])
