/*
 * Deletes lemmas, their proof files and their proofs from the lemma base, and forces proofs
 * invalid. Each public operation follows the same order: wait for the directory lock, reload the
 * base, build a new lemma list, save it, delete files, then unlock. If any step fails, the
 * fallback given to orl unlocks the directory and then fails, so the lock is not left held.
 */
package kiv.lemmabase
import kiv.fileio.GlobalFileDirNames

import kiv.gui.file
import kiv.printer.Prettyprint
import kiv.util.Primitive
import kiv.signature._
import kiv.kivstate.Systeminfo
import kiv.gui.DialogFct
import kiv.util.Basicfuns._
import kiv.lemmabase.LemmainfoList.toLemmainfoList

trait DeleteLemmaLemmabase {
  self: Lemmabase =>

  /**
   * Only named lemmas that have a proof lose their proof and info files. Names not found in this
   * base are skipped. Each path is the directory's truename with the file name appended.
   */
  def delete_lemma_proof_files(names:List[String]){
      val lemmas = this.thelemmas
      val linfos = lemmas filter (x => names contains x.lemmaname)
      linfos foreach (linfo =>
              if (linfo.proofexistsp) {
                val pfile= this.lemmadir.truename+ linfo.prooffilename 
                val ifile =this.lemmadir.truename+ linfo.infofilename
		file.delete_til_ok(pfile)
		file.delete_til_ok(ifile)
              })
   }

  /**
   * Drops the named lemmas and keeps the rest. A kept lemma that used a deleted one is marked
   * invalid with just those names. For example, deleting ["a"] marks a lemma that uses ["a","c"]
   * with ["a"].
   */
  def delete_lemmas_intern(names:List[String]) : Lemmabase = {
      val lemmas = this.thelemmas
      val linfos = lemmas filterNot(x => names contains x.lemmaname)
      val new_lemmas = linfos map (x => {
        val intsec =  Primitive.detintersection(names, x.usedlemmas)
        if(!intsec.isEmpty) x.add_to_invalid_some_usedchanged(intsec)
        else
          x
      })
      this.copy(thelemmas = new_lemmas)
  }

  /**
   * Files are deleted through newbase, not savebase, because savebase no longer holds the deleted
   * lemmas. delete_lemma_proof_files would then find none of them.
   */
  def delete_lemmas(names:List[String], sysinfo : Systeminfo, csig : Currentsig) : Lemmabase = {
      val directory = this.lemmadir
      orl({Basicfuns.lockdir_wait(directory)}   , show_info_fail("Somebody else is working on the theorem base. Try again!"))
      orl({
          val newbase = reload_base_if_necessary(Some(csig))._2
          val savebase = newbase.delete_lemmas_intern(names)
          DialogFct.write_status("Saving the theorems ...")
          val returnbase = savebase.save_lemmas_intern(List(), sysinfo.sysoptions.keepoldversionp, csig)
          newbase.delete_lemma_proof_files(names)
	  Basicfuns.unlockdir(directory)
          returnbase
          }, {Basicfuns.unlockdir(directory); fail})
  }

  /**
   * Builds the paths straight from the names without looking at the base, and takes no lock. Any
   * failed delete is ignored, and the result is always true.
   */
  def delete_lemmas_proof_files_nolock[A](names:List[A]) = {
      names forall ((x : A) => {
                val pfile = Prettyprint.lformat("~A~A~A", this.lemmadir.truename,x, GlobalFileDirNames.proof_string)
                val ifile = Prettyprint.lformat("~A~A~A", this.lemmadir.truename,x, GlobalFileDirNames.proof_info_string)
                //todo: user information of possible access failure!
                orl( file.delete_til_ok(pfile) , ())
                orl( file.delete_til_ok(ifile) , ())
                true })
  }

  /**
   * Names another user already deleted are reported, not treated as errors. Only the found lemmas
   * are replaced with copy_linfo. Files are deleted through newbase, whose entries still carry the
   * old proofexistsp.
   */
  def delete_some_lemma_proofs (names:List[String], csig : Currentsig) : Lemmabase = {
      val dir = this.lemmadir
      orl({Basicfuns.lockdir_wait(dir)}   , show_info_fail("Somebody else is working on the theorem base. Try again!"))
      orl({
      val newbase = reload_lemmabase_if_necessary(Some(csig))._2
      val lemmas = newbase.thelemmas
      val linfos = lemmas.get_some_lemmas(names)
      val bad_nas = Primitive.detdifference(names, linfos map (x => x.lemmaname))
      if(!bad_nas.isEmpty) {
	print_info("Warning:", Prettyprint.lformat("Somebody already deleted the ~\n                                                     following theorems:~2%~{~A~}", bad_nas))        
        }
      val newlems = linfos map (x => x.copy_linfo)
      val new_linfos =  lemmas.subst_some_linfos(newlems)
      val savebase = newbase.copy(thelemmas = new_linfos)
      DialogFct.write_status("Saving the theorems ...")
      val returnbase = savebase.save_lemmabase(dir)
      newbase.delete_lemma_proof_files(names)
      Basicfuns.unlockdir(dir)
      returnbase
      }, {Basicfuns.unlockdir(dir); fail})
   }

  
  def invalidate_some_lemma_proofs(names:List[String], csig : Currentsig, interactive : Boolean) : Lemmabase = {
      val dir = this.lemmadir
      orl( {Basicfuns.lockdir_wait(dir)}   , show_info_fail("Somebody else is working on the theorem base. Try again!"))
      orl({
      val newbase = reload_lemmabase_if_necessary(Some(csig))._2
      val lemmas = newbase.thelemmas
      val linfos = lemmas.get_some_lemmas(names)
      val bad_nas = Primitive.detdifference(names, linfos map (x => x.lemmaname))
      if(!bad_nas.isEmpty) {
	print_info("Warning:", Prettyprint.lformat("Somebody already deleted the ~\n                                                     following theorems:~2%~{~A~}", bad_nas))        
        }
      // Prepends ForcedInvalid to the validity list and keeps the earlier entries behind it.
      val newlems = linfos map (x => x.copy(validity = ForcedInvalid::x.validity) )
      val new_linfos =  lemmas.subst_some_linfos(newlems)
      val savebase = newbase.copy(thelemmas = new_linfos)
      if(interactive) 
	DialogFct.write_status("Saving the theorems ...")
      // When not interactive, nothing is written here. The base is only flagged with savelemmasp
      // for a later save, but the lock is still released.
      val returnbase = 
	if(interactive) 
	  savebase.save_lemmabase(dir)
	else
	  savebase.copy(savelemmasp = true)
      Basicfuns.unlockdir(dir)
      returnbase
      }, {Basicfuns.unlockdir(dir); fail})
   }
}
