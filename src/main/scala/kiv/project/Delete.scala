/*
 * Removes specifications, modules and "uses" edges from a development graph in answer to user
 * commands, asking the user for choices through dialogs. Each devinput entry point in the trait
 * first refuses to work on a graph that is already modified and checks the unit's status. It then
 * hands off to the recursive helpers in Delete and returns a copy of the Devinfo whose new graph
 * is marked modified. For specs and modules that are not library units, the helpers also remove
 * the local unit directory, giving orl a no-op alternative.
 */
package kiv.project

import scala.language.postfixOps

import kiv.fileio.Directory
import kiv.gui._
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns._
import kiv.printer.Prettyprint.lformat
import kiv.gui.{OutputFunctions => F}
import kiv.gui.DialogFct.write_status

object Delete {

  def delete_edges_ask(spec_name: String, dvg: Devgraph): Devgraph = 
  {
    val dev_spec = dvg.devget_spec(spec_name)
    // Edges may only be removed from specs whose status is unitcreatedp.
    if(!dev_spec.specstatus.unitcreatedp)
      print_error_fail(lformat("Sorry, you can only delete edges from~%~\n                                                  not installed specifications!"))
    val used_specs = dev_spec.specusing
    if(used_specs.isEmpty)
      throw print_error_anyfail(lformat("There are no edges, that can be deleted.~%~\n                                                 You can only delete edges between the chosen~%~\n                                                 specification and specifications, that are~%~\n                                                 marked as used by the chosen specification!"))
    // The second element of the multichoice result holds the chosen names. An empty choice leaves
    // the graph as it was.
    val delsubs = F.print_multichoice_list("Delete the edges to which specifications",used_specs) _2
    val dvg1 = if(delsubs.isEmpty) dvg else dvg.devspec_delete_usedspecs(spec_name,delsubs) 
    dvg1 
  }
  
  @scala.annotation.tailrec
  def delete_spec_ask(spec_l: List[String], contp: Boolean, cont_l: List[String], dvg: Devgraph): Devgraph =
    // spec_l holds the names still to try, and cont_l collects the names skipped because other
    // specs still use them. contp records whether this pass deleted anything. When a pass ends
    // after a deletion, the deferred names are retried, so with spec_l = [A, B] where B uses A: A
    // is deferred, B is deleted, then A is deleted on the retry. A pass with no deletion stops and
    // returns the graph, leaving the deferred specs in place.
    if(spec_l.isEmpty && contp == true) delete_spec_ask(cont_l, false, List(), dvg)
    else if(spec_l.isEmpty) dvg
    else if(!dvg.devusersof(spec_l.head).isEmpty) delete_spec_ask(spec_l.tail,contp,spec_l.head::cont_l,dvg)
	 else{
      val spname = spec_l.head
      write_status(lformat("Deleting specification ~A.",spname))
      val dev_spec = dvg.devget_spec(spname)
      val newdvg = dvg.devspec_delete(spname)
      // The directory is built from the name before the graph entry is used any further.
      val specdir : Directory = new Specname(spname).localunitdir
      // Only non-library specs have their local unit directory removed.
      if (!dev_spec.libp) orl (() => file.delete_dir_til_ok(specdir),() => ())
      delete_spec_ask(spec_l.tail, true, cont_l, newdvg)
    }

  @scala.annotation.tailrec
  def delete_module_ask(li:List[String], dvg: Devgraph) : Devgraph =
    if(li.isEmpty) dvg 
    else{

      val moname = li.head
      write_status(lformat("Deleting module ~A.",moname))
      val dev_mod = dvg.devget_mod(moname)
      val libp = dev_mod.libp
      val moddir = new Modulename(moname).localunitdir

      val dvg2 = dvg.devmod_delete(moname)
      // As with specs, the module directory is removed only when the module is not a library unit.
      if (!libp) orl (() => file.delete_dir_til_ok(moddir), () => ())
      delete_module_ask(li.tail, dvg2)
    }

}

trait DeleteDevinfo{
  self:Devinfo =>

  import Delete._

  
  def devinput_delete_edges_arg(unit_name : Unitname): Devinfo = {
    val dvg = devinfodvg    
    // Deleting is refused whenever the graph already carries unsaved modifications.
    if(!dvg.devgraph_unmodifiedp)
      print_error_fail("The development graph is modified! Exit and restart.")
    if (unit_name.modulenamep)
      print_warning_fail(lformat("Sorry, you can only delete~%~\n                                                      edges between specifications!"))
    // The changed graph is flagged modified before the project directory is written.
    val new_dvg = delete_edges_ask(unit_name.name, dvg) setDevmodified true
    F.write_projectdir
    copy(new_dvg)
  }

  def devinput_delete_unit_arg(unit_name : Unitname): Devinfo =
  {
    val dvg = devinfodvg    
    if(!dvg.devgraph_unmodifiedp)
      print_error_fail("The development graph is modified! Exit and restart.")
    val na=unit_name.name
    if(unit_name.modulenamep){
      val dev_mod = dvg.devget_mod(na)
      if(!dev_mod.modstatus.unitcreatedp)
        print_error_fail("You can only delete not installed modules!")
      val new_dvg = delete_module_ask(List(na),dvg)
      // Modules take this early return, so the spec checks below apply only to specifications.
      return copy(new_dvg setDevmodified true)
    }
    val dev_spec = dvg.devget_spec(na)
    // A spec qualifies if it is a library spec or has status unitcreatedp.
    if (!dev_spec.libp && !dev_spec.specstatus.unitcreatedp)
      print_error_fail("You can only delete library or not installed specifications!")
    if (!dvg.devusersof(na).isEmpty)
      print_error_fail(lformat("You can only delete specifications that are~%~\n                                                     not used by other specifications!"))
    // Passing contp as false means a spec that is still used is simply deferred, and no retry pass
    // follows unless something was deleted.
    val new_dvg = delete_spec_ask(List(na),false,List(),dvg)
    copy(new_dvg setDevmodified true)
  }

  /**
   * We have a list of specification names and we try to delete those specs.
   */
  def devinput_delete_specs_arg(unit_names : List[Unitname]): Devinfo = {
    val dvg = devinfodvg    
    if(!dvg.devgraph_unmodifiedp)
      print_error_fail("The development graph is modified! Exit and restart.")
    val ex_specs=dvg.devcreatedorlibspecs
    if (ex_specs.isEmpty)
      print_warning_fail(lformat("You can only delete library specifications or specifications ~%~\n                                   with status 'created', but you have none."))

    val res : List[String] =
      // Names that are supplied are used as given. Otherwise the user picks from the created or
      // library specs.
      if(unit_names.nonEmpty) unit_names.map(x => x.name)
      else {
        F.get_selections("Select the specifications to delete",ex_specs)
      }
    // An empty selection fails without changing the graph.
    if(res==List[String]()) fail
    val new_dvg = delete_spec_ask(res,false,List(),dvg) setDevmodified true
    copy(new_dvg)
  }
  
  def devinput_delete_module : Devinfo = {
    val dvg = devinfodvg
    if(!dvg.devgraph_unmodifiedp)
      print_error_fail("The development graph is modified! Exit and restart.")
    val all_dirs = dvg.devcreatedmods
    if(all_dirs.isEmpty) print_warning_fail(lformat("You can only delete modules with status 'created',~%~\n                                   but you have none."))
    // The sentinel entry is put first so the user can pick every created module at once.
    var res = F.print_multichoice_list("Delete which modules?", "###  All modules  ###"::all_dirs) _2

    if(res==List[String]()) fail
    // If the first chosen entry is the sentinel, the whole created-module list replaces the
    // selection.
    res = if(res.head=="###  All modules  ###") all_dirs else res

    val new_dvg = delete_module_ask(res,dvg) setDevmodified true
    copy(new_dvg)
  }


}
