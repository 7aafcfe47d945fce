package kiv.lemmabase

import kiv.kivstate.Systeminfo
import kiv.expr.{Expr, FormulaFct}
import kiv.expr.FormulaPattern.Imp
import kiv.instantiation.{Instlist, Unify}
import kiv.proof.{Proofinfo, Seq, Tree}
import kiv.util.{Basicfuns, Primitive, Typeerror}

object LemmainfoFct {

  /** the time stamp and user of an entry of the history of a lemma */
  def lemma_history_string: String = {
    val now = java.time.LocalDateTime.now.withNano(0)
    now.toLocalDate.toString + " " + now.toLocalTime.toString + " " + System.getProperty("user.name", "")
  }
}

/**
 * The proof of a lemma is held in memory (lemmaproofbag, lemmaproofinfobag) once it was loaded or
 * made in this session; otherwise it is in the proof files of the lemma directory (proofexistsp).
 * savetreep / saveinfosp say that the proof tree / info must be written to the files.
 */
trait LemmainfoFctLemmainfo { this: Lemmainfo0 =>

  /** the proof tree is in memory */
  def proofstoredp: Boolean = lemmaproofbag.isDefined

  /** the proof info is in memory */
  def infosstoredp: Boolean = lemmaproofinfobag.isDefined

  def lemmaproof: Tree =
    lemmaproofbag.getOrElse(throw Typeerror(List("The proof of lemma " + lemmaname + " is not loaded")))

  def lemmaproofinfo: Proofinfo =
    lemmaproofinfobag.getOrElse(throw Typeerror(List("The proof info of lemma " + lemmaname + " is not loaded")))

  def set_proof_in_lemmainfo(tree: Tree): Lemmainfo0 = copy(lemmaproofbag = Some(tree))

  def set_proofinfo_in_lemmainfo(info: Proofinfo): Lemmainfo0 = copy(lemmaproofinfobag = Some(info))

  /** the lemma without its proof tree and info in memory (as it is written to the lemma base file) */
  def without_proofs: Lemmainfo0 =
    copy(lemmaproofbag = None, lemmaproofinfobag = None, savetreep = false, saveinfosp = false)

  /** marks the lemma as a copy of a lemma of another unit */
  def make_copied_linfo: Lemmainfo0 =
    copy(simpfeatures = Primitive.adjoin("copied", simpfeatures),
         histinfo = Lemmainfo.update_lemma_history(histinfo, "copied"))

  /**
   * The lemma may be used as a proven fact: it is proved, valid, and its proof is stored in the
   * lemma directory lemmadir (of the instance instname of the specification specname).
   */
  def isInductivelyProven(lemmadir: kiv.fileio.Directory, specname: String, instname: String): Boolean =
    provedp && strongvalidp && (proofstoredp || kiv.fileio.file.file_existsp(lemmadir.truename + prooffilename))

  /** the lemma is invalid by force (its proof could not be checked) */
  def mk_invalid: Lemmainfo0 = copy(validity = Primitive.adjoin(ForcedInvalid, validity))
}

trait LemmainfoFctLemmainfoList { this: LemmainfoList =>

  /** the sequent lemma whose sequent is seq; fails if there is none */
  def find_lemma(seq: Seq): Lemmainfo0 =
    lemmainfolist.find(l => l.lemmagoal.seqgoalp && l.lemmagoal.goalseq == seq).getOrElse(Basicfuns.fail())

  /** as find_lemma, but copied lemmas are not considered */
  def find_lemma_no_copy(seq: Seq): Option[Lemmainfo0] =
    lemmainfolist.find(l => !l.is_copied_lemma && l.lemmagoal.seqgoalp && l.lemmagoal.goalseq == seq)

  /**
   * A sequent lemma of which seq is an instance, with the instantiation of its free variables;
   * fails if there is none.
   */
  def find_lemma_inst(seq: Seq): (Lemmainfo0, Instlist) = {
    def fma(s: Seq): Expr = Imp(FormulaFct.mkrawconjunction(s.ant), FormulaFct.mkrawdisjunction(s.suc))
    val target = fma(seq)
    lemmainfolist.iterator.filter(l => l.lemmagoal.seqgoalp &&
                                      l.lemmagoal.goalseq.ant.length == seq.ant.length &&
                                      l.lemmagoal.goalseq.suc.length == seq.suc.length).map(l =>
      try {
        val lseq = l.lemmagoal.goalseq
        val subst = Unify.unify(fma(lseq), target, lseq.free)
        Some((l, Instlist(subst.toMap, Map())))
      } catch { case kiv.util.Failure => None }
    ).collectFirst { case Some(res) => res }.getOrElse(Basicfuns.fail())
  }

  /** the names of the lemmas names and of the lemmas their proofs use, directly or indirectly */
  def all_transused_lemmas(names: List[String]): List[String] = {
    val graph: Map[String, List[String]] = lemmainfolist.map(l => (l.lemmaname, l.usedlemmas)).toMap
    def close(todo: List[String], done: List[String]): List[String] = todo match {
      case Nil => done
      case n :: rest => if (done.contains(n)) close(rest, done) else close(graph.getOrElse(n, Nil) ::: rest, done :+ n)
    }
    close(names, Nil)
  }

  /** the lemmas that are not axioms and not (validly) proved */
  def unproved_linfos: List[Lemmainfo0] = lemmainfolist.filter(l => !l.is_axiom && !(l.provedp && l.strongvalidp))

  /** the names of the unproved lemmas */
  def unproved_lemmas: List[String] = unproved_linfos.map(_.lemmaname)

  def axiom_linfos: List[Lemmainfo0] = lemmainfolist.filter(_.is_axiom)

  /** the lemma with the name; fails if there is none */
  def get_lemma(name: String): Lemmainfo0 =
    lemmainfolist.find(_.lemmaname == name).getOrElse(Basicfuns.fail())

  /** the lemmas with the names (in the order of the list of lemmas); names without lemma are ignored */
  def get_some_lemmas(names: List[String]): List[Lemmainfo0] =
    lemmainfolist.filter(l => names.contains(l.lemmaname))

  /**
   * The lemmas without proof trees and infos in memory (also the lemmas whose proofs were made in
   * this session lose them if removeall).
   */
  def remove_trees_h(removeall: Boolean): List[Lemmainfo0] =
    lemmainfolist.map(l => if (removeall || (!l.savetreep && !l.saveinfosp)) l.without_proofs else l)

  /**
   * Splits the lemmas in those that can be used in the current proof and those that cannot: a
   * lemma cannot be used if it is the lemma being proved or if its proof uses this lemma (directly
   * or through other lemmas), since using it would make the proofs circular.
   */
  def filter_good_lemmainfos_for_current_proof(sysinfo: Systeminfo, base: Lemmabase): (List[Lemmainfo0], List[Lemmainfo0]) = {
    val current = sysinfo.proofname
    val graph: Map[String, List[String]] = base.thelemmas.map(l => (l.lemmaname, l.usedlemmas)).toMap
    // the lemmas whose proofs use the current lemma, directly or indirectly
    def usescurrent(name: String, visited: Set[String]): Boolean =
      name == current ||
        (!visited.contains(name) && graph.getOrElse(name, Nil).exists(n => usescurrent(n, visited + name)))
    lemmainfolist.partition(l => !usescurrent(l.lemmaname, Set()))
  }
}
