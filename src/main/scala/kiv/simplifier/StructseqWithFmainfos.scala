/*
 * Holds a sequent split into eight buckets, with antecedent and succedent each divided into
 * equations, predicates, other formulas and dl formulas, and every formula paired with its
 * Fmainfo0. Simplifier code either changes one instance in place through the d-prefixed pop, push
 * and set methods, or derives fresh instances through the copy-based ones. At the end, the
 * conversions remove repeated formulas, sort most buckets and emit either a Structseq with
 * separate info lists or a flat Seq with an updated Goalinfo. The companion combines two optional
 * instances.
 */
package kiv.simplifier

import kiv.expr.{Allvars, Expr, FormulaPattern, Vars}
import kiv.printer.Prettyprint
import kiv.proof.{Fmainfo0, Goalinfo, Seq}
import kiv.util.{KivType, ListFct, Primitive}

/**
 * Fields are vars so the destructive methods can reassign them. Since copy builds a new instance
 * with its own vars, a dpush on a copy leaves the original's buckets as they were.
 */
case class StructseqWithFmainfos (var anteqs : List[(Expr,Fmainfo0)],
                          var antpreds : List[(Expr,Fmainfo0)],
                          var antothers : List[(Expr,Fmainfo0)],
                          var antdls : List[(Expr,Fmainfo0)],
                          var suceqs : List[(Expr,Fmainfo0)],
                          var sucpreds : List[(Expr,Fmainfo0)],
                          var sucothers : List[(Expr,Fmainfo0)],
                          var sucdls : List[(Expr,Fmainfo0)]) extends KivType with SimpAllEnvStructseqWithFmainfos with SimplifyAuxStructseqWithFmainfos
{
/**
 * Prints formulas only, without infos. The eight groups are comma-joined, separated by ';', and
 * the antecedent is split from the succedent by '|-'.
 */
def zpp = Prettyprint.lformat("~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~} |- ~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~}",
               anteqfmas,antpredfmas,antotherfmas,antdlfmas,suceqfmas,sucpredfmas,sucotherfmas,sucdlfmas)
/**
 * The fmas accessors strip the Fmainfo0 half of each pair. They are recomputed on every call, in
 * bucket order.
 */
def anteqfmas = Primitive.fsts(anteqs)
def antpredfmas = Primitive.fsts(antpreds)
def antotherfmas = Primitive.fsts(antothers)
def antdlfmas = Primitive.fsts(antdls)
def suceqfmas = Primitive.fsts(suceqs)
def sucpredfmas = Primitive.fsts(sucpreds)
def sucotherfmas = Primitive.fsts(sucothers)
def sucdlfmas = Primitive.fsts(sucdls)

/**
 * Each set method returns a new instance with one bucket replaced. The receiver is unchanged.
 */
def setAnteqs (x:List[(Expr,Fmainfo0)]) = copy(anteqs = x)
def setAntpreds (x:List[(Expr,Fmainfo0)]) = copy(antpreds  = x)
def setAntothers (x:List[(Expr,Fmainfo0)]) = copy(antothers  = x)
def setAntdls (x:List[(Expr,Fmainfo0)]) = copy(antdls  = x)
def setSuceqs (x:List[(Expr,Fmainfo0)]) = copy(suceqs  = x)
def setSucpreds (x:List[(Expr,Fmainfo0)]) = copy(sucpreds  = x)
def setSucothers (x:List[(Expr,Fmainfo0)]) = copy(sucothers  = x)
def setSucdls (x:List[(Expr,Fmainfo0)]) = copy(sucdls  = x)


/**
 * Removes and returns the head of a bucket in place. On an empty bucket, head throws
 * NoSuchElementException, so callers must check first.
 */
def dpop_anteq() =
   { val anteq = anteqs.head; anteqs = anteqs.tail; anteq}
def dpop_antpred() =
   { val antpred = antpreds.head; antpreds = antpreds.tail; antpred}
def dpop_antother() =
   { val antother = antothers.head; antothers = antothers.tail; antother}
def dpop_antdl() =
   { val antdl = antdls.head; antdls = antdls.tail; antdl}
def dpop_suceq() =
   { val suceq = suceqs.head; suceqs = suceqs.tail; suceq}
def dpop_sucpred() =
   { val sucpred = sucpreds.head; sucpreds = sucpreds.tail; sucpred}
def dpop_sucother() =
   { val sucother = sucothers.head; sucothers = sucothers.tail; sucother}
def dpop_sucdl() =
   { val sucdl = sucdls.head; sucdls = sucdls.tail; sucdl}
//Return (head, new seq), leave old seq untouched
def pop_anteq() = (anteqs.head, setAnteqs(anteqs.tail))
/**
 * Like the d-versions, these throw on an empty bucket.
 */
def pop_antpred() = (antpreds.head, setAntpreds(antpreds.tail))
def pop_antother() = (antothers.head, setAntothers(antothers.tail))
def pop_antdl() = (antdls.head, setAntdls(antdls.tail))
def pop_suceq() = (suceqs.head, setSuceqs(suceqs.tail))
def pop_sucpred() = (sucpreds.head, setSucpreds(sucpreds.tail))
def pop_sucother() = (sucothers.head, setSucothers(sucothers.tail))
def pop_sucdl() = (sucdls.head, setSucdls(sucdls.tail))
// destructively modify
def dset_anteqs(new_anteqs :List[(Expr,Fmainfo0)]) { anteqs = new_anteqs }
/**
 * The list is stored as given. Deduplication and sorting happen only in the conversion methods.
 */
def dset_antpreds(new_antpreds :List[(Expr,Fmainfo0)]) { antpreds = new_antpreds }
def dset_antothers(new_antothers :List[(Expr,Fmainfo0)]) { antothers = new_antothers }
def dset_antdls(new_antdls :List[(Expr,Fmainfo0)]) { antdls = new_antdls }
def dset_suceqs(new_suceqs :List[(Expr,Fmainfo0)]) { suceqs = new_suceqs }
def dset_sucpreds(new_sucpreds :List[(Expr,Fmainfo0)]) { sucpreds = new_sucpreds}
def dset_sucothers(new_sucothers :List[(Expr,Fmainfo0)]) { sucothers = new_sucothers }
def dset_sucdls(new_sucdls :List[(Expr,Fmainfo0)]) { sucdls = new_sucdls }
//destructively push new element ...
def dpush_anteq(new_anteq :(Expr,Fmainfo0)) {anteqs = new_anteq::anteqs}
/**
 * Prepends, so the most recently pushed entry is the next one a dpop returns.
 */
def dpush_antpred(new_antpred :(Expr,Fmainfo0)) {antpreds = new_antpred::antpreds}
def dpush_antother(new_antother :(Expr,Fmainfo0)) {antothers = new_antother::antothers}
def dpush_antdl(new_antdl :(Expr,Fmainfo0)) {antdls = new_antdl::antdls}
def dpush_suceq(new_suceq :(Expr,Fmainfo0)) {suceqs = new_suceq::suceqs}
def dpush_sucpred(new_sucpred :(Expr,Fmainfo0)) {sucpreds = new_sucpred::sucpreds}
def dpush_sucother(new_sucother :(Expr,Fmainfo0)) {sucothers = new_sucother::sucothers}
def dpush_sucdl(new_sucdl :(Expr,Fmainfo0)) {sucdls = new_sucdl::sucdls}

// push new element - keep old structure ...
def push_anteq(new_anteq :(Expr,Fmainfo0)) = setAnteqs(new_anteq::anteqs)
/**
 * Prepends onto a copy. The returned instance shares the unchanged buckets' lists with the
 * receiver.
 */
def push_antpred(new_antpred :(Expr,Fmainfo0)) = setAntpreds(new_antpred::antpreds)
def push_antother(new_antother :(Expr,Fmainfo0)) = setAntothers(new_antother::antothers)
def push_antdl(new_antdl :(Expr,Fmainfo0)) = setAntdls(new_antdl::antdls)
def push_suceq(new_suceq :(Expr,Fmainfo0)) = setSuceqs(new_suceq::suceqs)
def push_sucpred(new_sucpred :(Expr,Fmainfo0)) = setSucpreds(new_sucpred::sucpreds)
def push_sucother(new_sucother :(Expr,Fmainfo0)) = setSucothers(new_sucother::sucothers)
def push_sucdl(new_sucdl :(Expr,Fmainfo0)) = setSucdls(new_sucdl::sucdls)

/**
 * Keeps bucket order and duplicates as they are. Only the infos are dropped.
 */
def toStructseq = Structseq(Primitive.fsts(anteqs), Primitive.fsts(antpreds), Primitive.fsts(antothers), Primitive.fsts(antdls),
		      	      	    Primitive.fsts(suceqs), Primitive.fsts(sucpreds), Primitive.fsts(sucothers), Primitive.fsts(sucdls))

/**
 * Returns the Structseq together with antecedent and succedent info lists. Each bucket has
 * repeated formulas removed by formula equality, ignoring infos. All buckets except the dl ones
 * are then sorted by Structseq.exprfi_less, while dl buckets keep their order.
 */
def toStructseqAndFmainfos (ginfo:Goalinfo) : (Structseq, List[Fmainfo0], List[Fmainfo0]) =
{
val anteqs0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(anteqs)
val anteqs1 = anteqs0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val antpreds0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(antpreds)
val antpreds1 = antpreds0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val antothers0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(antothers)
val antothers1 = antothers0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
/**
 * With indhypp set, the last antecedent dl entry is split off as the induction hypothesis before
 * deduplication. It therefore never merges with an equal formula, and it is placed after all other
 * antecedent dls. An empty antdls with indhypp set makes last throw.
 */
val (antdls0, ihs)  = if (ginfo.indhypp) (antdls.init, List(antdls.last)) else (antdls,List())
val antdls1 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(antdls0)
val suceqs0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(suceqs)
val suceqs1 = suceqs0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val sucpreds0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(sucpreds)
val sucpreds1 = sucpreds0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val sucothers0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(sucothers)
val sucothers1 = sucothers0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val sucdls0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(sucdls)
val strseq = Structseq(Primitive.fsts(anteqs1), Primitive.fsts(antpreds1), Primitive.fsts(antothers1),
		       Primitive.fsts(antdls1) ::: Primitive.fsts(ihs),
		       Primitive.fsts(suceqs1), Primitive.fsts(sucpreds1), Primitive.fsts(sucothers1), Primitive.fsts(sucdls0))
/**
 * The layout of the info lists depends on whether any dl entry remains, not counting the
 * hypothesis. Example: with antdls=[d] and suceqs=[e], the result is antfinfos=[info(d), info(e)]
 * and sucfinfos=[], so succedent equation and predicate infos move to the antecedent list even
 * though strseq keeps those formulas in the succedent. With no dls, each side lists eqs, preds,
 * others, and the antecedent ends with the hypothesis.
 */
val (antfinfos, sucfinfos) =
if (!antdls1.isEmpty || !sucdls0.isEmpty)
   (Primitive.snds(antdls1) ::: Primitive.snds(anteqs1) ::: Primitive.snds(suceqs1) ::: Primitive.snds(antpreds1) ::: Primitive.snds(sucpreds1)
          ::: Primitive.snds(antothers1) ::: Primitive.snds(ihs),
    Primitive.snds(sucdls0) ::: Primitive.snds(sucothers1))
else (Primitive.snds(anteqs1) ::: Primitive.snds(antpreds1) ::: Primitive.snds(antothers1) ::: Primitive.snds(ihs),
    Primitive.snds(suceqs1) ::: Primitive.snds(sucpreds1) ::: Primitive.snds(sucothers1))
(strseq, antfinfos, sucfinfos)
}

/**
 * Flattens into a single Seq and writes the matching info lists into a copy of ginfo.
 */
def toSeqAndGoalinfo(ginfo:Goalinfo,negate:Boolean) : (Seq, Goalinfo) =
{
val anteqs0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(anteqs)
val anteqs1 = anteqs0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val antpreds0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(antpreds)
val antpreds1 = antpreds0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val antothers0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(antothers)
val antothers1 = antothers0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val antdls0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(antdls)
/**
 * Here deduplication runs first. With indhypp set, the last deduplicated dl entry leaves the dl
 * group, and the last entry of the undeduplicated antdls becomes the hypothesis.
 */
val (antdls1, ihs)  = if (ginfo.indhypp) (antdls0.init, List(antdls.last)) else (antdls0,List())
val suceqs0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(suceqs)
val suceqs1 = suceqs0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val sucpreds0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(sucpreds)
val sucpreds1 = sucpreds0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val sucothers0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(sucothers)
val sucothers1 = sucothers0.sortWith((e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) => Structseq.exprfi_less(e1,e2))
val sucdls0 = ListFct.remove_duplicates_if((x:(Expr,Fmainfo0),y:(Expr,Fmainfo0)) => x._1 == y._1)(sucdls)
/**
 * Succedent equations and predicates move to the antecedent wrapped in FormulaPattern.Neg and keep
 * their own infos. The antecedent order is dls, eqs, negated suceqs, preds, negated sucpreds,
 * others, hypothesis. The succedent keeps only dls and others.
 */
val antfi = antdls1 ::: anteqs1 ::: suceqs1.map(p => (FormulaPattern.Neg(p._1),p._2)) ::: antpreds1 ::: sucpreds1.map(p => (FormulaPattern.Neg(p._1),p._2)) ::: antothers1 ::: ihs
val sucfi = sucdls0 ::: sucothers1
/**
 * Formulas and infos come from the same lists, so the n-th info in each Goalinfo list belongs to
 * the n-th formula on that side of new_seq.
 */
val new_seq = Seq(Primitive.fsts(antfi), Primitive.fsts(sucfi))
val antfinfos = Primitive.snds(antfi)
val sucfinfos = Primitive.snds(sucfi)
val new_ginfo = ginfo.setAntfmainfos(antfinfos).setSucfmainfos(sucfinfos)
(new_seq, new_ginfo)
}

/**
 * Collects variables from the formulas of all eight buckets. Infos are not consulted.
 */
def vars() =
  Vars.vars_exprlist(anteqfmas ::: antpredfmas ::: antotherfmas ::: antdlfmas ::: suceqfmas ::: sucpredfmas ::: sucotherfmas ::: sucdlfmas)

/**
 * Same scope as vars, but uses Allvars.allvars_exprlist.
 */
def allvars() =
  Allvars.allvars_exprlist(anteqfmas ::: antpredfmas ::: antotherfmas ::: antdlfmas ::: suceqfmas ::: sucpredfmas ::: sucotherfmas ::: sucdlfmas)
}

object StructseqWithFmainfos
{
/**
 * Gives None if either argument is None. Otherwise it merges the two through the first instance's
 * structseqWithFmainfos_union.
 */
def oknewstrseq_union(okstrseq1:Option[StructseqWithFmainfos],okstrseq2:Option[StructseqWithFmainfos])=
  okstrseq1 match
  { case None => None
    case Some(strseq1) => okstrseq2 match
    { case None => None
      case Some(strseq2) => Some(strseq1.structseqWithFmainfos_union(strseq2))
    }
  }

}
