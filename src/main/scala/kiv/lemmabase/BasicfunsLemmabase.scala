package kiv.lemmabase

import kiv.fileio.file.{file_existsp, file_write_date}
import kiv.fileio.Directory
import kiv.proof.{Proofinfo, Tree}
import kiv.signature.Currentsig
import kiv.util.Basicfuns.print_error_anyfail
import kiv.util.{Fileerror, Signatureerror}
import Basicfuns._

/**
 * The file operations of a lemma base: loading the proofs of its lemmas, reloading the base when
 * another session saved it, saving it.
 */
trait BasicfunsLemmabase { this: Lemmabase =>

  private def lemmafile(name: String): String = lemmadir.truename + name

  /**
   * The proof tree and proof info of the lemma name: from memory if they are held there, else
   * from the proof files (with a signature, the info is checked against it).
   */
  def load_lemma_proof_til_ok(csig: Option[Currentsig], name: String): (Tree, Proofinfo) = {
    val linfo = LemmainfoList.toLemmainfoList(thelemmas).get_lemma(name)
    if (!linfo.proofexistsp && !linfo.proofstoredp)
      print_error_anyfail("There is no proof for " + name + ".")
    val tree = if (linfo.proofstoredp) linfo.lemmaproof else load_tree_til_ok(lemmafile(linfo.prooffilename))
    val info = if (linfo.infosstoredp) linfo.lemmaproofinfo else load_proofinfo_til_ok(csig, lemmafile(linfo.infofilename))
    (tree, info)
  }

  def get_lemma_proof(name: String, csig: Option[Currentsig]): (Tree, Proofinfo) = load_lemma_proof_til_ok(csig, name)

  /** the base where every lemma with a proof also holds its proof info in memory */
  def load_all_proofinfos_add(csig: Option[Currentsig]): Lemmabase =
    copy(thelemmas = thelemmas.map(linfo =>
      if (linfo.infosstoredp || !linfo.proofexistsp) linfo
      else linfo.set_proofinfo_in_lemmainfo(load_proofinfo_til_ok(csig, lemmafile(linfo.infofilename)))))

  /**
   * If the lemma base file is newer than this base (another session saved it), the base is loaded
   * again: (true, the loaded base, with the lemmas of this base that hold their proofs in memory
   * kept where the loaded lemma has the same goal). Otherwise (false, this).
   */
  def reload_base_if_necessary(csig: Option[Currentsig]): (Boolean, Lemmabase) = {
    val file1 = lemmabasefile(lemmadir)
    if (!file_existsp(file1) || file_write_date(file1) <= basedate) (false, this)
    else {
      val loaded = load_dl_lemmabase_til_ok(lemmadir, csig, false)
      val newlemmas = loaded.thelemmas.map(l =>
        thelemmas.find(o => o.lemmaname == l.lemmaname && o.lemmagoal == l.lemmagoal && (o.proofstoredp || o.infosstoredp)) match {
          case Some(o) if !l.proofexistsp || o.proofexistsp => l.copy(lemmaproofbag = o.lemmaproofbag, lemmaproofinfobag = o.lemmaproofinfobag)
          case _ => l
        })
      (true, loaded.copy(thelemmas = newlemmas))
    }
  }

  /** reloads the base (see reload_base_if_necessary) before it is changed and saved */
  def reload_lemmabase_if_necessary(csig: Option[Currentsig]): (Boolean, Lemmabase) = reload_base_if_necessary(csig)

  /**
   * Writes the base into the lemma directory dir: (true, the saved base with its new date), or
   * (false, this) if the user gave up after an error.
   */
  def save_lemmabase_res(dir: Directory): (Boolean, Lemmabase) =
    try {
      val base = copy(lemmadir = dir)
      save_lemmabase_til_ok(base)
      (true, base.copy(basedate = file_write_date(lemmabasefile(dir))))
    } catch { case kiv.util.Failure => (false, this) }

  def save_lemmabase(dir: Directory): Lemmabase = save_lemmabase_res(dir)._2
}
