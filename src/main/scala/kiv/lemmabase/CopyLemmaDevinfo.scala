/*
 * Copies lemmas of the current unit's lemma base under names prefixed with "copied-". The
 * interactive entry offers only sequent goals that have no copy yet, lets the user pick and
 * confirm, and hands the names to the argument version. That version holds the lemma directory
 * lock while it builds the copies and writes their proofs. It then reports the names it skipped
 * and stores the extended, sorted base with a recomputed lemma hierarchy.
 */
package kiv.lemmabase

import scala.language.postfixOps

import kiv.gui.IOFunctions
import kiv.gui.IOFunctions.read_lemmanames_pre
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.lemmabase.Basicfuns.{lockdir_wait, unlockdir, save_tree_til_ok, save_proofinfo_til_ok}
import kiv.util.Basicfuns.{show_info, fail, print_info_fail, print_confirm_fail}
import kiv.util.Primitive.{assoc, detunion, fsts, mapremove, snds}

trait CopyLemmaDevinfo { self: Devinfo =>
  def devinput_copy_lemmas_arg(oldnames: List[String]) : Devinfo = {
    val old_new_names = oldnames.map(x => (x,"copied-" + x))
    val unit_info = self.get_unitinfo
    val csig = unit_info.unitinfocursig
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    val linfos = base.thelemmas
    val lnames = linfos map (_.lemmaname)
    lockdir_wait(base.lemmadir)
    // no lemmas are locked for copying
    val old_lock_all = Nil
    val old_lock_others = Nil
    // Pairs whose new name already exists are skipped, e.g. oldnames ["a"] with "copied-a" already
    // in the base.
    val already_copied_list = old_new_names filter (lnames contains _._2)
    val new_locked_list =
      old_new_names filter (x => old_lock_all.contains(x._2)
        && ! (already_copied_list contains x))
    val old_lock_others1 =
      old_new_names filter (x => old_lock_others.contains(x._1) && ! (already_copied_list contains x))
    // Only pairs that are neither locked nor already copied are built and added.
    val copy_names = old_new_names filterNot ((new_locked_list:::already_copied_list) contains)
    val add_names = snds(copy_names)
    // The finally releases the directory lock taken by lockdir_wait even when building or saving a
    // copy fails.
    val new_linfos1 = try {
      val new_linfos = mapremove((linfo: Lemmainfo0) => base.compute_copied_linfo(linfo,assoc(linfo.lemmaname,copy_names),csig), linfos)
      // write the proofs of the copies to the lemma directory
      new_linfos map ( lemmainfo =>
        if (lemmainfo.proofstoredp && !lemmainfo.proofexistsp) {
          // Only copies whose proof is held in memory but not yet on disk are written, under their
          // new file names; the flags below then mark the proof as existing and already saved.
          save_tree_til_ok(lemmainfo.lemmaproof,lformat("~A~A",base.lemmadir,lemmainfo.prooffilename))
          save_proofinfo_til_ok(lemmainfo.lemmaproofinfo,
            lformat("~A~A",base.lemmadir,lemmainfo.infofilename))
          lemmainfo.copy(proofexistsp = true, savetreep = false, saveinfosp = false)
        }
        else lemmainfo)
    } finally unlockdir(base.lemmadir)
    val already_copied_list_show = fsts(already_copied_list)
    val locked_list_show = snds(new_locked_list)
    // The skipped names are reported only after the lock is released.
    if(! already_copied_list_show.isEmpty)
	show_info(xformat("The following theorem(s) are already copied.~%~\n                                     " +
            "This means you can't copy this theorem(s).~2%~{~A~}", already_copied_list_show))
    if(! locked_list_show.isEmpty)
	show_info(xformat("The following theorem(s) are locked by someone else.~%~\n                                     " +
            "This means you can't copy this theorem(s).~2%~{~A~}", locked_list_show))
    // The copies are appended, their new names recorded as added, and savelemmasp is set so the
    // base is saved later.
    val new_base1 = base.copy(thelemmas = base.thelemmas ::: new_linfos1,
      addedlemmas = detunion(base.addedlemmas,add_names),
      savelemmasp = true)
    val new_base3 = new_base1.sort_lemmas_base(sysinfo.sysoptions)
    val sysinfo1 = sysinfo.setBasemodifiedp(true)
    // The hierarchy is computed from the sorted base that is stored next.
    val sysinfo2 = sysinfo1.compute_lemma_hierarchy_sysinfo(new_base3)
    val devinfo = self.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfobase = new_base3))
    // The dialog receives the updated theorem base only after the new unit info is in place.
    devinfo.dlg_send_current_theorembase()
    devinfo
  }
  def devinput_copy_lemmas : Devinfo = {
    val unit_info = self.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    val linfos = base.thelemmas sortBy (_.lemmaname)
    val lnames = linfos map (_.lemmaname)
    // only sequent goals that have not been copied yet
    val linfos1 = linfos filter (linfo =>
      linfo.lemmagoal.seqgoalp &&
      !(lnames contains ("copied-"+linfo.lemmaname)))
    // Aborts when every sequent lemma already has a copy.
    if(linfos1.isEmpty) fail
    val tris = mapremove((x: Lemmainfo0) => (x.lemmaname, x.lemmagoal, x.lemmacomment), linfos1)
    val sel_names = read_lemmanames_pre("Copy which theorems?",Nil, false, tris, sysinfo.is_specpt)
    // An empty selection or a declined confirmation aborts before anything is locked or changed.
    if(sel_names.isEmpty) print_info_fail("Your selection contains no theorems.","")
    print_confirm_fail(xformat("Copy the following theorems?~2%~A",IOFunctions.format_names(3,sel_names)))
    devinput_copy_lemmas_arg(sel_names)
  }
}
