/*
 * Holds a project's development graph as an immutable record of spec units, module units, project
 * name and path, a modified flag and a date; each edit builds a new Devgraph through the set*
 * methods instead of mutating. Name lookups return the first matching unit or throw Usererror. The
 * *_dvg methods change only this record, and the *_dvgandjgraph variants also pass the change to
 * the graph listenable fetched by project name. Renaming a spec rebuilds the specs that depend on
 * it and the modules exporting or importing it, so installed specifications refer to the new name.
 */
package kiv.project
import kiv.util.Primitive._
import kiv.spec._
import kiv.util._
import kiv.expr._
import kiv.printer.Prepenv
import kiv.printer.Prepobj

import scala.collection.mutable.HashMap

import kiv.command.ShowSeqDevgraph

case class Devgraph(devspeclist : List[Devspec], devmodlist : List[Devmod], projectname : String, projectpath : String, devmodified : Boolean, devdate : Long) 
 extends KivType with SelectDevgraph with DevgraphFctDevgraph with ShowSeqDevgraph with StatisticDevgraph with ModsDevgraph with SpecsDevgraph with ProvedstateDevgraph 
   with SaveDevgraph with ShowDevgraph with LatexProjectDevgraph with LibraryDevgraph with LockedstateDevgraph with DevreloadDevgraph with ReloadDevgraph
   with UninstallDevgraph with AddDevgraph with CreateDevgraph {

  /**
   * Spec units come first, then module units, each in its list's order.
   */
  def devunits : List[Devunit] = devspeclist:::devmodlist

  /**
   * Each set* method copies every other field unchanged into a fresh Devgraph, so the receiver
   * stays valid for callers that still hold it.
   */
  def setDevspeclist(x: List[Devspec]): Devgraph = {
    val ret = Devgraph(x, devmodlist, projectname, projectpath, devmodified, devdate); 
    return ret
  }

  def setDevmodlist(x: List[Devmod]): Devgraph = {
    val ret = Devgraph(devspeclist, x, projectname, projectpath, devmodified, devdate); 
    return ret
  }

  def setProjectname(x: String): Devgraph = {
    val ret = Devgraph(devspeclist, devmodlist, x, projectpath, devmodified, devdate); 
    return ret
  }

  def setProjectpath(x: String): Devgraph = {
    val ret = Devgraph(devspeclist, devmodlist, projectname, x, devmodified, devdate); 
    return ret
  }

  def setDevmodified(x: Boolean): Devgraph = {
    val ret = Devgraph(devspeclist, devmodlist, projectname, projectpath, x, devdate); 
    return ret
  }

  def setDevdate(x: Long): Devgraph = {
    val ret = Devgraph(devspeclist, devmodlist, projectname, projectpath, devmodified, x); 
    return ret
  }

  override def toString(): String = "Devgraph(" + projectname + ")"   

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring(toString, pos)

  /**
   * Pushes the whole graph to the listenable registered under projectname and returns this record
   * unchanged.
   */
  def update_jgraph(): Devgraph = {
    val gl = kiv.graph.DevGraphUpdate.getGraphListenableByName(projectname)
    gl.update(this)
    this
  }

  def get_specnames = devspeclist.map(_.specname)

  def get_modnames = devmodlist.map(_.modname)

  /**
   * With duplicate names the first entry in devspeclist wins; no match raises Usererror rather
   * than returning None.
   */
  def get_devspec(spname : String) : Devspec = {
    val dvopt = devspeclist.find(_.specname == spname)
    if (dvopt.isEmpty)
      throw new Usererror(List("No spec named " + spname + " in devgraph"))
    dvopt.get
  }

  def get_devmod(mname : String) : Devmod = {
    val dvopt = devmodlist.find(_.modname == mname)
    if (dvopt.isEmpty)
      throw new Usererror(List("No spec named " + mname + " in devgraph"))
    dvopt.get
  }

  def set_devspec(specname : String, dvspec : Devspec) : Devgraph = {
    // The index comes from the name's position in get_specnames, which is built from devspeclist
    // in the same order, so the replacement lands in the same slot and the list order is kept.
    val pos = position(specname, get_specnames)
    setDevspeclist(Basicfuns.set(pos, dvspec, devspeclist))
  }

  def set_devmod(mname : String, dvmod : Devmod) : Devgraph = {
    val pos = position(mname, get_modnames)
    setDevmodlist(Basicfuns.set(pos, dvmod, devmodlist))
  }

  def rename_spec_dvg(oldname : String, newname : String) : Devgraph = {
    // Specs depending on oldname, minus oldname itself; each is rebuilt in this order, reading
    // whatever devspecmap holds at that step.
    var sps = remove(oldname, devdependinglist(oldname))
    //in the recursive rebuilding below, we will use the new spec named oldname, so treat its
    //name as newname
    var devspecmap : HashMap[String, Devspec] = new HashMap()
    for (d <- devspeclist) {
      if (d.specname == oldname)
        // A valid spec gets both its name and its installed specification renamed; an invalid one
        // only its name. Either way it is stored under newname.
        devspecmap += newname -> (if (d.is_valid) d.copy(specname = newname, specspec = d.specspec.map(_.setSpecname(newname)))
                                             else d.copy(specname = newname))
      else
        devspecmap += d.specname -> d
    }
    // rebuild all specs depending on the renamed one from the already renamed entries
    for (s <- sps) {
      // Throws NoSuchElementException if s is not a key of devspecmap.
      val olddv = devspecmap(s)
      val oldused = olddv.specusing
      val newused = replace_element(oldname, newname, oldused)
      // An invalid spec keeps its specspec as is; only its using list changes.
      val newsp = if (!olddv.is_valid) 
                    olddv.specspec
                  else {
                     val oldsp = olddv.specspec.get
                     val newsubdvspecs = newused.map(na => devspecmap(na));
                     // Rebuilding needs every subspec installed; otherwise, or if replace_subspecs
                     // throws, a Usererror names the failing spec.
                     if (!newsubdvspecs.exists(_.specspec.isEmpty))
                            Some(try {oldsp.replace_subspecs(newsubdvspecs.map(_.specspec.get))}
                              catch {case _ : Throwable => throw Usererror("Internal error in rename_spec_dvg: specification" + s +
                                                                " could  not be rebuilt.")})
                     else throw Usererror("Internal error in rename_spec_dvg: specification" + s +
                                          " is installed, but subspecs " + newsubdvspecs.filter(_.specspec.isEmpty).map(_.specname) + " are not.") 
                  }
      val newdv = olddv.copy(specusing = newused, specspec = newsp)
      devspecmap(s) = newdv
    }
    // The result comes from HashMap values, so the original order of devspeclist is not kept.
    val newspecs = devspecmap.values.toList
    val newmods = devmodlist.map{ dv => 
                                // Example: a valid module importing B when B is renamed to C gets
                                // modimport C, and its first actual spec is rebuilt with
                                // devspecmap("C")'s specification as its only subspec. Its
                                // parameterized spec is reset to the exported spec.
                                val exp = dv.modexport == oldname
                                val imp = dv.modimport == oldname 
                                val dv1 = if (exp) dv.copy(modexport = newname) else dv
                                val dv2 = if (imp) dv1.copy(modimport = newname) else dv1
                                if ((exp || imp) && dv.is_valid) {
                                   val mod = dv2.modmodule.get
                                   val oldispec = mod.modulespec
                                   val oldespec = oldispec.actualspeclist.head
                                   val newespec = oldespec.replace_subspecs(List(devspecmap(dv2.modimport).specspec.get))
                                   val newispec = oldispec.copy(parameterizedspec = devspecmap(dv2.modexport).specspec.get, actualspeclist = List(newespec))
                                   val newmod = Some(mod.copy(modulespec = newispec))
                                   dv2.copy(modmodule = newmod)
                                } 
                                 else dv2
                                }
    val newdvg = setDevmodlist(newmods).setDevspeclist(newspecs)
    newdvg
  }

  def rename_mod_dvg(oldname : String, newname : String) : Devgraph = {
    // Only the module's name changes; no other unit refers to modules here, so nothing else is
    // rebuilt.
    val newdvg = setDevmodlist(devmodlist.map({case y if y.modname == oldname => y.copy(modname = newname)
					      case x => x}))
    newdvg
  }

  /**
   * The new unit is prepended; no check is made for an existing unit with the same name.
   */
  def add_unit_dvg(devunit : Devunit) : Devgraph = {
    val newdvg = devunit match {
      case sp : Devspec => setDevspeclist(sp::devspeclist)
      case m : Devmod => setDevmodlist(m::devmodlist)
    }
    newdvg
  }

  def del_unit_dvg(unitname : Unitname) : Devgraph = {
    // Removes every spec and module whose unitname equals the argument, from both lists.
    val newdvg = setDevspeclist(devspeclist.filter(_.unitname != unitname)).setDevmodlist(devmodlist.filter(_.unitname != unitname))
    newdvg
  }

  def update_unit_dvg(devunit : Devunit) : Devgraph = {
    val newdvg = devunit match {
      case sp : Devspec => set_devspec(sp.specname, sp)
      case m : Devmod => set_devmod(m.modname, m)
    }
    newdvg
  }

  def rename_spec_dvgandjgraph(oldname : String, newname : String) : Devgraph = {
    val newdvg = rename_spec_dvg(oldname, newname)
    val gl = kiv.graph.DevGraphUpdate.getGraphListenableByName(projectname); 
    // The listenable is addressed by the old name and handed the renamed unit; the .get relies on
    // rename_spec_dvg having stored a spec under newname.
    gl.updateUnit(Specname(oldname), newdvg.devspeclist.find(_.specname == newname).get)
    newdvg
  }

  def rename_mod_dvgandjgraph(oldname : String, newname : String) : Devgraph = {
    val newdvg = rename_mod_dvg(oldname, newname)
    val gl = kiv.graph.DevGraphUpdate.getGraphListenableByName(projectname); 
    gl.updateUnit(Modulename(oldname), newdvg.devmodlist.find(_.modname == newname).get)
    newdvg
  }

  /**
   * Unlike the other variants, the listenable is told before the record changes.
   */
  def add_unit_dvgandjgraph(devunit : Devunit) : Devgraph = {
    val gl = kiv.graph.DevGraphUpdate.getGraphListenableByName(projectname); 
    gl.addUnit(devunit)
    val newdvg = add_unit_dvg(devunit)
    newdvg
  }

  def del_unit_dvgandjgraph(unitname : Unitname) : Devgraph = {
    val newdvg = del_unit_dvg(unitname)
    val gl = kiv.graph.DevGraphUpdate.getGraphListenableByName(projectname); 
    gl.delete(unitname)
    newdvg
  }

  def update_unit_dvgandjgraph(devunit : Devunit) : Devgraph = {
    val newdvg = update_unit_dvg(devunit)
    val gl = kiv.graph.DevGraphUpdate.getGraphListenableByName(projectname); 
    gl.updateUnit(devunit.unitname, devunit)
    newdvg
  }

  /**
   * Only the listenable hides the unit; the returned record is this one unchanged.
   */
  def hide_unit_dvgandjgraph(unitname : Unitname) : Devgraph = 
  {
    val gl = kiv.graph.DevGraphUpdate.getGraphListenableByName(projectname); 
    gl.hide(unitname)
    this
  }

  /**
   * Returns the first succedent formula of each axiom's theorem sequent, the spec's generators,
   * and the constructor definitions of every data sort in the specs named jexpr and jstatement;
   * head throws on an empty succedent.
   */
  def get_semrules(spec_name : String) : (List[Expr], List[Gen], List[Constructordef], List[Constructordef]) = {
    val spe = get_spec_dvg(spec_name)
    val axs = spe.axiomlist
    val fmas = axs.map(_.theoremseq.suc.head)
    val gs = spe.specgens
    val spe1 = get_spec_dvg("jexpr")
    val cs1 = FlatMap((d : Datasortdef) => d.constructordeflist, spe1.datasortdeflist)
    val spe2 = get_spec_dvg("jstatement")
    val cs2 = FlatMap((d : Datasortdef) => d.constructordeflist, spe2.datasortdeflist)
    (fmas, gs, cs1, cs2)
    }

}

object Devgraph {
  /**
   * Starts with no units, an empty path, the modified flag false and date 0.
   */
  def default_devgraph(projectname : String) : Devgraph = Devgraph(List(), List(), projectname, "", false, 0)
}
