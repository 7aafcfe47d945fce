/*
 * Keeps module entries in the development graph in step with their status, with each call
 * returning a new Devgraph. Most functions fetch a module by name with devget_mod, check its
 * status, build a changed copy and write it back through update_unit_dvgandjgraph or devset_mod.
 * Creation adds a unit and deletion removes it. Installing rebuilds the module from the export and
 * import specifications found in the graph, and uninstalling resets it to created. Status changes
 * never touch a module that is still only created.
 */
package kiv.project

import kiv.module._
import kiv.prog._
import kiv.proof._
import kiv.spec.InstspecConstr._
import kiv.spec.EnrGenspecConstrs._
import kiv.util.Basicfuns._
import kiv.printer.Prettyprint._

/**
 * Self type: the trait is mixed into Devgraph, so devget_mod, devmodnames and the graph update
 * functions come from it.
 */
trait ModsDevgraph {this: Devgraph =>

  /***************************************
  functions for maintaining the development graph with modules
  ***************************************/

  def devmod_create(dvname : String, dvpath : String,
                    exp_spec : String, imp_spec : String)
          : Devgraph = {
    // Names must be unique, so a second module with the same name fails before anything is added.
    if(devmod_existsp(dvname))
      print_error_fail(lformat("A module ~A already exists.", dvname))
    // A new module starts as Unitcreated, with no built module, no library and empty uniform
    // lists.
    add_unit_dvgandjgraph(Devmod(dvname, dvpath, exp_spec, imp_spec, false, "", Unitcreated, None, List(), List()))
  }

  def devset_mod(mod_name : String, dvmod : Devmod) : Devgraph = {
    // indexOf counts from zero, so +1 turns the third name into position 3; a missing name yields
    // 0.
    val pos = (devmodnames indexOf mod_name) + 1
    setDevmodlist(set(pos, dvmod, devmodlist))
  }

  def devmod_put(mod_name : String, new_mod : Module) : Devgraph = {
    val dev_mod = devget_mod(mod_name)
    val new_dev_mod = dev_mod.copy(modmodule = Some(new_mod))
    devset_mod(mod_name, new_dev_mod)
  }

  def devmod_delete(mod_name : String) : Devgraph = {
    val dev_mod = devget_mod(mod_name)
    // Only created modules can be deleted; installed, invalid, proved or locked ones must be
    // uninstalled first.
    if(!dev_mod.modstatus.unitcreatedp) print_error_fail(lformat("Delete: Module ~A is installed.", mod_name))
    del_unit_dvgandjgraph(Modulename(mod_name))
  }

  def devmod_install_invalidp(mod_name : String, dvmod : Module,
                              uni_pdls : List[Procdecl], seqs : List[Seq],
                              always : Boolean, silentp : Boolean) : Devgraph = {
    val dev_mod = devget_mod(mod_name)
    // Reinstalling is allowed from invalid as well as created, which refreshes a module whose
    // dependencies changed.
    if(!(dev_mod.modstatus.unitcreatedp || dev_mod.modstatus.unitinvalidp)) {
      if(silentp) fail
      else print_error_fail(lformat("Install module ~A: The module is already installed.", mod_name))
    }
    // The fallback branch fails quietly when silentp is set and prints the message otherwise.
    val dev_exp = orl(find_spec_dvg(dvmod.exportspec),
                      if(silentp) fail else
                      print_error_anyfail(lformat("Install module ~A: The export specification doesn't exist.", mod_name)))
    val exp_spec = dev_exp.specname
    val dev_imp = orl(find_spec_dvg(dvmod.importspec),
                      if(silentp) fail else
                      print_error_anyfail(lformat("Install module ~A: The import specification doesn't exist.", mod_name)))
    val imp_spec = dev_imp.specname
    val modspec = dvmod.modulespec
    // Only the first actual spec of the module specification supplies the signature, declarations
    // and assertions.
    val ispec = modspec.actualspeclist.head
    // The module becomes the graph's export spec instantiated by an enrichment of the graph's
    // import spec, keeping the original mapping and theorem list.
    val new_mod = CheckModule.mkmodule(mkinstantiatedspec("", List(), dev_exp.specspec.get,
                                                          List(mkenrichedspec("", List(dev_imp.specspec.get), ispec.csignature,
                                                                              List(), List(), List(), ispec.decllist,
                                                                              ispec.speccomment, ispec.labassertions)),
                                                          modspec.mapping, modspec.speccomment), dvmod.theoremlist)
    // Path and library fields carry over from the stored entry, while status, module and uniform
    // data are replaced.
    val new_dev_mod = Devmod(mod_name, dev_mod.modpath, exp_spec, imp_spec, dev_mod.libp, dev_mod.libname,
                            Unitinstalled, Some(new_mod), uni_pdls, seqs)
    update_unit_dvgandjgraph(new_dev_mod)
  }

  def devmod_install_always(mod_name : String, dvmod : Module,
                            uni_pdls : List[Procdecl], seqs : List[Seq],
                            silentp : Boolean) : Devgraph =
    devmod_install_invalidp(mod_name, dvmod, uni_pdls, seqs, true, silentp)

  def devmod_install(mod_name : String, dvmod : Module,
                     uni_pdls : List[Procdecl], seqs : List[Seq],
                     silentp : Boolean) : Devgraph =
    devmod_install_invalidp(mod_name, dvmod, uni_pdls, seqs, false, silentp)

  def devmod_uninstall(mod_name : String) : Devgraph = {
    val dev_mod = devget_mod(mod_name)
    if(!(dev_mod.modstatus.unitinstalledp || dev_mod.modstatus.unitinvalidp))
      print_error_fail(lformat("Uninstall module ~A: The module must be either installed or invalid.", mod_name))
    // Resetting to created also drops the built module and its uniform procedures and sequents,
    // matching a fresh devmod_create.
    val new_dev_mod = dev_mod.copy(modstatus = Unitcreated, modmodule = None, moduniforms = List(), moduniseqs = List())
    update_unit_dvgandjgraph(new_dev_mod)
  }

  def devmod_mknormal(mod_name : String) : Devgraph = {
    val dvmod = devget_mod(mod_name)
    // Any non-created status, proved or locked included, falls back to installed.
    val new_mod = dvmod.modstatus match {
      case m if m.unitcreatedp => m
      case _ => Unitinstalled
    }
    update_unit_dvgandjgraph(dvmod.copy(modstatus = new_mod))
  }

  def devmod_mkinvalid(mod_name : String) : Devgraph = {
    val dvmod = devget_mod(mod_name)
    val new_mod = dvmod.modstatus match {
      case m if m.unitcreatedp => m
      case _ => Unitinvalid
    }
    val dev_mod = dvmod.copy(modstatus = new_mod)
    update_unit_dvgandjgraph(dev_mod)
  }

  def devmod_mkproved(mod_name : String) : Devgraph = {
    val dvmod = devget_mod(mod_name)
    val new_mod = dvmod.modstatus match {
      // Invalid modules stay invalid, so a proof cannot be recorded until the module is
      // reinstalled.
      case m if (m.unitcreatedp || m.unitinvalidp) => m
      case _ => Unitproved
    }
    val new_devmo = dvmod.copy(modstatus = new_mod)
    update_unit_dvgandjgraph(new_devmo)
  }

  def devmod_mklocked(mod_name : String) : Devgraph = {
    val dvmod = devget_mod(mod_name)
    val new_mod = dvmod.modstatus match {
      case m if (m.unitcreatedp || m.unitinvalidp) => m
      case _ => Unitlocked
    }
    val new_devmo = dvmod.copy(modstatus = new_mod)
    update_unit_dvgandjgraph(new_devmo)
  }

  def devmod_mklib(mod_name : String, lib_name : String) : Devgraph = {
    val dvmod = devget_mod(mod_name)
    // Writes straight into the module list with devset_mod, without the graph update used by the
    // status changes.
    devset_mod(mod_name, dvmod setLibandname lib_name)
  }

}
