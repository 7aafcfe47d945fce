package kiv.command

import kiv.fileio.Directory
import kiv.lemmabase.{Lemmagoal, Lemmainfo0, LemmainfoList}
import kiv.signature.Currentsig

/**
 * The properties (theorems, simplifier rules, ...) that the proofs of the lemmas of a list use
 * (see CheckProofsLemmainfo).
 */
trait CheckProofsLemmainfoList { this: LemmainfoList =>
  def get_used_properties_linfos_complex(lem_dir: Directory, csig: Currentsig): List[(Lemmainfo0, String, List[List[Lemmagoal]])] =
    lemmainfolist.map(_.get_used_properties_linfo_complex(lem_dir, csig))
}
