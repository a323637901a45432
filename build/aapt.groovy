// aapt v1 (Debian) for the app's resources and the AARs' ones; called by prepare.groovy.
// Returns a closure(project, target, resDirs, packages).
{ project, File target, List<File> resDirs, List<String> packages ->
    def base = project.basedir
    def framework = '/usr/share/android-framework-res/framework-res.apk'
    def run = { List<String> cmd ->
        def p = cmd.execute()
        def out = new StringBuilder(), err = new StringBuilder()
        p.waitForProcessOutput(out, err)
        [p.exitValue(), out.toString() + err.toString()]
    }

    // aapt2-only syntax in the AARs' res, rewritten for aapt v1; variants for API levels past
    // framework-res (29) are left out, the base variants serve.
    resDirs.each { File res -> res.listFiles().findAll { (it.name =~ /-v(\d+)/).find() && (it.name =~ /-v(\d+)/)[0][1].toInteger() > 29 }*.deleteDir() }
    def xmls = resDirs.collectMany { File res -> res.listFiles().findAll { it.isDirectory() }.collectMany { d -> d.listFiles().findAll { it.name.endsWith('.xml') } } }
    def macros = [:]
    xmls.each { f -> (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() } }
    xmls.each { File f ->
        def t = f.text
        def o = t
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
            t = t.replaceAll(/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
            t = t.replaceAll(/(?s)<declare-styleable name="[^"]+">.*?<\/declare-styleable>/) { String s ->
                s = s.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                s = s.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
                def seen = [] as Set
                s.replaceAll(/(?s)\s*<attr name="([^"]+)"(\s*\/>|[^\/]*?>.*?<\/attr>)/) { all, String name, rest ->
                    seen.add(name) ? all : ''
                }
            }
        }
        else t = t.replace('="@id/', '="@+id/')
        if (t.contains('@macro/')) macros.each { k, v -> t = t.replace("@macro/$k\"", v + '"').replace("@macro/$k<", v + '<') }
        if (t != o) f.text = t
    }

    // The stand-in CA of stubs/server (StandInCa loads its ca.p12), made once; its certificate
    // goes into the apk under the asset names of the CAs the app pins (PinnedTrustManager).
    def caDir = new File(target, 'stand-ins/ca')
    def p12 = new File(caDir, 'ca.p12')
    def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
    if (!p12.exists()) {
        caDir.deleteDir()
        caDir.mkdirs()
        def k = run([keytool, '-genkeypair', '-alias', 'ca', '-keyalg', 'RSA', '-keysize', '2048', '-dname', 'CN=Stand-in Root CA',
                     '-ext', 'bc:c', '-ext', 'ku:c=keyCertSign,cRLSign', '-validity', '3650', '-storetype', 'PKCS12',
                     '-keystore', p12.path, '-storepass', 'changeit', '-keypass', 'changeit'])
        if (k[0] != 0) throw new RuntimeException('keytool failed:\n' + k[1])
    }
    def caAssets = new File(target, 'stand-in-assets')
    caAssets.mkdirs()
    ['zes-root-ca.crt', 'seldezo-root-ca.crt'].each { n ->
        run([keytool, '-exportcert', '-rfc', '-alias', 'ca', '-keystore', p12.path, '-storepass', 'changeit', '-file', new File(caAssets, n).path])
    }
    // The tests' JVM settings (pom.xml) name the trust store holding the CA and the hosts file
    // that StandIns writes; until then it names this machine only.
    def trust = new File(caDir, 'truststore.p12')
    if (!trust.exists()) {
        run([keytool, '-importcert', '-noprompt', '-alias', 'stand-in-ca', '-file', new File(caAssets, 'zes-root-ca.crt').path,
             '-keystore', trust.path, '-storetype', 'PKCS12', '-storepass', 'changeit'])
    }
    def hosts = new File(target, 'stand-ins/hosts')
    if (!hosts.exists()) hosts.text = '127.0.0.1 localhost\n'

    def gen = new File(target, 'generated-sources/r')
    gen.mkdirs()
    def apk = new File(target, 'banten.apk')
    def stubDir = new File(target, 'android-stub')
    def missing = [:] as TreeMap
    def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
    def loader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    def args = null
    def result = null
    for (int round = 0; round < 6; round++) {
        def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                   '-M', new File(base, 'src/main/AndroidManifest.xml').path,
                   '-S', new File(base, 'src/main/res').path]
        resDirs.each { cmd += ['-S', it.path] }
        if (new File(base, 'src/main/assets').isDirectory()) cmd += ['-A', new File(base, 'src/main/assets').path]
        cmd += ['-A', caAssets.path]
        if (new File(target, 'aar-assets/assets').isDirectory()) cmd += ['-A', new File(target, 'aar-assets/assets').path]
        if (missing) cmd += ['-I', new File(stubDir, 'android-stub.apk').path]
        cmd += ['-I', framework]
        cmd += ['-J', gen.path, '-F', apk.path]
        if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
        result = run(cmd)
        if (result[0] == 0) break
        // Framework names newer than framework-res: a stub 'android' package with their real ids.
        def found = false
        def add = { String type, String name ->
            def key = type + '/' + name
            if (!missing.containsKey(key)) {
                missing[key] = loader.loadClass('android.R$' + type).getField(name).getInt(null)
                found = true
            }
        }
        (result[1] =~ /No resource identifier found for attribute '([^']+)' in package 'android'/).each { m -> add('attr', m[1]) }
        (result[1] =~ /attr 'android:([^']+)'/).each { m -> add('attr', m[1]) }
        (result[1] =~ /unable to find attribute android:([A-Za-z_]+)/).each { m -> add('attr', m[1]) }
        (result[1] =~ /value '\?android:attr\/([^']+)'/).each { m -> add('attr', m[1]) }
        (result[1] =~ /value '@android:([a-z]+)\/([^']+)'/).each { m -> add(m[1], m[2]) }
        // Flag names newer than framework-res (a service's foregroundServiceType: microphone, ...).
        (result[1] =~ /String types not allowed \(at '(foregroundServiceType)'/).each { m -> add('attr', m[1]) }
        if (!found) break
        stubDir.deleteDir()
        new File(stubDir, 'res/values').mkdirs()
        new File(stubDir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
        def decl = missing.keySet().collect { String k ->
            def (type, name) = k.split('/')
            name == 'foregroundServiceType' ? "  <attr name=\"$name\">\n" + loader.loadClass('android.content.pm.ServiceInfo').fields
                .findAll { f -> f.name.startsWith('FOREGROUND_SERVICE_TYPE_') && Integer.bitCount(f.getInt(null)) == 1 }
                .collect { f -> "    <flag name=\"${f.name.substring(24).toLowerCase().replaceAll(/_([a-z])/) { a, c -> c.toUpperCase() }}\" value=\"${f.getInt(null)}\"/>\n" }
                .join('') + "  </attr>\n" :
            type == 'attr' ? "  <attr name=\"$name\" format=\"float|integer|boolean|color|dimension|reference|string\"/>\n" :
            type == 'color' ? "  <color name=\"$name\">#ff808080</color>\n" :
            type == 'dimen' ? "  <dimen name=\"$name\">0dp</dimen>\n" :
            type == 'style' ? "  <style name=\"$name\"/>\n" : "  <item type=\"$type\" name=\"$name\"/>\n"
        }
        new File(stubDir, 'res/values/values.xml').text = '<resources>\n' + decl.join('') + '</resources>\n'
        new File(stubDir, 'res/values/public.xml').text = '<resources>\n' + missing.collect { k, v -> "  <public type=\"${k.split('/')[0]}\" name=\"${k.split('/')[1]}\" id=\"0x${Integer.toHexString(v)}\"/>\n" }.join('') + '</resources>\n'
        def s = run(['aapt', 'package', '-f', '-x', '-M', new File(stubDir, 'AndroidManifest.xml').path,
                     '-S', new File(stubDir, 'res').path, '-F', new File(stubDir, 'android-stub.apk').path])
        if (s[0] != 0) throw new RuntimeException('aapt (android stub) failed:\n' + s[1])
    }
    if (result[0] != 0) throw new RuntimeException('aapt failed:\n' + result[1])

    // Robolectric reads this from the test class path.
    def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
    cfg.parentFile.mkdirs()
    cfg.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\nandroid_custom_package=com.ibnux.banten\n"
}
