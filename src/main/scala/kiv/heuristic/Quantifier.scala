package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.expr._
import kiv.gui.OutputFunctions._
import kiv.instantiation.{Instres, QuantInst, SubstitutionFct, Substres}
import kiv.printer.Prettyprint._
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Oktestres, Rightloc, _}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.Primitive._

/**
 * Das File enthaelt alle Funktionen,
 * die zum partiellen Instantiieren von Quantoren verwendet werden.
 */
object Quantifier
{

 /**
  * Liefert eine Liste von Paaren, welche aus einer Position
  * und einem All-Ausdruck bestehen. Als Argument wird dieser Funktion eine
  * Liste von Ausdruecken und eine Zahl geliefert. Diese Zahl wird auf eine
  * Position des ersten Elements der Liste initialisiert.
  */

  def get_all_left_pos_fmas_h(pos : Int, fmalist : List [Expr], indhyp : Expr) : List [(Int, Expr)] =
    // Positions are 1-based and count every formula of the list, not only the matching ones. For
    // [p, all x. q, r] the result is [(2, all x. q)].
    if(fmalist.isEmpty) Nil
    else{
      val firstfma  = fmalist.head
      val rest_all_left = get_all_left_pos_fmas_h(pos + 1, fmalist.tail, indhyp)
      // The induction hypothesis is never offered for instantiation, even though it is universally
      // quantified.
      if(firstfma.allp && firstfma != indhyp)
        (pos, firstfma) :: rest_all_left
      else rest_all_left
    }

  def get_all_left_pos_fmas (fmalist : List[Expr], indhyp : Expr) : List [(Int, Expr)] = get_all_left_pos_fmas_h(1, fmalist, indhyp)


/**
 * Liefert eine Liste von Paaren, welche aus einer Position
 * und einem Exists-Ausdruck bestehen. Als Argument wird dieser Funktion eine
 * Liste von Ausdruecken und eine Zahl geliefert. Diese Zahl wird auf eine
 * Position des ersten Elements der Liste initialisiert.
 */

  def get_ex_right_pos_fmas_h(pos : Int, fmalist : List [Expr]): List [(Int, Expr)] =
    if(fmalist.isEmpty) Nil
    else{
      val firstfma  = fmalist.head
      val rest_ex_right =  get_ex_right_pos_fmas_h(pos + 1, fmalist.tail)
      // Positions count every succedent formula, as in get_all_left_pos_fmas_h.
      if(firstfma.exp) (pos, firstfma) :: rest_ex_right
      else rest_ex_right
  }

  def get_ex_right_pos_fmas (fmalist : List [Expr]): List [(Int, Expr)] = get_ex_right_pos_fmas_h(1, fmalist)



/** Es werden alle gespeicherten Regelnamen, welche die Quantoren
    instantiieren mit den dabei gefundenen besten Substitutionen zurueckgegeben.
    Zum Vergleich wird das field notmatchedfmas verwendet, da dieser Wert die
    Anzahl der betroffenen Formelnbeinhaltet. Je kleiner dieser Wert, desto
    weniger Faelle sind bei der Inferenz zudiskutieren. */

  def chose_best_fma_subst[A] (fmasandsubsts : List[(A, List[Substres])]): (A, List[Substres]) = {
     // The list and each substitution list must be non-empty, and notmatchedfmas must have a head.
     // On a tie the later entry wins, because the comparison is strict.
     val best_subst = QuantInst.chose_best_subst(fmasandsubsts.head._2)
     if(fmasandsubsts.tail.isEmpty)//keine andere Moeglichkeiten mehr zur Wahl
       (fmasandsubsts.head._1, List(best_subst))
     else{
       val best_fma_subst = chose_best_fma_subst(fmasandsubsts.tail)
       if(best_subst.notmatchedfmas.head._2 < best_fma_subst._2.head.notmatchedfmas.head._2)
         (fmasandsubsts.head._1, List(best_subst))
       else best_fma_subst
     }
   }

/** Es werden alle gespeicherten Regelnamen, welche die Quantoren
    instantiieren, mit den dabei gefundenen besten Instantiierungen  zurueckgegeben.
    Zum Vergleich wird das field notmatchedfmas verwendet, da dieser Wert die
    Anzahl der betroffenen Formelnbeinhaltet. Je kleiner dieser Wert, desto
    weniger Faelle sind bei der Inferenz zudiskutieren. */

  def chose_best_fma_inst[A] (fmasandinsts : List[(A, List[Instres])]): (A, List[Instres]) = {
     // Same rules as chose_best_fma_subst: non-empty lists, ties go to the later entry.
     val best_inst = QuantInst.chose_best_inst(fmasandinsts.head._2)
     if(fmasandinsts.tail.isEmpty)//keine andere Moeglichkeiten mehr zur Wahl
       (fmasandinsts.head._1, List(best_inst))
     else{
       val best_fma_inst = chose_best_fma_inst(fmasandinsts.tail)
       if(best_inst.notmatchedfmas.head._2 < best_fma_inst._2.head.notmatchedfmas.head._2)
         (fmasandinsts.head._1, List(best_inst))
       else best_fma_inst
     }
   }


  /* Hier wird der Benutzer die Auswahl einer Formel, sowie die Auswahl eines
     Substitutionsvorschlags angeboten.*/

  def ask_fma_subst(fmasandsubsts : List[((Int, Expr), List [Substres])]) : ((Int, Expr), List[Substres]) =
    if(fmasandsubsts.isEmpty) fail
    else{
      val fmaandsubsts =
        // A single candidate formula skips the formula dialog, but a substitution is still asked
        // for.
        if (fmasandsubsts.tail.isEmpty) fmasandsubsts.head
        else{
          val buttons = fmasandsubsts.map((x : ((Int, Expr), List[Substres])) => lformat("~A", x._1._2))
          val lbl = "Found instantiations for the following quantified FORMULAS.\n" +
          "Chose one to apply `all-left'- or `ex-right'-rule."
          val choice = print_buttonlist("Select Quantifier", lbl, buttons)
          // The button index is 1-based, so 1 is subtracted.
          val chosed = fmasandsubsts(choice._1 -1)
          (chosed._1, chosed._2)
        }

      val buttons = fmaandsubsts._2.map ((x : Substres) => lformat("~A", x.substreslist))
      val lbl = lformat("~A ~A", "Choose a SUBSTITUTION for the formula ", fmaandsubsts._1._1)
      val choice = print_buttonlist("Quantifier", lbl, buttons)
      // The button index is 1-based, so 1 is subtracted.
      val chosed = fmaandsubsts._2(choice._1 -1)
      (fmaandsubsts._1, List(chosed))
    }


  /* Siehe ask_fma_subst         */

  def ask_fma_inst(fmasandinsts : List[((Int, Expr), List[Instres])]) : ((Int, Expr), List[Instres]) =
    if(fmasandinsts.isEmpty) fail
    else{
      val fmaandinsts =
        if (fmasandinsts.tail.isEmpty) fmasandinsts.head
        else{
          val buttons = fmasandinsts.map((x : ((Int, Expr), List[Instres])) => lformat("~A", x._1._2))
          val lbl = "Found instantiations for the following quantified FORMULAS.\n" +
          "Chose one to apply `all-left'- or `ex-right'-rule."
          val choice = print_buttonlist("Select Quantifier", lbl, buttons)
          val chosed = fmasandinsts(choice._1 -1)
          (chosed._1, chosed._2)
        }

      val buttons = fmaandinsts._2.map ((x : Instres) => lformat("~A", x.instreslist))
      val lbl = lformat("~A ~A", "Choose a SUBSTITUTION for the formula ", fmaandinsts._1._1)
      val choice = print_buttonlist("Quantifier", lbl, buttons)
      val chosed = fmaandinsts._2(choice._1 -1)
      (fmaandinsts._1, List(chosed))
    }




  def init_h_quantor(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val goalinfo = devinfo.devinfogoalinfo
    val spec = devinfo.devinfobase
    val datas = sysinfo.sysdatas
    val lemmabases = datas.speclemmabases

    // An existing "quantinst" entry is kept. Only when the lookup fails is it set to an empty
    // list.
    val newgoalinfo = orl(
      	() => {goalinfo.get_goal_heuristic_info("quantinst"); goalinfo},
        () =>  goalinfo.set_goal_heuristic_info("quantinst", Lquantinfo(List())))

     devinfo.adjust_goalinfo(newgoalinfo)

  }

 def endnumber(x : Xov) : Int = {
     val na = x.xovsym.name //Name der Variablen
     val len = na.length //Laenge des Variablennamens
     val pfxlen = kiv.util.StringFct.trim_final_digits(na).length//Laenge des Namens ohne Endziffer
     // The trailing digits give the number, so "x12" yields 12 and a name without final digits
     // yields 0.
     if (pfxlen < len) na.substring(pfxlen, len).toInt else 0
 }

  def h_quantor_all(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, quantortyp : Heutype) : Devinfo = {

   val sysinfo = devinfo.devinfosysinfo
   val simpstuff = sysinfo.sysdatas.datasimp
   val selvt = sysinfo.sysdatas.datasimp.selvt
   val options = sysinfo.sysoptions
   val easyrules = simpstuff.deasyrules
   val substinfo = orl(() => goalinfo.get_goal_heuristic_info("quantinst").thelquantinfo, () => Nil)
   val antfmas = seq.ant
   val sucfmas = seq.suc
   // Without an induction hypothesis, true_op is used for the comparison, so only a formula equal
   // to it would be skipped.
   val indhyp = (if(goalinfo.indhypp) seq.get_indhyp(goalinfo) else GlobalSig.true_op)

   val ex_right_fmas = get_ex_right_pos_fmas(sucfmas)
   val all_left_fmas = get_all_left_pos_fmas(antfmas, indhyp)

   val ex_right_res = seq.get_ex_right_substitutions_plus(ex_right_fmas, simpstuff, options, easyrules, substinfo, quantortyp)
   // All-left substitutions are computed only when ex-right has not already found a definite
   // choice.
   val all_left_res = (if(ex_right_res._2) (Nil,false) else
     seq.get_all_left_substitutions_plus(all_left_fmas, simpstuff, options, easyrules, substinfo, quantortyp))

   val results0 = (  /*aktuelle Prioritaeten zaehlen hier nicht!!*/
                 	                      ex_right_res._1 ::: all_left_res._1)
   // Only complete substitutions are kept, and formulas left with none are dropped.
   val results = results0.map({case(((i, e), substreslist), prio) => (((i, e), substreslist.filter(_.substrescompletep)), prio)})
                         .filter({case(((_, _), substreslist), _)  => !substreslist.isEmpty})

   val ((pos, formula), substs) = //es werden nur vollstdg subst. betrachtet
   quantortyp match {

     case Heuautomatictype =>
        if(ex_right_res._2) ex_right_res._1.head._1 /*eindeutige Entsheidung*/
        else
          if(all_left_res._2) all_left_res._1.head._1 /*eindeutige Entscheidung*/
          else{
               if(results.isEmpty)
	             fail
               // Candidates with priority above 4 are discarded.
               val results0 = fsts(results.filterNot(_._2 > 4))
               if (results0.isEmpty)
	             fail
               val res = chose_best_fma_subst(results0)
               val tl = res._2.head.substreslist.sutermlist
               val vs = kiv.expr.FreeVars.free_exprlist(tl)
               // The step is rejected if a substituted term has a free variable whose end number
               // exceeds 30, such as x31.
               if (!vs.exists(endnumber(_) > 30))
                 res
               else
                 fail
	      } 
  
     /*Closing-Typ  */
    case Heuclosingtype =>
      if(ex_right_res._2) ex_right_res._1.head._1 /*eindeutige Entscheidung*/
      else 
        if(all_left_res._2) all_left_res._1.head._1 /*eindeutige Entscheidung*/
        else fail
     /*Interaktiver Typ  */
     case Heuinteractivetype =>
       if(ex_right_res._2) ex_right_res._1.head._1 /*eindeutige Entscheidung*/
       else
         if(all_left_res._2) all_left_res._1.head._1 /*eindeutige Entscheidung*/
         else ask_fma_subst(fsts(ex_right_res._1) ::: fsts(all_left_res._1))

   }

   val allquant = formula.allp
   val vars = formula.vl
   val substl = substs.head.substreslist
   // The terms follow the order of the quantified variables in vl, which the rule argument needs.
   val terms = SubstitutionFct.get_ordered_terms(vars, substl)

   // All-formulas are instantiated on the left, exists-formulas on the right, at the position
   // found above.
   HeuristicSwitch.heu_switch(if(allquant) "all left" else "exists right",
                                   Some(Exrarg(Fmapos(if(allquant) Leftloc else Rightloc,pos), Quanttermlist(terms))),
                                   Some(Oktestres), quantortyp match { case Heuautomatictype => "quantifier" case Heuclosingtype => "quantifier closing" case Heuinteractivetype => "quantifier interactive"}  , seq, goalinfo,devinfo)

  }

 def h_quantor(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    h_quantor_all(seq, goalinfo, devinfo,Heuautomatictype)

 def h_quantor_interactive(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
	h_quantor_all(seq, goalinfo, devinfo,Heuinteractivetype)

 def h_quantor_closing(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
	h_quantor_all(seq, goalinfo, devinfo,Heuclosingtype)

}
