package kiv.project

import kiv.util.ListFct

/* ----------------------------------------------------------------------*\
   
   new datatypes for lemma locks, a proved state lock is a finer grained 
   lock than a lemma lock

\* ----------------------------------------------------------------------*/
object Locks {
  type ExtUnitName = List[Unitname]
  /**
   * Lemma name paired with every extended unit name that locks it.
   */
  type ProvedStateLock = (String, List[ExtUnitName])
  type LockedLemmasFromSpec = (String, List[String])

  def add_provedstatelocks(lem_names :List[String], ext_unit_name : ExtUnitName, 
                           locks : List[ProvedStateLock]): List[ProvedStateLock]= 
    // Each lemma in lem_names gets ext_unit_name adjoined to its entry in locks.
    lem_names.foldLeft(locks)((new_locks, lem_name) =>
                              ListFct.adjoin_to_entry(lem_name, ext_unit_name, new_locks))

}
