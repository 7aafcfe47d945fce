package kiv.project

import kiv.fileio.Directory
import kiv.gui.OutputFunctions
import kiv.kivstate.Devinfo
import kiv.lemmabase.Basicfuns.{load_dl_lemmabase_til_ok, unlockdir}
import kiv.printer.Prettyprint.lformat

/**
 * Reloading a specification (the analog of ModreloadDevinfo.reload_module).
 */
trait ReloadDevinfo {
  this: Devinfo =>

  /**
   * Loads the specification again and installs it (with the units using it, unless only_thisp),
   * updates its theorem base and returns the new development graph, marked modified.
   */
  def reload_specification(spec_name: String, only_thisp: Boolean): Devgraph = {
    val dir = unitdir(Specname(spec_name))
    val lem_dir = Directory(lformat("~A~A", dir.truename, kiv.fileio.GlobalFileDirNames.lemma_subdirectory))
    val base = load_dl_lemmabase_til_ok(lem_dir, None, true)
    // the lock taken for loading is released once the new base is saved (or the reload failed)
    val new_dvg = try base.reload_the_specification(spec_name, dir, this, only_thisp)._2
                  finally unlockdir(lem_dir)
    OutputFunctions.write_projectdir
    new_dvg.setDevmodified(true)
  }
}
