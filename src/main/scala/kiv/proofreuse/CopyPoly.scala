/*
 * For each specification in the development graph of the target project, copies its sequents file
 * and its proof files from the source library. Library specifications and specifications that are
 * not installed are reported and skipped. The sequents file is copied only when the target has
 * none. Proofs are copied only into a proofs directory that is new or holds nothing but a Base
 * file.
 */
package kiv.proofreuse

import kiv.fileio.file
import kiv.project.DevgraphFct

/* Copies the sequent files and proofs of all installed non-library specifications
   of the separation library into the polymorphic separation project. */
object CopyPoly {

  def main(args: Array[String]): Unit = {
    val sourcedir = "?/lib/separation"
    val projectdir = "?/lib/polyseparation"
    
    // The graph is loaded without a path argument, so the directory change has to happen before
    // loading.
    file.cd(projectdir)
    val dvg = DevgraphFct.load_devgraph_til_ok()
    for(devsp <- dvg.devspeclist) {
      if(devsp.libp) {
        System.out.println("Ignoring library " + devsp.specname)
      } else if(devsp.specspec.isEmpty) {
        System.err.println("Left out non-installed spec " + devsp.specname)
      } else {
        val sp = devsp.specspec.get
        val sourcefile = sourcedir + "/specs/" + sp.specname + "/sequents.utf8"
        val targetfile = projectdir + "/specs/" + sp.specname + "/sequents.utf8"
        if (file.file_existsp(targetfile))
          System.err.println("Skipping existing sequents file " + devsp.specname)
        else {
          System.out.println("Copying sequents file " + devsp.specname)
          file.copyfile(sourcefile, targetfile, false)
        }
        System.out.println("Copying proofs for " + devsp.specname)
        val sourceproofs = sourcedir + "/specs/" + sp.specname + "/proofs/"
        val targetproofs = MakePolymorphic.targetdir + "/specs/" + sp.specname + "/proofs/"
        copyproofs(sourceproofs, targetproofs)
      }
    }
  }

  def copyproofs(srcdir: String, destdir: String): Unit = {
    if (!file.directory_p(srcdir)) {
      System.err.println("Sourcedir does not exist: " + srcdir)
      return;
    }
    if (!file.directory_p(destdir))
      file.mkdir(destdir)
    else if (file.file_existsp(destdir + "/Base")) {
      System.out.println("Deleting old base in: " + destdir)
      file.delete_file(destdir + "/Base")
    }

    if (!file.list_directory(destdir).isEmpty) {
      System.err.println("Leaving out nonempty proofs dir: " + destdir)
      return;
    }

    val children = file.list_directory(srcdir)
    System.out.println("Copying proofs to: " + destdir)
    for (child <- children)
      // srcdir, destdir and the child name are joined directly, so both directory strings must end
      // with a slash, as the paths built in main do.
      file.copyfile(srcdir + child, destdir + child, false)
  }
}
