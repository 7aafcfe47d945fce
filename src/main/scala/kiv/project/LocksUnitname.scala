/*
 * Records proved-state locks held by this unit. For each pair of a specification name and lemma
 * names, it adds this unit to the lock entry of every named lemma. The change goes into that
 * specification's lock file.
 */
package kiv.project

import kiv.kivstate.Devinfo
import kiv.gui.file
import kiv.util.Basicfuns._
import Locks._

trait LocksUnitname {
  this: Unitname =>

  def eps_work_write_one_lock(project_name : String, lock : LockedLemmasFromSpec, 
                              devinfo : Devinfo): Unit= 
    orl[Unit] {
      val dvg = devinfo.devinfodvg
      val lock_specname = lock._1
      val dev_spec = dvg.devget_spec(lock_specname)
      // For a library specification the unit is stored as [project, unit], matching the key that
      // deletion removes.
      val sname = if (dev_spec.libp)
                    List(Aname(project_name),this)
                  else 
                    List(this)
      val dir = devinfo.unitdir(Specname(lock_specname))
      val psl = file.load_provedstatelocks_til_ok(dir)
      // Each lemma name from the pair gets this unit adjoined to its entry.
      val new_psl = Locks.add_provedstatelocks(lock._2, sname, psl) 
      file.save_provedstatelocks_til_ok(new_psl, dir)
    }{}

  def eps_work_write_new_locks(project_name : String, locks : List[LockedLemmasFromSpec], 
                               devinfo : Devinfo): Unit = 
    for(lock <-locks) eps_work_write_one_lock(project_name, lock, devinfo)
}
