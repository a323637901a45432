// Runs at generate-sources (gmavenplus): puts each AAR's classes on the class path, copies the sources
// that compile (all of src/main/java less build/left-out.txt) to target/included-src, and runs
// Debian's aapt to make com.ibnux.banten.R and the resource apk that Robolectric reads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.*
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')
aarDir.mkdirs()

def unzip = { File zip, File dest, Closure<Boolean> want ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            if (e.directory || !want(e.name)) return
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> Files.copy(ins, out.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        }
    }
}

// 1. AARs: unpack, then hand on classes.jar (and libs/*.jar) in the AAR's place.
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
def resDirs = []
def packages = []
def extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarDir, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.stamp')
    if (!stamp.exists() || stamp.text != a.file.path) {
        dir.deleteDir()
        dir.mkdirs()
        unzip(a.file, dir) { String n -> n == 'classes.jar' || n.startsWith('libs/') || n.startsWith('res/') || n == 'R.txt' || n == 'AndroidManifest.xml' }
        if (!new File(dir, 'classes.jar').exists()) {
            new java.util.jar.JarOutputStream(new FileOutputStream(new File(dir, 'classes.jar'))).close()
        }
        stamp.text = a.file.path
    }
    // The AARs' assets (such as libphonenumber's metadata) go into the apk's assets.
    unzip(a.file, new File(target, 'aar-assets')) { String n -> n.startsWith('assets/') }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + '-' + j.name.replace('.jar', ''), a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        extra << x
    }
    if (new File(dir, 'res').isDirectory() && new File(dir, 'R.txt').length() > 0) {
        resDirs << new File(dir, 'res')
        def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}
if (extra) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extra)
    project.resolvedArtifacts = all
}

// 2. The sources that compile: src/main/java less the left-out list.
def src = new File(base, 'src/main/java').toPath()
def leftOut = new File(base, 'build/left-out.txt').readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
def inc = new File(project.properties['filtered.src'])
inc.deleteDir()
// No class of an earlier build may stand in for a source that is now left out.
new File(target, 'classes').deleteDir()
Files.walk(src).filter { Files.isRegularFile(it) }.each { p ->
    def rel = base.toPath().relativize(p).toString()
    if (rel in leftOut) return
    def out = inc.toPath().resolve(src.relativize(p))
    Files.createDirectories(out.parent)
    Files.copy(p, out)
}

// 3. aapt: the AARs' res rewritten where aapt v1 can't read them, a stub 'android' package for the
// framework names newer than Debian's framework-res (ids read from android-all), then R and the apk.
evaluate(new File(base, 'build/aapt.groovy')).call(project, target, resDirs, packages)
