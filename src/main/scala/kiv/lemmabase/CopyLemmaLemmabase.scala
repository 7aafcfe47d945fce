package kiv.lemmabase

import kiv.lemmabase.Basicfuns._
import kiv.printer.Prettyprint._
import kiv.signature.Currentsig

trait CopyLemmaLemmabase {
  this: Lemmabase =>

  // loads missing proof infos and proof tree from the lemma directory,
  // renames the lemma and prepares it as a copy
  def compute_copied_linfo(linfo: Lemmainfo0, old_new_name: (String, String), csig: Currentsig): Lemmainfo0 = {
    val linfo1 =
      if (!linfo.proofexistsp) linfo
      else {
        val linfo1 = if (linfo.infosstoredp) linfo
        else {
          linfo.set_proofinfo_in_lemmainfo(
            load_proofinfo_til_ok(Some(csig), lformat("~A~A", lemmadir, linfo.infofilename)))
        }
        // The proof info was either already stored or just loaded, so get expects it to be present
        // and throws if it is not.
        val proofinfo = linfo1.lemmaproofinfobag.get

        // A tree loaded here is marked as not existing on disk, so the caller writes it out under
        // the new name.
        val linfo0 = if (linfo1.proofstoredp) linfo1
        else {
          val tr = load_tree_til_ok(lformat("~A~A", lemmadir, linfo1.prooffilename))
          check_tree_sig(tr, proofinfo.proofgoalinfos, Some(csig))
          linfo1.copy(proofexistsp = false, lemmaproofbag = Some(tr))
        }

        linfo0
      }

    val linfo0 = linfo1.copy(lemmaname = old_new_name._2)

    // an existing proof has to be saved again under the new name
    val linfo2 =
      // Reached only for proofs already held in memory, which are then saved later under the new
      // name.
      if (linfo0.proofexistsp) linfo0.copy(savetreep = true, saveinfosp = true)
      else linfo0

    linfo2.make_copied_linfo
  }
}
