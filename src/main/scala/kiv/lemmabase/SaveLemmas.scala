/*
 * Saves a theorem base and the proof files of its lemmas into the lemma directory. The public save
 * methods take the directory lock, and save_lemmas_intern reloads the base if needed, merges the
 * changed lemmas and writes the base file. Only if that write succeeds does it write the proof and
 * info files of the changed lemmas through save_some_proofs. The Devinfo methods first fold an
 * unsaved current proof into the base, then save it and store the new base and system info back
 * into the unit info.
 */
package kiv.lemmabase

import kiv.fileio.Directory
import kiv.gui.file
import kiv.gui.DialogFct.write_status
import kiv.kivstate.{Devinfo, Systeminfo, Unitinfo}
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import kiv.proof.Proofinfo
import kiv.signature.Currentsig
import kiv.util.Primitive.detunion
import LemmainfoList.toLemmainfoList

trait SaveLemmasLemmainfoList {
self: LemmainfoList =>

  import Basicfuns.{save_proofinfo_til_ok, save_tree_til_ok}

  // x numbers the proof trees saved so far, all is the number of trees to save
  def save_some_proofs_h[A](x : Int, all: A, directory : Directory, keep_versionsp: Boolean) : Unit = {
    // Walks the list by recursion on its tail; an entry with neither savetreep nor saveinfosp is
    // skipped and does not advance x.
    if (lemmainfolist.isEmpty) {}
    else if(!lemmainfolist.head.savetreep && !lemmainfolist.head.saveinfosp) lemmainfolist.tail.save_some_proofs_h(x, all, directory, keep_versionsp)
    else {
      val linfo = lemmainfolist.head
      val proof_file = lformat("~A~A", directory.truename, linfo.prooffilename)
      val infos_file = lformat("~A~A", directory.truename, linfo.infofilename)

      if(linfo.savetreep) write_status(lformat("Saving proof for ~A (~A of ~A).", linfo.lemmaname, x, all))
      // Only the cosicomment_info of each goal info is written, together with the proof extras.
      val save_info = Proofinfo(linfo.lemmaproofinfo.proofgoalinfos.
                                map({case goalinfo => goalinfo.cosicomment_info}), linfo.lemmaproofinfo.proofextras)
      // Old files are renamed only when a tree is about to be overwritten, so an info-only save
      // never moves the proof file aside.
      if(keep_versionsp && linfo.savetreep)
        file.rename_proof_file(proof_file, infos_file)
      save_proofinfo_til_ok(save_info, infos_file)
      if(linfo.savetreep) save_tree_til_ok(linfo.lemmaproof, proof_file)
      // Example: entries flagged tree, info only, tree give the status lines "1 of 2" and "2 of
      // 2", because x only counts saved trees.
      val new_x = if(linfo.savetreep) x+1 else x
      lemmainfolist.tail.save_some_proofs_h(new_x, all, directory, keep_versionsp)
    }
  }

  def save_some_proofs(directory: Directory, keep_versionsp : Boolean) : Unit =
    // all counts only entries with savetreep, so it matches the number of status messages printed.
    lemmainfolist.save_some_proofs_h(1, lemmainfolist.count ({case li => li.savetreep}), directory, keep_versionsp)

}

trait SaveLemmasLemmabase {
self : Lemmabase =>

  import Basicfuns.{lockdir_wait, unlockdir}
  import kiv.util.Basicfuns.{orl, show_info_anyfail}

  // Used when writing the base failed: every lemma loses its save flags and the pending added and
  // modified lists are dropped.
  def adjust_unsaved_base : Lemmabase =
    copy(thelemmas =
         thelemmas.map({ case linfo => linfo.copy(savetreep = false, saveinfosp = false) })
       , addedlemmas = Nil, modifiedlemmas = Nil, savelemmasp = false)

  def adjust_savebase : Lemmabase = copy(thelemmas = thelemmas.adjust_tobesaved_lemmas)

  def adjust_savebase_relo(changed : List[Lemmainfo0], newbase : Lemmabase) : Lemmabase = {
    val d = lemmadir
    val tosave = changed.adjust_tobesaved_lemmas
    val lemmas = tosave.merge_lemmas(newbase.thelemmas)

    // If the cycle check itself fails, orl falls back to Nil, so no cycle is reported.
    val circ = orl(DetectCycle.detect_any_circle_lemmas(tosave, lemmas), Nil)
    if (circ.nonEmpty)
      show_info_anyfail(lformat("Cycle detected: ~{~A~^ -> ~}~%" +
                                "I will not save the theorems.~%~\n                           You have to delete the proof leading to a cycle first.", circ))
    newbase.copy(thelemmas = lemmas)
  }

  def save_lemmas_intern(keep_names : List[String], keep_versionsp: Boolean, csig : Currentsig) : Lemmabase = {
    val directory = lemmadir

    val (relo, new_base) = reload_base_if_necessary(Some(csig))

    val changed = {
      val mods = detunion(modifiedlemmas, addedlemmas)
      thelemmas.get_some_lemmas(mods)
    }

    // After a reload, the changed lemmas are merged into the freshly loaded base instead of the
    // in-memory one.
    val savebase1 = if (relo) adjust_savebase_relo(changed, new_base) else new_base.adjust_savebase
    val savebase = savebase1.copy(addedlemmas = Nil, modifiedlemmas = Nil, savelemmasp = false)
    write_status("Saving the theorem base ...")

    // The caller holds the directory lock until the base file and the proof files are written.
    val (okp, returnbase) = savebase.save_lemmabase_res(directory)

    // Proof files are written only once the base file was written successfully.
    if (okp) changed.save_some_proofs(directory, keep_versionsp)
    if(okp) returnbase else new_base.adjust_unsaved_base
  }

  // Locks/Unlocks keep directory lock
  def save_lemmas(keep_names : List[String], csig : Currentsig)  : Lemmabase = {
    val directory = lemmadir
    // The lock is released in finally, so it is freed even when saving throws.
    lockdir_wait(directory)

    try save_lemmas_intern(keep_names, false, csig)
    finally unlockdir(directory)
  }

  // Locks/Unlocks keep directory lock
  def save_lemmas_param(keep_names : List[String], sysinfo : Systeminfo, csig : Currentsig)  : Lemmabase = {
    val directory = lemmadir
    lockdir_wait(directory)

    // Unlike save_lemmas, which always passes false, keeping old proof versions here follows the
    // system option.
    try save_lemmas_intern(keep_names, sysinfo.sysoptions.keepoldversionp, csig)
    finally unlockdir(directory)
  }

}

trait SaveLemmasDevinfo {
self: Devinfo =>

  import Basicfuns.{save_proofinfo_til_ok, save_tree_til_ok}
  import kiv.util.Basicfuns.{orl, fail, show_info_fail}

  def devinput_save_proof_arg(file_name: String) : Unit = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    if (!sysinfo.current_proofp)
      show_info_fail("There's no current proof to save.")
    else {
      // Example: file name foo gives foo-proof.ppl and foo-proof-info.ppl.
      val proof_file_name = lformat("~A-proof.ppl", file_name)
      val infos_file_name = lformat("~A-proof-info.ppl", file_name)
      val save_infos = seq_info.map({case goalinfo => goalinfo.cosicomment_info})
      save_proofinfo_til_ok(Proofinfo(save_infos, Nil),  infos_file_name)
      save_tree_til_ok(c_tree,  proof_file_name)
      fail
    }
  }

  def devinput_save_lemmas_unit_arg(unit_name : Unitname) : Devinfo = {
    val unit_info : Unitinfo = find_unitinfo(unit_name)
    val csig = unit_info.unitinfocursig
    val sysinfo0 = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    // A current proof is written into the base first only if it changed since it was last stored.
    val up_first = sysinfo0.current_proofp && !sysinfo0.proofunchangedp
    val (sysinfo1, base1) = if (up_first) {
      val (s, b) = base.update_lemma(sysinfo0.proofname, c_tree, seq_info, sysinfo0)
      (s.setProofunchangedp(true), b)
    } else (sysinfo0, base)
    val newbase = base1.save_lemmas_param(List(sysinfo1.proofname), sysinfo1, csig)
    // The lemma hierarchy is recomputed from the saved base so it reflects the merged lemmas.
    val sysinfo2 = sysinfo1.compute_lemma_hierarchy_sysinfo(newbase)
    sysinfo2.restore_line
    val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfobase = newbase))
    devinfo.dlg_send_current_theorembase
    devinfo
  }

  def devinput_save_lemmas : Devinfo = devinput_save_lemmas_unit_arg(devinfocurrentunit)

  // When the base needs no saving, fail is raised and orl returns this unchanged.
  def save_theorembase_unit(unit_name : Unitname) : Devinfo = orl({
                                                                    val unit_info : Unitinfo = find_unitinfo(unit_name)
                                                                    val base = unit_info.unitinfobase
                                                                    if (!base.base_needs_savep) fail
                                                                    devinput_save_lemmas_unit_arg(unit_name)
                                                                  }, this)

}
