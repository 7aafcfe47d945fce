/*
 * Maintains proved-state lock files for deletion. delete_one_provedstatelock removes the given
 * units from every lock entry of one specification. The loaded list is filtered, and the result is
 * saved back to that specification's directory. delete_provedstatelocks_units first reads, from
 * each unit's directory, the specification names recorded in its proved-state info. It removes
 * those units' locks from all of them and only then deletes the info files, so the names are read
 * before they disappear.
 */
package kiv.project

import kiv.kivstate.Devinfo
import kiv.gui.file
import kiv.util.Basicfuns._
import kiv.util.Primitive._

  /******************************************************************************

  THESE FUNCTIONS BELONG TO DEVINFO
 
  *****************************************************************************/

trait LocksDevinfo {
  this: Devinfo =>

  def delete_one_provedstatelock(spec_name : String, del_names : List[Unitname], project_name : String) : Unit = {
    orl[Unit]
    {
      if (!devinfodvg.devspec_existsp(spec_name)) fail
      val dev_spec = devinfodvg.devget_spec(spec_name)  
      val dir = unitdir(Specname(spec_name))
      // Library specifications key their locks by project and unit, so deleting unit U from
      // project P removes [P, U]; otherwise it removes [U].
      val d_names = if (dev_spec.libp) 
                      del_names.map(unit_name =>
                        List(Aname(project_name),unit_name))
                    else del_names.map(unit_name => List(unit_name))
      val psl = file.load_provedstatelocks_til_ok(dir) 
      // Each entry keeps only the units not being deleted; a lemma left with no units fails here,
      // which mapremove uses to drop that entry.
      val new_psl = mapremove((p : (String,List[List[Unitname]])) =>
                              {val newvar = detdifference(p._2,d_names)
                              if (newvar.isEmpty) fail else (p._1,newvar)}, psl)
      file.save_provedstatelocks_til_ok(new_psl,dir)
    }{}
  }

  def delete_some_provedstatelocks(specl : List[String], del_names : List[Unitname],
                                   project_name: String) : Unit = 
    specl.foreach(x => delete_one_provedstatelock(x,del_names, project_name))

  def delete_provedstatelocks(specl : List[String], del_name : Unitname, project_name : String) : Unit = 
    delete_some_provedstatelocks(specl, List(del_name), project_name)

    /* for all infos mentioned in proved state locks given their unit            */
    /* name(=dir) remove all those proof state locks(in the files pointed to in  */
    /* acc-files) in those files; finally delete tool specific hidden files      */
    def delete_provedstatelocks_units(unit_names : List[Unitname]) =
    {val dirs = unit_names.map(unitdir _)
     // Specification names found in several units' info files appear once after the union, so each
     // lock file is rewritten only once.
     val infos = mk_union(dirs.map(file.load_provedstateinfo_til_ok _))
     delete_some_provedstatelocks(infos, unit_names, devinfodvg.projectname)
     dirs.foreach(file.delete_provedstateinfo_til_ok)
     }

}
