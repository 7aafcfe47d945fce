package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.gui.DialogFct
import kiv.kivstate.{Devinfo, StartKIV}
import kiv.module.Module
import kiv.printer.Prettyprint.lformat
import kiv.signature.SignatureFct
import kiv.spec.Spec
import kiv.util.{Failure, Fileerror, Stoperror}

/**
 * Making the development graph of a project anew from the unit directories of the project
 * (specs/<name>/ and mods/<name>/), and the state of the system for the project.
 */
object Create {

  /**
   * The project directory given by dir: dir itself if it is a project directory (has a specs
   * directory), otherwise the working directory (dir is then the name of the project there).
   */
  def project_directory(dir: String): String =
    if (file.directory_p(dir) && file.directory_p(Directory.concdir(dir, GlobalFileDirNames.default_specs_directory)))
      dir
    else file.pwd()

  /** The names of the unit directories in the directory of the kind (specs/ or mods/). */
  def unit_directory_names(projdir: String, kinddir: String, unitfile: String): List[String] = {
    val dir = Directory.concdir(projdir, kinddir)
    if (!file.directory_p(dir)) Nil
    else file.list_directory(dir).map(_.stripSuffix("/")).filter(na =>
      file.file_existsp(Directory.concdir(Directory.concdir(dir, na + "/"), unitfile))).sorted
  }

  /**
   * Loads the specifications that are still created, each against the specifications installed
   * so far, until no further one can be loaded (a specification can be loaded only after the
   * ones it uses). Returns the graph and the names that could not be loaded, with the reason.
   */
  def create_install_specs(dvg: Devgraph, names: List[String]): (Devgraph, List[(String, String)]) = {
    var cur = dvg
    var todo = names
    var progress = true
    var errors: List[(String, String)] = Nil
    while (todo.nonEmpty && progress) {
      progress = false
      errors = Nil
      for (name <- todo) {
        val devinfo = Devinfo.initial_devinfo(cur, Nil, Nil, Nil)
        try {
          DialogFct.write_status(lformat("Loading specification ~A", name))
          val spec: Spec = devinfo.load_specification_til_ok(name, devinfo.unitdir(Specname(name)), true)
          cur = cur.create_install_spec(name, spec)
          todo = todo.filterNot(_ == name)
          progress = true
        } catch {
          case Stoperror => throw Stoperror
          case x: Throwable => errors = errors :+ ((name, x.toString))
        }
      }
    }
    (cur, errors)
  }

  /** Loads and installs the modules (after the specifications). */
  def create_install_mods(dvg: Devgraph, names: List[String]): (Devgraph, List[(String, String)]) =
    names.foldLeft((dvg, List[(String, String)]()))((acc, name) => {
      val (cur, errors) = acc
      val devinfo = Devinfo.initial_devinfo(cur, Nil, Nil, Nil)
      try {
        DialogFct.write_status(lformat("Loading module ~A", name))
        val mod: Module = devinfo.load_module_til_ok(name, devinfo.unitdir(Modulename(name)), true)
        SignatureFct.set_moduleimportsig(mod)
        (cur.create_install_mod(name, mod), errors)
      } catch {
        case Stoperror => throw Stoperror
        case x: Throwable => (cur, errors :+ ((name, x.toString)))
      }
    })

  /**
   * The development graph of the project made anew from its unit files: every specification and
   * module directory becomes a unit, installed if its file can be loaded. Library units are taken
   * from the saved graph of the project, if there is one. The graph is not saved. The flag tells
   * whether all units could be installed.
   */
  def create_devgraph(dir: String): (Boolean, Devgraph) = {
    val projdir = project_directory(dir)
    val olddir = file.pwd()
    try {
      file.cd(projdir)
      val projname = DevgraphFct.projectname_of_dir(file.pwd())
      val libunits: (List[Devspec], List[Devmod]) =
        if (file.file_existsp(GlobalFileDirNames.devgraph_file_name)) {
          val old = try { Some(DevgraphFct.load_devgraph_til_ok()) } catch { case Failure => None }
          old match {
            case Some(odvg) => (odvg.devspeclist.filter(_.libp), odvg.devmodlist.filter(_.libp))
            case None => (Nil, Nil)
          }
        } else (Nil, Nil)
      val (libspecs, libmods) = libunits
      val libnames = libspecs.map(_.specname) ::: libmods.map(_.modname)
      val specnames = unit_directory_names(file.pwd(), GlobalFileDirNames.default_specs_directory,
                                           GlobalFileDirNames.specification_file_name).filterNot(libnames.contains)
      val modnames = unit_directory_names(file.pwd(), GlobalFileDirNames.default_module_directory,
                                          GlobalFileDirNames.module_file_name).filterNot(libnames.contains)
      val dvg0 = Devgraph(libspecs, libmods, projname, file.pwd(), true, 0)
      val dvg1 = dvg0.create_add_units(specnames, modnames)
      val (dvg2, specerrors) = create_install_specs(dvg1, specnames)
      val (dvg3, moderrors) = create_install_mods(dvg2, modnames)
      val errors = specerrors ::: moderrors
      for ((name, reason) <- errors)
        System.err.println(lformat("Creating the development graph: unit ~A not installed: ~A", name, reason))
      DialogFct.write_status("Creating the development graph ... done")
      (errors.isEmpty, dvg3)
    } finally file.cd(olddir)
  }

  /**
   * The state of the system for the project in the working directory (its development graph,
   * configuration and projects), or None if the development graph cannot be loaded.
   */
  def create_devinfo_load(): Option[Devinfo] =
    try Some(StartKIV.load_devinfo(Nil))
    catch {
      case Failure => None
      case _: Fileerror => None
    }
}
