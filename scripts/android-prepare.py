#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
classes on the class path (target/classes, or target/test-classes for the test-only androidx ones),
runs Debian's aapt over the app's and the AARs' resources (R sources and target/resources.ap_) and
writes com/android/tools/test_config.properties for Robolectric."""
import io, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
unpacked = os.path.join(target, "aar-unpacked")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
framework = "/usr/share/android-framework-res/framework-res.apk"


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith(".class"):
                jar.extract(name, dest)


res_dirs, packages = [], []
for aar in sorted(os.listdir(aars)):
    if not aar.endswith(".aar"):
        continue
    out = os.path.join(unpacked, aar[:-4])
    test_only = aar.startswith("androidx.")
    if not os.path.isdir(out):
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            z.extractall(out)
            dest = test_classes if test_only else classes
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unzip_jar(z.read(name), dest)
    if test_only:
        continue
    res = os.path.join(out, "res")
    if os.path.isdir(res) and any(os.scandir(res)):
        res_dirs.append(res)
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-A", os.path.join(base, "src", "main", "assets"), "-I", framework,
        "--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)
# The app's Manifest class is committed in src/main/java; compile no second copy.
os.remove(os.path.join(gen, "it", "dortevio", "mobile", "lamiera", "Manifest.java"))

config = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=it.dortevio.mobile.lamiera\n"
            % (manifest, apk))
