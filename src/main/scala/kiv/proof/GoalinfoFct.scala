package kiv.proof

import kiv.proofreuse.Fmaidentifier
import kiv.rule.Emptyarg

object GoalinfoFct {

  /**
   * Heuristic names recorded in the history of a proof step: steps the user made by hand, and
   * steps the system made on its own (e.g. normalizing the goal of a new proof).
   */
  val interactive_heu : String = "Interactive"
  val system_heu : String = "System"

  /**
   * History of a proof step that carries no cosi comment: the normalization at the root of a
   * proof.
   */
  def normalize_history : History = History(1, system_heu, "normalize", Emptyarg, 1, Nil)

  /**
   * no formula infos with the identifiers start, start+1, ...
   */
  def init_finfo_list(no : Int, start : Int, antp : Boolean) : List[Fmainfo0] =
    List.range(start, start + no).map(id => Fmainfo.default_fmainfo(antp).setFmaid(Fmaidentifier.new_fmaid(id)))

  /**
   * Info of a new main goal with antmainno + restno antecedent formulas and sucmainno succedent
   * formulas, one fresh formula info each. Formula identifiers are numbered from 1, antecedent
   * first.
   */
  def init_new_maininfo(antmainno : Int, restno : Int, sucmainno : Int) : Goalinfo = {
    val antno = antmainno + restno
    Goalinfo.default_goalinfo.
      setAntfmainfos(init_finfo_list(antno, 1, true)).
      setSucfmainfos(init_finfo_list(sucmainno, 1 + antno, false)).
      setMaxfmaiden(1 + antno + sucmainno)
  }

  /**
   * Numbers the goals consecutively, starting with no.
   */
  def mark_goals(no : Int, infos : List[Goalinfo]) : List[Goalinfo] =
    infos.zipWithIndex.map { case (info, i) => info.setGoalno(no + i) }

  /**
   * Records for each new goal of a rule which premise of the rule it is, starting with no.
   */
  def set_no_of_goals_for_rule_h(infos : List[Goalinfo], no : Int) : List[Goalinfo] =
    infos.zipWithIndex.map { case (info, i) => info.setFromrule(no + i) }

  /**
   * The number (from 1) of the goal at position pos (1-based) of infos among the main goals of
   * infos; 0 when no main goal is selected.
   */
  def get_goalno(pos : Int, infos : List[Goalinfo]) : Int =
    if (pos <= 0 || pos > infos.length || infos(pos - 1).goaltype != Maingoaltype) 0
    else infos.take(pos).count(_.goaltype == Maingoaltype)

  /** A lemma goal refers to another proof: it is no open goal of this one. */
  def lemmagoalp(info : Goalinfo) : Boolean =
    info.goaltype == Lemmagoaltype || info.goaltype == Speclemmagoaltype

  /**
   * A proof is finished when no main goal is left open; lemma goals refer to other proofs.
   */
  def proof_finishedp(infos : List[Goalinfo]) : Boolean =
    infos.forall(lemmagoalp)
}
