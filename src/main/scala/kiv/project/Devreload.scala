/*
 * Reloads specifications and modules of a development graph after a specification has changed.
 * devreloadspec and devreloadspecs gather the non-created specs that depend on the change and the
 * modules whose import or export is among them, mark these invalid, reinstall the specs in list
 * order through devrs_installspec and then the modules through devrs_installmod. Each step returns
 * a new Devgraph that the next step builds on, while the graph from before the reload stays as
 * olddvg for looking up old units. A spec or module either reuses its old in-graph version or is
 * reloaded from its unit directory; on a failed load the helpers in Devreload let the user retry,
 * leave the unit invalid or cancel everything.
 */
package kiv.project

import scala.annotation.tailrec
import kiv.fileio.Directory
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.kivstate.Devinfo
import kiv.module.{CheckModule, Module}
import kiv.printer.Prettyprint.lformat
import kiv.signature.SignatureFct
import kiv.spec.{EnrGenspecConstrs, InstspecConstr, Spec}
import kiv.util.{Basicfuns, Failure, ListFct, Primitive}
import kiv.util.Basicfuns.fail

object Devreload {
  //Dialog for reloading specifications.
@tailrec
def reload_spec_error_fun(spec_name : String, dir : Directory, devinfo : Devinfo) : Option[Spec] = {
 {
/**
 * Any Throwable from loading becomes a Left, so every kind of load error reaches the dialog
 * instead of escaping.
 */
val loaded_spec = try {
                         Right(devinfo.load_specification_til_ok(spec_name, dir, true))
                    }
                    catch {
                       case x: Throwable => Left(x)
                    }
loaded_spec match {
 case Right(spec) => {
                        Some(spec)
                       }
 case Left(x) => {
                  val but1 = ("Try to load it again.")
                  val but2 = ("Continue and leave it invalid.")
                  val but3 = ("Cancel complete reload operation.")
                  // The first element of the result is matched against 1 and 2, which correspond
                  // to but1 and but2. Any other value throws fail, which ends the whole reload.
                  val res = OutputFunctions.print_buttonlist("Reload Specification",
                            lformat("Loading of specification ~A failed:~2%~A", spec_name, x), List(but1, but2, but3))._1
                  res match {
                            // The retry is a tail call outside the try, so @tailrec compiles it as
                            // a loop. It repeats until the load succeeds or the user picks another
                            // button.
                            case 1 => reload_spec_error_fun(spec_name, dir, devinfo)
                            case 2 => None
                            case _ => throw fail
                           }
                  }
            }
}
}

  //Dialog for reloading modules; only a Failure while loading is offered for a retry.
@tailrec
def reload_module_error_fun(mod_name : String, dir : Directory, devinfo : Devinfo) : Option[Module]  = {
 {
val loaded_mod = try {
                         Right(devinfo.load_module_til_ok(mod_name, dir, true))
                    }
                    catch {
                       // Only an exception equal to the Failure object is offered for a retry.
                       // Every other Throwable is rethrown unchanged at the next case.
                       case x if x == Failure => Left(x)
                       case x: Throwable => throw x
                    }
loaded_mod match {
 case Right(module) => Some(module)
 case Left(x) => {
                  val but1 = ("Try to load it again.")
                  val but2 = ("Continue and leave it invalid.")
                  val but3 = ("Cancel complete reload operation.")
                  val res = OutputFunctions.print_buttonlist("Reload Module",
                            lformat("Loading of module ~A failed:~2%~A", mod_name, x), List(but1, but2, but3))._1
                  res match {
                            case 1 => reload_module_error_fun(mod_name, dir, devinfo)
                            case 2 => None
                            case _ => throw fail
                           }
                 }
            }
}
}

}

trait DevreloadDevgraph {
  this: Devgraph =>

//Returns whether the spec could be installed, whether it counts as reloaded,
//whether it has to be checked, and the new devgraph.
def devreinstall_spec(olddvg : Devgraph, spec_name : String, check_specp : Boolean,
                      only_comment_changedp : Boolean, xtra_reloads : List[String], devinfo : Devinfo)
                      : (Boolean, Boolean, Boolean, Devgraph)  = {
 if (devusedspec_invalidp(spec_name))
     //Some of the used specs couldn't be reloaded => spec can't be reloaded yet.
     (false, false, check_specp, this)
 else Basicfuns.orl(
{ //here no reload, just check with spec in devgraph.
 // A spec named in xtra_reloads must be read from disk, so the reuse alternative gives up at once
 // by throwing fail. A created spec gives up the same way, since it has no old spec to reuse.
 if(xtra_reloads.contains(spec_name)) throw fail
  val dev_spec = olddvg.devget_spec(spec_name)
  if(dev_spec.specstatus.unitcreatedp) throw fail
  val oldspec = dev_spec.specspec.get
  // Used specs are taken from this graph, not from olddvg. That way the reused spec is rebuilt
  // over subspecs that have already been reinstalled.
  val used = dev_spec.specusing map (a_name => get_spec_dvg(a_name))
  val new_spec = try
                   oldspec.replace_subspecs(used)
                 catch { case x: Throwable =>
                                   // The message is printed only when only comments changed,
                                   // because then replace_subspecs is not expected to fail. In
                                   // both cases fail is thrown, and this alternative is abandoned.
                                   val str = lformat("devreinstall-spec: unexpected error in replace-subspecs for ~A, because only the comment changed.~%~A", spec_name, x)
                                   if(only_comment_changedp) println(str)
                                   if(only_comment_changedp) Basicfuns.print_error_fail(str)
                                   throw fail }
  // The second result counts as reloaded only for non-library specs that need checking or are
  // instantiated, automaton-proof or data-ASM reduction/renaming specs. The check flag is passed
  // through unchanged.
  val dvg1 = if(only_comment_changedp)
    this.devspec_put(spec_name, new_spec)
  else this.devspec_install_noreplace(spec_name, new_spec, true)
  (true, !dev_spec.libp && (check_specp || new_spec.instantiatedspecp || new_spec.automatonproofsp
        || new_spec.dataasmreductionspecp || new_spec.dataasmrenamingspecp), check_specp, dvg1)
},
{ //Here do reload.
  DialogFct.write_status(lformat("Reloading specification ~A", spec_name))
  val dir = devinfo.unitdir(Specname(spec_name))
  // The copy points devinfodvg at the current graph, so loading sees the specs reinstalled so far.
  val dvginfo = devinfo.copy(devinfodvg = this)
  val c_spec = Devreload.reload_spec_error_fun(spec_name, dir, dvginfo)
  val continuep = c_spec.nonEmpty
  if(continuep){
    val new_spec = c_spec.get
    val dev_spec = olddvg.devget_spec(spec_name)
    val createdp = dev_spec.specstatus.unitcreatedp
    // For a created spec the new spec stands in as its own old spec, but checkp is then already
    // true through createdp.
    val oldspec = if(createdp) new_spec else dev_spec.specspec.get
    val chp = !dev_spec.libp
    // A check is forced when the old signature is not a subset of the new one. For example, a
    // symbol removed from the spec makes signature_subsetp false, so checkp becomes true.
    val checkp = check_specp || createdp ||
        !oldspec.specsignature.signature_subsetp(new_spec.specsignature)
    (true, chp, checkp, this.devspec_install(spec_name, new_spec, true))
  }
  else (false, false, check_specp, this)
})
}

//Reinstalls the given specs in order; returns the names of the reloaded specs.
def devrs_installspec(olddvg : Devgraph, specnames : List[String], check_specp : Boolean,
                     only_comment_changedp : Boolean, xtra_reloads : List[String], devinfo : Devinfo)
                     : (List[String], Devgraph) = {
if(specnames.isEmpty)
  (List(), this)
else {
  // The status shows the count still to do, the current spec included.
  DialogFct.write_status(lformat("Reinstall: ~A remaining", specnames.length))
  val spec_name = specnames.head
  val (continuep, relp, new_checkp, newdvg) = devreinstall_spec(olddvg, spec_name, check_specp,
                                                                only_comment_changedp, xtra_reloads, devinfo)
  //If the spec could not be installed, its users are skipped.
  val next_tries = if(continuep) specnames.tail else ListFct.remove_elems(olddvg.devallusersof(spec_name), specnames.tail)
  // The check flag only grows along the list. Once one spec returns true, every later spec is
  // reinstalled with check_specp true. olddvg is passed down unchanged while the graph advances to
  // newdvg.
  val (reloaded, finaldvg) = newdvg.devrs_installspec(olddvg, next_tries, new_checkp, only_comment_changedp, xtra_reloads, devinfo)

  (if(relp) spec_name::reloaded else reloaded, finaldvg)
}
}

def reconstruct_mod(olddvg : Devgraph, mod_name : String, only_comment_changedp : Boolean) : (Boolean, Devgraph) = {
//Reconstructs a module without reloading. If only_comment_changedp is true, then we assume that only comments
//were changed since the last time the module was checked, that means not in the spec that builds up the
//implementation spec, nor in the main spec, and also not in the theorems (also no theorems added or deleted).

val olddvmod = olddvg.devget_mod(mod_name)
val libp = olddvmod.libp

/**
 * Export and import specs come from the current graph. If either is still invalid, the module is
 * not rebuilt and the graph is returned unchanged with false.
 */
val dev_espec = this.devget_spec(olddvmod.modexport)
val dev_ispec = this.devget_spec(olddvmod.modimport)
if(dev_espec.devspec_invalidp || dev_ispec.devspec_invalidp)
  (false, this)
else {
  val espec = dev_espec.specspec.get
  val ispec = dev_ispec.specspec.get
  val oldmod = olddvmod.modmodule.get
  val newmod = oldmod.construct_new_module_from_old(ispec, espec)

  // For comment-only changes the rebuilt module is stored without regenerating proof obligations,
  // and no check is requested.
  if(only_comment_changedp)
    (false, this.devmod_put(mod_name, newmod))
  else {
    DialogFct.write_status(lformat("Regenerating proof obligations for ~A.", mod_name))
    // The import signature is set before generate_conditions_module runs.
    SignatureFct.set_moduleimportsig(newmod)
    val conds = newmod.generate_conditions_module(this)
    val decls = newmod.implemspec.decllist
    val seqs = conds.map(_.theoremseq)
    val unipdls = decls.map(_.declprocdecl)
    // The new obligations match only if both the uniform procedure declarations and the theorem
    // sequents equal the stored ones.
    val okp = unipdls==olddvmod.moduniforms && seqs==olddvmod.moduniseqs
    // A non-library module needs checking when its obligations differ, or when modsignature_less
    // does not hold between the old and new module.
    val checkp = !libp && (!okp || !oldmod.modsignature_less(newmod))
    val dvg1 = this.devmod_install(mod_name, newmod, unipdls, seqs, false)
    (checkp, dvg1)
  }
}
}

def reinstall_mod(olddvg : Devgraph, mod_name : String, only_comment_changedp : Boolean, devinfo : Devinfo) : (Boolean, Devgraph) = {

// The first alternative rebuilds the module without reading the disk. Any exception from
// reconstruct_mod is turned into fail.
Basicfuns.orl(
{
try {
reconstruct_mod(olddvg, mod_name, only_comment_changedp)
}
 catch {case x: Throwable =>
                  throw fail  }
},

{

val olddvmod = olddvg.devget_mod(mod_name)
val libp = olddvmod.libp
  DialogFct.write_status(lformat("Reloading module ~A.", mod_name))
  val dvginfo = devinfo.copy(devinfodvg = this)
  // Reloading reads from the unit directory of the module, with devinfo pointing at the current
  // graph.
  val newmod_c = Devreload.reload_module_error_fun(mod_name, devinfo.unitdir(Modulename(mod_name)), dvginfo)
  val continuep = newmod_c.isDefined
  if(continuep){
    val newmod = newmod_c.get
    // Only the import spec is checked for validity here. If it is invalid, the reloaded module is
    // dropped and the graph is returned unchanged.
    val cont2p = !this.devget_spec(olddvmod.modimport).devspec_invalidp

    if(cont2p) {
      SignatureFct.set_moduleimportsig(newmod)
      DialogFct.write_status(lformat("Regenerating proof obligations for ~A.", mod_name))
      SignatureFct.set_moduleimportsig(newmod)
      val conds = newmod.generate_conditions_module(this)
      val decls = newmod.implemspec.decllist
      val seqs = conds.map(_.theoremseq)
      val unipdls = decls.map(_.declprocdecl)
      val dvg1 = this.devmod_install(mod_name, newmod, unipdls, seqs, false)
      (!libp, dvg1)
    }
    else
    (false, this)
  }
  else (false, this)

  }
)
}


def devrs_installmod(olddvg : Devgraph, mod_names : List[String], only_comment_changedp : Boolean, devinfo : Devinfo) : (List[String], Devgraph) = {
 if(mod_names.isEmpty)
   (List(), this)
 else {
   val mod_name = mod_names.head
   val olddvmod = olddvg.devget_mod(mod_name)
   // ok comes from reinstall_mod. On the rebuild path it means the module needs checking; on the
   // reload path it means it is not a library module. It decides whether the name appears in the
   // returned list.
   val (ok, newdvg) = reinstall_mod(olddvg, mod_name, only_comment_changedp, devinfo)

   // Each remaining module is handled on the graph produced by the previous one, always against
   // the same olddvg.
   val (rel_reloaded, rel_dvg) = newdvg.devrs_installmod(olddvg, mod_names.tail, only_comment_changedp, devinfo)

   (if(ok) mod_name::rel_reloaded else rel_reloaded, rel_dvg)
}
}

def devreloadspec(spec_name : String, newspec : Spec, only_thisp : Boolean, check_specp : Boolean,
  only_comment_changedp : Boolean, xtra_reloads : List[String], devinfo : Devinfo) :
  (List[Unitname], List[String], List[String], Devgraph) = {

val dep_specs = this.devdependinglist(spec_name)
val cr_specs = this.devcreatedspecs
//Created specs are skipped unless they are to be reloaded explicitly.
val spec_names = dep_specs.filterNot(a_name => !xtra_reloads.contains(a_name) && cr_specs.contains(a_name))
val cr_mods = this.devcreatedmods
/**
 * The lambda throws fail for created modules and for modules whose import and export are both
 * outside spec_names. For all others it yields the module name.
 */
val mod_names = Primitive.mapremove((dev_mod: Devmod) =>
  if(cr_mods.contains(dev_mod.modname)) throw fail
  else if (spec_names.contains(dev_mod.modexport) ||
           spec_names.contains(dev_mod.modimport) )
    dev_mod.modname else throw fail,  this.devmodlist)

/**
 * Locked units are collected, and the graph is invalidated, only when more than comments changed.
 */
val lo_specs = if(only_comment_changedp) Nil
                else Primitive.detintersection(spec_names, this.devlockedspecs)
val lo_mods = if(only_comment_changedp) Nil
                else Primitive.detintersection(mod_names, this.devlockedmods)


val lo_units = lo_specs.map(x => Specname(x)) ::: lo_mods.map(x => Modulename(x))
/**
 * Modules are marked invalid before specs, and both are marked before any reinstallation begins.
 */
val dvg3 = if(only_comment_changedp) this else mod_names.foldLeft(this: Devgraph)((d,x) => d.devmod_mkinvalid(x))
val dvg4 = if(only_comment_changedp) dvg3 else spec_names.foldLeft(dvg3)((d,x) => d.devspec_mkinvalid(x))

DialogFct.write_status("Installing new specification ...")
/**
 * spec_names must be non-empty, because its head receives newspec.
 */
val dvg5a = if(only_comment_changedp) dvg4.devspec_replace(spec_names.head, newspec, false)
            else dvg4.devspec_install_noreplace(spec_names.head, newspec, false)
/**
 * With only_thisp set, neither the dependent specs nor any module is reinstalled. Locked units are
 * still reported, and the invalidations above are kept.
 */
val (rel_specs, dvg5) = dvg5a.devrs_installspec(this, (if(only_thisp) Nil else spec_names.tail), check_specp, only_comment_changedp, xtra_reloads, devinfo)
val (rel_mods, dvg6) = dvg5.devrs_installmod(this, (if(only_thisp) Nil else mod_names), only_comment_changedp, devinfo)

(lo_units, rel_specs, rel_mods, dvg6)
}

 def devreloadspecs(to_reload_specs : List[String], devinfo : Devinfo) : (List[Unitname], List[String], List[String], Devgraph) = {
 // No new spec is given here. Every non-created dependent is read or rebuilt by devrs_installspec
 // with check and comment-only flags false.
 val dep_specs = this.devdependinglistsome(to_reload_specs)
 val cr_specs = this.devcreatedspecs

 val spec_names = Primitive.detdifference(dep_specs, cr_specs)  //not_created_depspecs, only those get reinstalled.
 val cr_mods = this.devcreatedmods
 val mod_names = Primitive.mapremove((dev_mod: Devmod) =>
     if(cr_mods.contains(dev_mod.modname)) throw fail
     else if (spec_names.contains(dev_mod.modexport) ||
              spec_names.contains(dev_mod.modimport) )
       dev_mod.modname else throw fail,  this.devmodlist)

 val lo_specs = Primitive.detintersection(spec_names, this.devlockedspecs)
 val lo_mods =   Primitive.detintersection(mod_names, this.devlockedmods)

 val lo_units = lo_specs.map(x => Specname(x)) ::: lo_mods.map(x => Modulename(x))
 val new_dvg0 = mod_names.foldLeft(this: Devgraph)((d,x) => d.devmod_mkinvalid(x))
 val new_dvg1 = spec_names.foldLeft(new_dvg0)((d,x) => d.devspec_mkinvalid(x))
 DialogFct.write_status("Installing new specification ...")
 // to_reload_specs is passed as xtra_reloads, so those specs skip the reuse path in
 // devreinstall_spec and are read from disk.
 val (rel_specs, new_dvg2) = new_dvg1.devrs_installspec(this, spec_names, false, false, to_reload_specs, devinfo)

 val (rel_mods, new_dvg3) = new_dvg2.devrs_installmod(this, mod_names, false, devinfo)
 (lo_units, rel_specs, rel_mods, new_dvg3)
 }

}

trait DevreloadModule {
  this: Module =>

//Rebuilds the module over the given import and export specs, reusing the old implementation declarations.
def construct_new_module_from_old(ispec : Spec, espec : Spec) : Module = {


val oldmodspec = this.modulespec
/**
 * The implementation spec is taken as the head of actualspeclist.
 */
val oldimplspec = oldmodspec.actualspeclist.head
/**
 * The new implementation enriches ispec and is named after it. It keeps the old signature part,
 * declarations, comment and label assertions.
 */
val newimplspec = EnrGenspecConstrs.mkenrichedspec(ispec.specname,
       List(ispec), oldimplspec.csignature, Nil, Nil, Nil, oldimplspec.decllist,
       oldimplspec.speccomment, oldimplspec.labassertions)
/**
 * The new module spec instantiates espec with the old mapping and comment. The module is built
 * with the old theorem list.
 */
val newmodspec = InstspecConstr.mkinstantiatedspec(espec.specname, Nil, espec,
       List(newimplspec),  oldmodspec.mapping, oldmodspec.speccomment)
CheckModule.mkmodule(newmodspec, this.theoremlist)
}

}
