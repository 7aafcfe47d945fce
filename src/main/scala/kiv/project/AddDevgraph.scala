/*
 * Copies specifications and modules from another development graph (xdvg) into this one, each unit
 * getting a fresh local directory filled from its source directory. add_workx works out which
 * specifications the requested modules need, asks the user to confirm, makes sure the default unit
 * directories exist, then runs add_specification_workx before add_module_workx. Both workers
 * recurse over their name lists, threading the updated graph through each step so later units see
 * the ones added earlier.
 */
package kiv.project

import scala.language.postfixOps

import kiv.fileio._
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.kivstate

trait AddDevgraph {
  self: Devgraph =>

  /**
   * Returns this graph once the list is empty; names already in devspecnames are skipped, so
   * duplicates in spec_l are harmless.
   */
  def add_specification_workx(spec_l : List[String], xdvg : Devgraph, xprodir : String, xdevinfo : kivstate.Devinfo) : Devgraph =
  if (spec_l.isEmpty) this
  else if (devspecnames contains spec_l.head) add_specification_workx(spec_l.tail, xdvg, xprodir, xdevinfo)
  else {val xname = spec_l.head
    val xdvspec = xdvg devget_spec xname
    // If a spec with the same specification already exists here (found by find_spec_dvg), it is
    // only reported and the rest of the list continues on the unchanged graph.
    orl({val new_devspec = find_spec_dvg(xdvspec.specspec.get)
      val str = lformat("Specification ~A already exists as ~A." ,xname, new_devspec.specname)
      kiv.gui.DialogFct.write_status(str)
      println(str)
      add_specification_workx(spec_l.tail, xdvg, xprodir, xdevinfo)},
      {val str = lformat("Adding specification ~A." ,xname)
        kiv.gui.DialogFct.write_status(str)
        println(str)
        val dir = Specname(xname) localunitdir
        // Library specs are read from the directory that xdevinfo gives; others from xprodir
        // joined with the local directory's truename.
        val xdir = if(xdvspec.libp) {xdevinfo.unitdir(Specname(xname))}
        else Directory(Directory.concdir(xprodir, dir.truename))
        var dvg1 = devspec_create(xname, List(), dir.truename)
        // If installing the specification fails, the graph without the installed spec is kept, so
        // one bad spec does not stop the copy.
        dvg1 = orl({dvg1 devspec_install_always(xname, xdvspec.specspec.get, false)},
          {dvg1})
        file.copydir(Directory.dirfilename(xdir), Directory.dirfilename(dir))
        // The copied directory's proved-state info is discarded and an empty lock list saved, so
        // the spec starts with no lock state carried over from the source.
        kiv.gui.file.delete_provedstateinfo_til_ok(dir)
        kiv.gui.file.save_provedstatelocks_til_ok(List(), dir)
        dvg1.add_specification_workx(spec_l.tail, xdvg, xprodir, xdevinfo)})}

  def add_module_workx(mod_l : List[String], xdvg : Devgraph, xprodir : String, xdevinfo : kivstate.Devinfo) : Devgraph =
    if (mod_l.isEmpty) this
    else if (devmodnames contains mod_l.head) add_module_workx(mod_l.tail, xdvg, xprodir, xdevinfo)
    else {val xname = mod_l.head
      val xdvmod = xdvg devget_mod xname
      // As for specifications, an existing module with the same module body means the name is only
      // reported, not copied.
      orl({val new_devmod = devfind_fmod_mod(xdvmod.modmodule.get)
        val str = lformat("Module ~A already exists as ~A.", xname, new_devmod.modname)
        kiv.gui.DialogFct.write_status(str)
        println(str)
        add_module_workx(mod_l.tail, xdvg, xprodir, xdevinfo)},
        {val str = lformat("Adding module ~A.", xname)
          kiv.gui.DialogFct.write_status(str)
          println(str)
          val dir = Modulename(xname) localunitdir
          val xdir = if(xdvmod.libp) {xdevinfo.unitdir(Modulename(xname))}
          else Directory(Directory.concdir(xprodir, dir.truename))
          var dvg1 = devmod_create(xname, dir.truename, "", "")
          // Installed with the source's uniforms and uniseqs; on failure the empty module made by
          // devmod_create is kept.
          dvg1 = orl({dvg1 devmod_install_always(xname, xdvmod.modmodule.get, xdvmod.moduniforms,
            xdvmod.moduniseqs, true)},
            {dvg1})
          file.copydir(Directory.dirfilename(xdir), Directory.dirfilename(dir))
          dvg1.add_module_workx(mod_l.tail, xdvg, xprodir, xdevinfo)})}

  def add_workx(spec_l : List[String], mod_l : List[String], xdvg : Devgraph , xprodir : String, xdevinfo : kivstate.Devinfo) : Devgraph = {
    // Every spec a requested module exports or imports is added along with the explicitly
    // requested specs.
    val mod_specs = detunion(mod_l map (xdvg devget_mod _ modexport), mod_l map (xdvg devget_mod _ modimport))
    val all_specs = detunion(spec_l, mod_specs).distinct
    val so_specs = xdvg devsortspecs all_specs
    // The reversed devsortspecs order is both shown in the dialog and the order in which specs are
    // added.
    val rev_specs = so_specs.reverse
    if (!kiv.gui.DialogFct.confirm(lformat(
      "Adding the following modules:~%~%~\n                                               ~{~A~%~}~%~\n                                               Adding the following specifications:~%~%~\n                                               ~{~A~%~}~%~\n                                               Really add all these units?",
      mod_l, rev_specs))) throw fail
    if (!file.file_existsp(GlobalFileDirNames.default_specs_directory))
      kiv.gui.file.create_dir_til_ok(Directory(GlobalFileDirNames.default_specs_directory))
    if (!file.file_existsp(GlobalFileDirNames.default_module_directory))
      kiv.gui.file.create_dir_til_ok(Directory(GlobalFileDirNames.default_module_directory))
    var dvg1 = add_specification_workx(rev_specs, xdvg, xprodir, xdevinfo)
    dvg1 = dvg1.add_module_workx(mod_l, xdvg, xprodir, xdevinfo)
    // Specs go in before modules, so each module's export and import specs are already present
    // when it is installed.
    dvg1.setDevmodified(true)
  }

}
