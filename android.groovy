// android.groovy — run by gmavenplus-plugin in generate-sources (see pom.xml).
//
// Maven cannot resolve AndroidX graphs by itself: their POMs name AAR dependencies without
// <type>aar</type> (so Maven asks for a .jar that does not exist) and pin exact ranges such as
// [1.8.1] that clash between versions. This script resolves the AndroidX roots listed in the pom
// properties android.dependencies / android.testDependencies the way Gradle does (newest
// requested version wins, ranges [x] read as x, POM exclusions honoured), taking the packaging
// from each POM (aar or jar), with Maven's own <dependencies> treated as fixed.
// Then it:
//  1. unpacks the classes of every artifact (classes.jar + libs/*.jar of an AAR, or the jar)
//     into target/classes (main) or target/test-classes (test-only) — so they sit on the
//     compile and test class paths without Maven knowing; the AARs Maven itself resolved
//     (androidx.test:monitor from Robolectric) are unpacked as well;
//  2. runs aapt (v1) on src/main/res + every AAR's res/ against framework-res.apk, writing
//     target/generated-sources/aapt/**/R.java (app package + each AAR's package via
//     --extra-packages) and target/android/resources.ap_;
//  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import java.security.MessageDigest
import java.util.zip.ZipFile

// pom <properties>, overridable with -Dname=value on the command line
def props = new Properties()
props.putAll(project.properties)
props.putAll(session.userProperties)
def basedir = project.basedir
def target = new File(project.build.directory)
def work = new File(target, 'android')
def classesDir = new File(project.build.outputDirectory)
def testClassesDir = new File(project.build.testOutputDirectory)
def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }
def split = { String s -> (s ?: '').split(/\s+/).findAll { it } }
def mainRoots = split(props['android.dependencies'])
def testRoots = split(props['android.testDependencies'])
def manifest = new File(basedir, props['android.manifest'] ?: 'src/main/AndroidManifest.xml')
def resDir = new File(basedir, props['android.res'] ?: 'src/main/res')
def frameworkRes = props['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aaptExe = props['android.aapt'] ?: 'aapt'
def rDir = new File(target, 'generated-sources/aapt')
def apk = new File(work, 'resources.ap_')

// Maven's own dependencies stay Maven's: their versions win and Maven puts their jars on the paths.
def pinned = [:]
project.artifacts.each { pinned["${it.groupId}:${it.artifactId}".toString()] = it }

// ---- 1. resolve --------------------------------------------------------------------------
def descriptors = [:]
def descriptor = { String ga, String v, String from ->
    def key = "$ga:$v".toString()
    if (!descriptors.containsKey(key)) {
        def (g, a) = ga.split(':')
        try {   // fail here, with the name, rather than read a missing POM as 'no dependencies'
            system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
        } catch (Exception e) {
            throw new IllegalStateException("android.groovy: no POM for ${ga}:${v}, asked for by ${from}: ${e.message}")
        }
        descriptors[key] = system.readArtifactDescriptor(rs,
                new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    }
    descriptors[key]
}
def plainVersion = { String ga, String v ->
    def m = v =~ /^\[([^,\[\]()]+)\]$/
    if (m) return m.group(1)                       // exact pin [1.2.3]
    if (!(v ==~ /^[\[(].*/)) return v
    def (g, a) = ga.split(':')                     // a real range: newest version in it
    system.resolveVersionRange(rs, new VersionRangeRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
            .highestVersion.toString()
}
def excluded = { Set ex, String ga ->
    def (g, a) = ga.split(':')
    ex.any { e -> def (eg, ea) = e.split(':'); (eg == '*' || eg == g) && (ea == '*' || ea == a) }
}
def pinnedAsks = [:]
// One walk from the roots, each node at the version chosen so far; returns the newest requested
// versions and the order the nodes were reached in. Nodes in pins are Maven's: not followed.
def walk = { List roots, Map chosen, Map pins ->
    def asked = [:], order = [], queue = new ArrayDeque(), constraints = [:]
    roots.each { def p = it.split(':'); queue << [ga: "${p[0]}:${p[1]}".toString(), v: p[p.size() - 1], ex: [] as Set, from: 'the pom'] }
    while (queue) {
        def n = queue.poll()
        def v = plainVersion(n.ga, n.v)
        if (pins[n.ga]) {
            if (newer(v, pins[n.ga].version) && (!pinnedAsks[n.ga] || newer(v, pinnedAsks[n.ga]))) pinnedAsks[n.ga] = v
            continue
        }
        if (!asked[n.ga] || newer(v, asked[n.ga])) asked[n.ga] = v
        if (n.ga in order) continue
        order << n.ga
        def nv = chosen[n.ga] ?: v
        def desc = descriptor(n.ga, nv, n.from)
        // Gradle writes its version constraints (e.g. "all of androidx.compose.ui at 1.12.1")
        // into the POM as <dependencyManagement>: they raise a module only if it is in the graph.
        desc.managedDependencies.each { d ->
            def ga = "${d.artifact.groupId}:${d.artifact.artifactId}".toString()
            def cv = plainVersion(ga, d.artifact.version)
            if (!constraints[ga] || newer(cv, constraints[ga])) constraints[ga] = cv
        }
        desc.dependencies.each { d ->
            if (d.optional || !(d.scope in ['compile', 'runtime', ''])) return
            def ga = "${d.artifact.groupId}:${d.artifact.artifactId}".toString()
            if (excluded(n.ex, ga)) return
            queue << [ga: ga, v: d.artifact.version, from: "${n.ga}:${nv}".toString(),
                      ex: n.ex + d.exclusions.collect { "${it.groupId}:${it.artifactId}".toString() }]
        }
    }
    constraints.each { ga, cv -> if (asked[ga] && newer(cv, asked[ga])) asked[ga] = cv }
    [asked, order]
}
// Walk again with the newest versions until nothing changes.
def settle = { List roots, Map pins ->
    def chosen = [:]
    for (int pass = 0; ; pass++) {
        def (asked, order) = walk(roots, chosen, pins)
        if (asked == chosen) return [chosen, order]
        if (pass == 20) throw new IllegalStateException('android.groovy: versions do not settle')
        chosen = asked
    }
}
// main: Maven's test-scope jars (Robolectric's guava, jspecify, ...) are not visible to main code,
// so the main graph resolves those itself; test-only nodes: what main + test roots add.
def (chosenMain, mainOrder) = settle(mainRoots, pinned.findAll { ga, a -> a.scope != 'test' })
def (chosenAll, allOrder) = settle(mainRoots + testRoots, pinned)
def testOrder = allOrder - mainOrder
chosenAll.each { ga, v ->
    if (chosenMain[ga] && newer(v, chosenMain[ga])) log.warn("android.groovy: the test roots ask for ${ga}:${v}; tests run with the main graph's ${chosenMain[ga]}")
}
def versionOf = { String ga -> chosenMain[ga] ?: chosenAll[ga] }
work.mkdirs()
new File(work, 'resolved.txt').text = (mainOrder.collect { "${it}:${versionOf(it)}" } + testOrder.collect { "${it}:${versionOf(it)} (test)" }).sort().join('\n') + '\n'
pinnedAsks.each { ga, v -> log.warn("android.groovy: ${ga} is fixed by the pom at ${pinned[ga].version}, but the AndroidX graph asks for ${v}") }

def fetch = { String g, String a, String ext, String v ->
    system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
}
// [ga, version, file, main?] for everything to unpack, in graph order; plus Maven's own AARs.
def items = []
[[mainOrder, true], [testOrder, false]].each { order, isMain ->
    order.each { String ga ->
        def (g, a) = ga.split(':')
        def v = versionOf(ga)
        def packaging = ((fetch(g, a, 'pom', v).text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/).with { it ? it.group(1) : 'jar' })
        if (packaging == 'pom') return
        items << [ga: ga, v: v, file: fetch(g, a, packaging == 'aar' ? 'aar' : 'jar', v), main: isMain]
    }
}
project.artifacts.findAll { it.type == 'aar' }.each {
    items << [ga: "${it.groupId}:${it.artifactId}".toString(), v: it.version, file: it.file, main: !(it.scope in ['test'])]
}

// ---- 2. unpack (skipped when nothing changed) -----------------------------------------------
def stampText = new File(basedir, 'android.groovy').text.hashCode() + '\n' + items.collect { "${it.ga}:${it.v}:${it.main}" }.join('\n')
def stamp = new File(work, 'unpacked.txt')
def aarDir = new File(work, 'aar')
if (!stamp.exists() || stamp.text != stampText || !classesDir.exists()) {
    // a changed graph starts from empty class folders: no stale classes of other versions
    [aarDir, classesDir, testClassesDir].each { it.deleteDir() }
    def services = [:]   // META-INF/services files are merged, not overwritten
    def unpackClasses = { ZipFile z, File dest ->
        z.entries().each { e ->
            def name = e.name
            if (e.directory || name.endsWith('module-info.class') || name.startsWith('META-INF/versions/')
                    || name ==~ /META-INF\/[^\/]+\.(MF|SF|RSA|DSA|EC)/ || name.endsWith('.knm')
                    || name == 'META-INF/kotlin-project-structure-metadata.json') return
            if (name.startsWith('META-INF/services/') && !name.endsWith('/')) {
                def key = [dest, name]
                services[key] = (services[key] ?: '') + z.getInputStream(e).getText('UTF-8') + '\n'
                return
            }
            def out = new File(dest, name)
            out.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { i -> out.withOutputStream { it << i } }
        }
    }
    items.each { it ->
        def dest = it.main ? classesDir : testClassesDir
        if (it.file.name.endsWith('.aar')) {
            def ex = new File(aarDir, it.ga.replace(':', '_'))
            new ZipFile(it.file).withCloseable { z ->
                z.entries().each { e ->
                    if (e.directory) return
                    def out = new File(ex, e.name)
                    out.parentFile.mkdirs()
                    z.getInputStream(e).withCloseable { i -> out.withOutputStream { o -> o << i } }
                }
            }
            // framework-res.apk is API 29: drop the res folders for API 30+ (they name framework
            // resources it lacks, e.g. @android:color/system_neutral1_1000); Robolectric then
            // takes the base values.
            new File(ex, 'res').listFiles()?.findAll { d -> (d.name =~ /-v(\d+)$/).with { it && (it.group(1) as int) > 29 } }*.deleteDir()
            // aapt v1 does not know the <id name="x"/> shorthand that AARs built by aapt2 carry.
            if (new File(ex, 'res').directory) new File(ex, 'res').eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    def t = f.getText('UTF-8')
                    def u = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    if (u != t) f.setText(u, 'UTF-8')
                }
            }
            def jars = [new File(ex, 'classes.jar')] + (new File(ex, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
            jars.findAll { it.exists() }.each { j -> new ZipFile(j).withCloseable { z -> unpackClasses(z, dest) } }
            new File(ex, 'main').text = it.main.toString()
        } else {
            // a KMP root artifact's jar holds only Kotlin metadata (its POM points at the -jvm
            // or -android artifact): nothing for a JVM class path
            new ZipFile(it.file).withCloseable { z -> if (z.entries().any { e -> e.name.endsWith('.class') }) unpackClasses(z, dest) }
        }
    }
    services.each { key, text ->
        def (dest, name) = key
        def out = new File(dest, name)
        out.parentFile.mkdirs()
        out.text = text
    }
    work.mkdirs()
    stamp.text = stampText
}

// ---- 3. aapt -----------------------------------------------------------------------------
// The AARs that bring resources: res/ to merge, and their packages for an R class each.
def aars = items.findAll { it.file.name.endsWith('.aar') }.collect { new File(aarDir, it.ga.replace(':', '_')) }
def withRes = aars.findAll { new File(it, 'res').directory && new File(it, 'res').list().length > 0 }
def packageOf = { File m -> (m.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/).with { it ? it.group(1) : null } }
def appPackage = packageOf(manifest)
def extraPackages = aars.findAll { new File(it, 'R.txt').with { f -> f.exists() && f.length() > 0 } }
        .collect { packageOf(new File(it, 'AndroidManifest.xml')) }.findAll { it && it != appPackage }.unique()
def resDirs = ([resDir] + withRes.collect { new File(it, 'res') }).findAll { it.directory }
def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-J', rDir.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
def assetsDir = new File(basedir, 'src/main/assets')
if (assetsDir.directory) cmd += ['-A', assetsDir.path]
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
def aaptInputs = cmd.join(' ') + '\n' + (resDirs + [assetsDir]).findAll { it.directory }.collect { d ->
    def md = MessageDigest.getInstance('SHA-1')
    d.eachFileRecurse { f -> if (f.file) { md.update(f.path.bytes); md.update(f.bytes) } }
    md.digest().encodeHex().toString()
}.join('\n') + '\n' + manifest.text
def aaptStamp = new File(work, 'aapt-inputs.txt')
def run = { List c ->
    def proc = c.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.waitForProcessOutput(out, err)
    [proc.exitValue(), err.toString()]
}
if (!aaptStamp.exists() || aaptStamp.text != aaptInputs || !apk.exists() || !rDir.exists()) {
    // Framework attributes newer than API 29 that AAR styleables name (android:lStar, API 31):
    // aapt gets them from a second -I package "android" built here, with their real ids read
    // from android.R$attr of the android-all jar (provided dependency).
    def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }?.file
    def ext = new File(work, 'framework-ext')
    def extList = new File(ext, 'attrs.txt')   // attributes found missing by an earlier run
    def extAttrs = new TreeSet(extList.exists() && new File(ext, 'ext.ap_').exists() ? split(extList.text) : [])
    for (int attempt = 0; ; attempt++) {
        rDir.deleteDir(); rDir.mkdirs(); apk.parentFile.mkdirs()
        def c = cmd + (extAttrs ? ['-I', new File(ext, 'ext.ap_').path] : [])
        def (code, err) = run(c)
        if (code == 0) break
        def missing = ((err =~ /unable to find attribute android:(\w+)/).collect { it[1] }
                + (err =~ /No resource identifier found for attribute '(\w+)' in package 'android'/).collect { it[1] }) as Set
        if (!missing || extAttrs.containsAll(missing) || !androidAll || attempt > 4) {
            log.error(err)
            throw new IllegalStateException("aapt failed (exit ${code}): ${c.join(' ')}")
        }
        extAttrs.addAll(missing)
        def attrClass = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
        ext.deleteDir(); new File(ext, 'res/values').mkdirs()
        new File(ext, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>'
        new File(ext, 'res/values/attrs.xml').text = '<resources>\n' + extAttrs.collect { a ->
            "  <attr name=\"${a}\"/>\n  <public type=\"attr\" name=\"${a}\" id=\"${String.format('0x%08x', attrClass.getField(a).getInt(null))}\"/>\n"
        }.join('') + '</resources>\n'
        def (c2, e2) = run([aaptExe, 'package', '-f', '-x', '-M', new File(ext, 'AndroidManifest.xml').path,
                            '-S', new File(ext, 'res').path, '-F', new File(ext, 'ext.ap_').path])
        if (c2 != 0) throw new IllegalStateException("aapt (framework extension) failed: ${e2}")
        extList.text = extAttrs.join('\n')
        log.info("android.groovy: framework attributes added for aapt: ${extAttrs}")
    }
    aaptStamp.text = aaptInputs
}
project.addCompileSourceRoot(rDir.path)

// ---- 4a. sources not in the build yet (pom property build.excluded, file names) -------------
def excludedFiles = split(props['build.excluded']) as Set
def javaDir = new File(basedir, 'src/main/java')
if (excludedFiles) {
    def included = new File(target, 'included-java')
    included.deleteDir()
    javaDir.eachFileRecurse { f ->
        if (f.file && !(f.name in excludedFiles)) {
            def out = new File(included, javaDir.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            out.bytes = f.bytes
        }
    }
    project.compileSourceRoots.remove(javaDir.path)
    project.addCompileSourceRoot(included.path)
}

// ---- 4b. the server stand-in's address ------------------------------------------------------
// Builds in other folders (-Dbuild.dir, run side by side) get a loopback address of their own, so
// their test JVMs do not meet each other's server on 127.0.0.1:443.
if (!session.userProperties['standin.hosts'] && target.canonicalPath != new File(basedir, 'target').canonicalPath) {
    def hosts = new File(target, 'standin-hosts')
    hosts.parentFile.mkdirs()
    hosts.text = "127.0.${(target.name.hashCode() & 0x7f) + 1}.1 map.example catalog.example\n"
    project.properties['standin.hosts'] = hosts.path
}

// ---- 4. Robolectric build-system properties -------------------------------------------------
def cfg = new File(testClassesDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=${appPackage}\n"
log.info("android.groovy: ${items.size()} artifacts (${mainOrder.size()} main, ${testOrder.size()} test-only), " +
        "${resDirs.size()} res dirs, R for ${extraPackages.size() + 1} packages")
