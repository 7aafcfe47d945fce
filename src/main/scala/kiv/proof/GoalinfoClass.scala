package kiv.proof

import kiv.heuristic.Lheuinfo
import kiv.kivstate.Indhypinfo
import kiv.printer.Prettyprint.lformat
import kiv.util.KivType

/**
 * Bookkeeping for one open goal (premise) of a proof tree.
 *
 * goalno        number of the goal (premises are numbered from 1)
 * goaltreepath  path of the goal in the proof tree
 * goaltype      main goal, lemma goal, ...; goaltypeinfo says which lemma
 * fromrule      number of the premise of the last rule that produced this goal (0 initially)
 * antfmainfos   one formula info per antecedent formula, in order
 * sucfmainfos   one formula info per succedent formula, in order
 * maxfmaiden    next unused formula identifier
 * indhypinfos   kinds of the induction hypotheses of the goal (empty: none)
 * appliedindhypp     true once an induction hypothesis was applied to this goal
 * donotconsiderp     true when the goal was marked with the rule "donot consider"
 * localheuinfos heuristic infos of the goal by heuristic name
 */
case class Goalinfo(goalno : Int,
                    goaltreepath : Treepath,
                    goaltype : Goaltype,
                    goaltypeinfo : Goaltypeinfo,
                    fromrule : Int,
                    antfmainfos : List[Fmainfo0],
                    sucfmainfos : List[Fmainfo0],
                    maxfmaiden : Int,
                    indhypinfos : List[Indhypinfo],
                    appliedindhypp : Boolean,
                    donotconsiderp : Boolean,
                    localheuinfos : List[(String, Lheuinfo)])
  extends KivType with GoalinfoFctGoalinfo {

  def setGoalno(x : Int) : Goalinfo = copy(goalno = x)
  def setGoaltreepath(x : Treepath) : Goalinfo = copy(goaltreepath = x)
  def setGoaltype(x : Goaltype) : Goalinfo = copy(goaltype = x)
  def setGoaltypeinfo(x : Goaltypeinfo) : Goalinfo = copy(goaltypeinfo = x)
  def setFromrule(x : Int) : Goalinfo = copy(fromrule = x)
  def setAntfmainfos(x : List[Fmainfo0]) : Goalinfo = copy(antfmainfos = x)
  def setSucfmainfos(x : List[Fmainfo0]) : Goalinfo = copy(sucfmainfos = x)
  def setMaxfmaiden(x : Int) : Goalinfo = copy(maxfmaiden = x)
  def setIndhypinfos(x : List[Indhypinfo]) : Goalinfo = copy(indhypinfos = x)
  def setAppliedindhypp(x : Boolean) : Goalinfo = copy(appliedindhypp = x)
  def setDonotconsiderp(x : Boolean) : Goalinfo = copy(donotconsiderp = x)
  def setLocalheuinfos(x : List[(String, Lheuinfo)]) : Goalinfo = copy(localheuinfos = x)

  def isMainGoal : Boolean = goaltype == Maingoaltype

  /**
   * The number of the main formulas of the antecedent and succedent: the formulas with a formula
   * info; for a main goal these are all its formulas (the induction hypothesis is the last one in
   * the antecedent).
   */
  def antmainfmano() : Int = antfmainfos.length
  def sucmainfmano() : Int = sucfmainfos.length

  /**
   * The part of the info that is stored in the comment of a proof step and in the proof files:
   * the goal's heuristic infos are dropped, they only matter while the goal is open.
   */
  def cosicomment_info : Goalinfo = setLocalheuinfos(Nil)

  def pp_goalinfo : String =
    lformat("goal number:     ~A~%tree path:       ~A~%goal type:       ~A~%goal type info:  ~A~%" +
            "from rule:       ~A~%main formulas:   ~A antecedent, ~A succedent~%" +
            "induction hyps:  ~A~%applied indhyp:  ~A~%do not consider: ~A~%" +
            "heuristic infos: ~A~%",
            goalno, goaltreepath.thetreepath, goaltype, goaltypeinfo, fromrule, antmainfmano, sucmainfmano,
            indhypinfos, appliedindhypp, donotconsiderp, localheuinfos.map(_._1))
}

object Goalinfo {
  /**
   * Info of a fresh main goal without formulas.
   */
  val default_goalinfo : Goalinfo =
    Goalinfo(0, Treepath.empty_treepath, Maingoaltype, Nogoaltypeinfo, 0, Nil, Nil, 1, Nil, false, false, Nil)

  /**
   * Info of a goal that is the lemma with the given name.
   */
  def lemma_goalinfo(lemmaname : String) : Goalinfo =
    default_goalinfo.setGoaltype(Lemmagoaltype).setGoaltypeinfo(Lemmagoaltypeinfo(lemmaname))
}
