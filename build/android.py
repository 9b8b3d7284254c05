#!/usr/bin/env python3
"""Android side of the Maven build, run by the pom in the initialize phase.

Maven fetches the AAR libraries (target/aar/lib) but cannot use them; this script
1. unpacks each AAR (classes.jar, libs/*.jar, res/, manifest) under target/aar/x,
   and rewrites the few resource forms Debian's aapt cannot read;
2. extracts all AAR classes into target/classes, which is on every class path of the build;
3. copies src/main/java to target/app-src, less the files that README.md lists as left out,
   and with stubs/lib, the stand-ins for libraries that no registry serves;
4. runs aapt over src/main/res and the AARs' res: R.java for the app, the support SDK
   and every library package, and the binary resource table target/aar/resources.ap_;
5. writes com/android/tools/test_config.properties, which points Robolectric at that table;
6. makes target/kotlin-plugins/android-extensions.jar, the synthetic-views compiler plugin, for the
   Maven plugin's compiler, which is not shaded (Maven serves the plugin only in shaded form).
"""
import os, re, shutil, struct, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AAR = os.path.join(TARGET, "aar")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zentetra.vpn"
EXTRA_PACKAGES = ["com.melvinia.beacon.ui"]


def unpack(lib):
    name = os.path.basename(lib)[:-4]
    out = os.path.join(AAR, "x", name)
    if os.path.exists(os.path.join(out, ".done")):
        return out
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(lib) as z:
        for entry in z.namelist():
            if entry in ("classes.jar", "AndroidManifest.xml", "R.txt") or entry.startswith(("res/", "libs/")):
                z.extract(entry, out)
    fix_res(os.path.join(out, "res"))
    open(os.path.join(out, ".done"), "w").close()
    return out


ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
LSTAR_ITEM = re.compile(r'\s*<item\s+name="(android:)?lStar"[^>]*>[^<]*</item>')
LSTAR_ATTR = re.compile(r'\s+(android|app):lStar="[^"]*"|\s*<attr name="android:lStar"\s*/>')
PERCENT_DIMEN = re.compile(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>')
FRAMEWORK_ATTR_FORMAT = re.compile(r'<attr\s+format="[^"]*"\s+name="android:')


def fix_res(res):
    """aapt (API 29) knows neither <id name=.../> nor android:lStar (API 31), takes no format
    for a framework attribute in a styleable, no percent in a <dimen>, and no @id/x in a layout before its @+id/x."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        level = re.search(r"-v(\d+)$", d)
        if level and int(level.group(1)) > 29:
            shutil.rmtree(os.path.join(res, d))  # needs a newer framework than aapt's
    for d, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(d, f)
            text = open(p, encoding="utf-8").read()
            new = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
            new = LSTAR_ITEM.sub("", new)
            new = LSTAR_ATTR.sub("", new)
            new = PERCENT_DIMEN.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
            new = FRAMEWORK_ATTR_FORMAT.sub('<attr name="android:', new)
            if os.path.basename(d).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


def extract_classes(dirs):
    stamp = os.path.join(AAR, "classes.done")
    jars = [os.path.join(d, "classes.jar") for d in dirs]
    for d in dirs:
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, f) for f in sorted(os.listdir(libs)) if f.endswith(".jar")]
    jars = [j for j in jars if os.path.exists(j)]
    if os.path.exists(stamp) and all(os.path.getmtime(j) <= os.path.getmtime(stamp) for j in jars):
        return
    out = os.path.join(TARGET, "classes")
    for j in jars:
        with zipfile.ZipFile(j) as z:
            for e in z.namelist():
                if not e.endswith("/") and (not e.startswith("META-INF/") or e.endswith(".kotlin_module")):
                    z.extract(e, out)
    open(stamp, "w").close()


def copy_sources():
    src = os.path.join(ROOT, "src", "main", "java")
    dst = os.path.join(TARGET, "app-src")
    readme = open(os.path.join(ROOT, "README.md"), encoding="utf-8").read()
    left_out = readme.split("## First-commit files left out of the build", 1)[1].split("\n## ", 1)[0]
    excluded = set(re.findall(r"^- `([^`]+)`:", left_out, re.M))
    shutil.rmtree(dst, ignore_errors=True)
    stubs = os.path.join(ROOT, "stubs", "lib")
    if os.path.isdir(stubs):
        shutil.copytree(stubs, dst)
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel in excluded:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(d, f), os.path.join(dst, rel))


def manifest_package(d):
    m = os.path.join(d, "AndroidManifest.xml")
    if not os.path.exists(m):
        return None
    found = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read())
    return found.group(1) if found else None


def run_aapt(dirs):
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs = [os.path.join(ROOT, "src", "main", "res")]
    for d in dirs:
        if os.path.isdir(os.path.join(d, "res")):
            res_dirs.append(os.path.join(d, "res"))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(AAR, "resources.ap_"),
           "--extra-packages", ":".join(EXTRA_PACKAGES)]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for r in res_dirs:
        cmd += ["-S", r]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    library_r_classes(gen, dirs)


FIELD = re.compile(r"public static (?:final )?(int(?:\[\])?) (\w+)\s*=\s*([^;]*);")


def library_r_classes(gen, dirs):
    """Each library gets an R with the fields of its R.txt, valued as in the app's R."""
    app_r = open(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"), encoding="utf-8").read()
    values = {}
    for cls in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", app_r, re.S):
        for kind, name, value in FIELD.findall(cls.group(2)):
            values[(cls.group(1), name)] = (kind, " ".join(value.split()))
    # core reads ColorStateListItem_android_lStar, whose attribute fix_res dropped: point it at the
    # same styleable's own lStar, which nothing in these resources sets either.
    if ("styleable", "ColorStateListItem_lStar") in values:
        values[("styleable", "ColorStateListItem_android_lStar")] = values[("styleable", "ColorStateListItem_lStar")]
    done = {APP_PACKAGE} | set(EXTRA_PACKAGES)
    for d in dirs:
        package, rtxt = manifest_package(d), os.path.join(d, "R.txt")
        if not package or package in done or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        done.add(package)
        classes = {}
        for line in open(rtxt, encoding="utf-8"):
            parts = line.split()
            if len(parts) >= 3 and (parts[1], parts[2]) in values:
                kind, value = values[(parts[1], parts[2])]
                classes.setdefault(parts[1], []).append("        public static %s %s = %s;" % (kind, parts[2], value))
        out = os.path.join(gen, *package.split("."))
        os.makedirs(out, exist_ok=True)
        with open(os.path.join(out, "R.java"), "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind in sorted(classes):
                f.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(classes[kind])))
            f.write("}\n")


def write_test_config():
    d = os.path.join(TARGET, "classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src", "main", "assets"))
        f.write("android_resource_apk=%s\n" % os.path.join(AAR, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


SHADED = [(b"org/jetbrains/kotlin/com/intellij/", b"com/intellij/"),
          (b"org.jetbrains.kotlin.com.intellij.", b"com.intellij.")]


def unshade_class(data):
    """The class file with the shaded prefixes taken off its constant pool's strings."""
    out, pos = [data[:10]], 10
    count = struct.unpack(">H", data[8:10])[0]
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in SHADED:
                text = text.replace(old, new)
            out.append(bytes([1]) + struct.pack(">H", len(text)) + text)
            pos += 3 + length
        else:
            size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 16: 2, 19: 2, 20: 2, 15: 3}.get(tag, 4)
            out.append(data[pos:pos + 1 + size])
            pos += 1 + size
            i += 1 if tag in (5, 6) else 0
        i += 1
    out.append(data[pos:])
    return b"".join(out)


def unshade_plugin():
    plugins = os.path.join(TARGET, "kotlin-plugins")
    src, dst = os.path.join(plugins, "kotlin-android-extensions.jar"), os.path.join(plugins, "android-extensions.jar")
    if not os.path.exists(src) or os.path.exists(dst) and os.path.getmtime(dst) >= os.path.getmtime(src):
        return
    with zipfile.ZipFile(src) as z, zipfile.ZipFile(dst, "w", zipfile.ZIP_DEFLATED) as out:
        for e in z.infolist():
            data = z.read(e.filename)
            out.writestr(e, unshade_class(data) if e.filename.endswith(".class") else data)


def main():
    # javac's incremental mode deletes the classes it recorded as its own last time, even where the
    # Kotlin classes copied in since have taken their place: forget that record, so it only adds.
    shutil.rmtree(os.path.join(TARGET, "maven-status", "maven-compiler-plugin", "compile"), ignore_errors=True)
    libs = sorted(os.path.join(AAR, "lib", f) for f in os.listdir(os.path.join(AAR, "lib")) if f.endswith(".aar"))
    dirs = [unpack(l) for l in libs]
    extract_classes(dirs)
    copy_sources()
    run_aapt(dirs)
    write_test_config()
    unshade_plugin()


if __name__ == "__main__":
    main()
