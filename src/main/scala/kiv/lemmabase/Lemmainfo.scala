/*
 * Holds the records of a lemma base and the helpers that build and rename them. Lemmainfo0 is an
 * immutable case class with a lemma's goal, type, validity marks, proof data, simplifier features
 * and history; every setter returns a modified copy. LemmainfoList wraps a plain list, and an
 * implicit conversion lets any List[Lemmainfo0] call its methods. The Lemmainfo object makes lemma
 * names unique case-insensitively, builds an empty default record, maps the simplifier feature
 * words to short codes and maintains the history list.
 */
package kiv.lemmabase

import scala.collection.mutable
import kiv.command.{CheckProofsLemmainfo, CheckProofsLemmainfoList, HtmlLemmainfo}
import kiv.expr.{Expr, Op}
import kiv.expr.FormulaPattern.Imp
import kiv.fileio.GlobalFileDirNames.{empty_name, proof_info_string, proof_string}
import kiv.gui.DialogFct
import kiv.heuristic.{CutLemmainfo, CutLemmainfoList}
import kiv.latex.{LatexHistoryLemmainfoList, LatexPrintLemmainfo}
import kiv.prog.Procdecl
import kiv.project.DevprovedLemmainfo
import kiv.proof.{Proofinfo, Seq, Tree}
import kiv.rule.ElimFctLemmainfo
import kiv.signature.CurrentsigLemmainfo
import kiv.simplifier.SeqWithFeatures
import kiv.smt.{KIVLemmaName, SMTInfo}
import kiv.spec.{Gen, MorphismFctLemmainfo, SpecsFctLemmainfo}
import kiv.util.{Basicfuns, KivType, StatisticLemmainfo, StatisticLemmainfoList}

import kiv.printer.Prettyprint.xformat
import kiv.util.Primitive.{Map2, detdifference_eq}
import kiv.util.StringFct.{concat_prefix_minus_zeronum, concat_prefix_zeronum}
import kiv.proof.TreeConstrs.mkseq

import LemmainfoFct.lemma_history_string

object LemmainfoList{
/**
 * Once imported, this lets a bare List[Lemmainfo0] use every LemmainfoList method without wrapping
 * it by hand.
 */
implicit def toLemmainfoList(lemmainfolist : List[Lemmainfo0]) : LemmainfoList =  new LemmainfoList(lemmainfolist)
}

class LemmainfoList(val lemmainfolist : List[Lemmainfo0]) extends LemmainfoFctLemmainfoList with SaveLemmasLemmainfoList with
ChangeLemmainfoList with AddLemmaLemmainfoList with StatisticLemmainfoList with CheckProofsLemmainfoList with CutLemmainfoList with LatexHistoryLemmainfoList {
  // A lemma with a sequent goal becomes as many lemmas as f returns, so an empty result drops it;
  // a lemma with any other goal is kept once, unchanged.
  def flatMapSeq(f : (kiv.proof.Seq) => (List[kiv.proof.Seq])) : List[Lemmainfo0] = lemmainfolist.flatMap(_.applySeq(f))
  // Computed on first use and then cached, which is sound because the wrapped list is an immutable
  // val.
  lazy val lemmanames = lemmainfolist.map(_.lemmaname)
}

case class Lemmainfo0(lemmaname : String,
                     lemmagoal : Lemmagoal,
                     lemmatype : Lemmatype,
                     lemmacomment : String,
                     validity : List[Validstate],
                     usedlemmas : List[String],
                     smtinfos : Option[SMTInfo],
                     maingoals : List[Int],
                     useractions : Int,
                     proofsteps : Int,
                     provedp : Boolean,
                     proofexistsp : Boolean,
                     lemmaproofbag : Option[Tree],
                     savetreep : Boolean,
                     lemmaproofinfobag : Option[Proofinfo],
                     saveinfosp : Boolean,
                     simpfeatures : List[String],
                     histinfo : List[(String, String)]) extends KivType with
 CurrentsigLemmainfo with LemmainfoFctLemmainfo with ElimFctLemmainfo with
  SpecsFctLemmainfo with MorphismFctLemmainfo with ChangeLemmainfo with AddLemmaLemmainfo with
  CheckLemmabaseLemmainfo with 
  LatexPrintLemmainfo with StatisticLemmainfo with CheckProofsLemmainfo with CutLemmainfo with DevprovedLemmainfo with HtmlLemmainfo with VariantsLemmainfo with
  RenameLemmasLemmainfo
{

  lazy val prooffilename: String = lemmaname + proof_string
  lazy val infofilename: String = lemmaname + proof_info_string
  // With no SMT info the result is empty rather than failing; the same holds for nopattern and
  // otherDependencies.
  def pattern : List[Expr] = smtinfos.map(_.pattern).getOrElse(List[Expr]())
  def nopattern : List[Expr] = smtinfos.map(_.nopattern).getOrElse(List[Expr]())
  def otherDependencies : List[KIVLemmaName] = smtinfos.map(_.otherDependencies).getOrElse(List[KIVLemmaName]())

  def setSimpfeatures(x : List[String]) = copy(simpfeatures = x)

  // Keeps only the features known as local (or, on the next line, global), in the order they
  // appear in simpfeatures.
  lazy val thelemmawithlocalsimpfeatures = SeqWithFeatures(lemmagoal.goalseq, for(x <- simpfeatures if SeqWithFeatures.localsimpfeatures.contains(x)) yield x)
  lazy val thelemmawithglobalsimpfeatures = SeqWithFeatures(lemmagoal.goalseq, for(x <- simpfeatures if SeqWithFeatures.globalsimpfeatures.contains(x)) yield x)
  // Each of these four accessors warns and throws Basicfuns.fail if the goal has another kind, so
  // callers must test seqgoalp, gengoalp, declgoalp or noethgoalp first.
  def thelemma = if (lemmagoal.seqgoalp) lemmagoal.goalseq else
    { DialogFct.warn(xformat("thelemma called with a goal that is not a sequent, but ~%~A~2%", Lemmainfo0.this)); throw Basicfuns.fail }
  def thegenlemma = if(lemmagoal.gengoalp) lemmagoal.goalgen else
    { DialogFct.warn(xformat("thegenlemma called with a goal that is not a gen-goal, but ~%~A~2%", Lemmainfo0.this)); throw Basicfuns.fail }
  def thedecllemma = if(lemmagoal.declgoalp) lemmagoal.goaldecl else
    { DialogFct.warn(xformat("thedecllemma called with a goal that is not a decl, but ~%~A~2%", Lemmainfo0.this)); throw Basicfuns.fail }
  def thenoethlemma = if(lemmagoal.noethgoalp) lemmagoal.goalnoeth else
    { DialogFct.warn(xformat("thenoethlemma called with a goal that is not a noeth-prd, but ~%~A~2%", Lemmainfo0.this)); throw Basicfuns.fail }

  // The same f rewrites every sequent formula and the SMT info; a goal that is not a sequent is
  // returned unchanged, and so is its SMT info.
  def applySeqandSMTInfo(f : (Expr => Expr)) = if(lemmagoal.seqgoalp) copy(lemmagoal = Seqgoal(thelemma.mapFmas(f)),
    smtinfos = smtinfos.map(_.apply(f))) else this

  def applySeq(f : (kiv.proof.Seq) => (List[kiv.proof.Seq])) : List[Lemmainfo0] =
    if (lemmagoal.seqgoalp) for(seq<-f(thelemma)) yield set_thelemma(seq)
    else List(this)

  def set_thelemma(seq : kiv.proof.Seq) = copy(lemmagoal = new Seqgoal(seq))
  def set_thegenlemma(cgen : Gen) = copy(lemmagoal = Gengoal(cgen))
  def set_thedecllemma(pre : Expr, decl : Procdecl) = copy(lemmagoal = Declarationgoal(pre, decl))
  def set_thenoethlemma(noeth : Op) = copy(lemmagoal = Noethgoal(noeth))

  // An empty validity list counts as strongly valid; weakvalidp is also true then, because forall
  // holds on an empty list.
  def strongvalidp = validity.isEmpty
  lazy val weakvalidp = validity.forall(_.forcedinvalidp)
  def mustbeprovedp = lemmatype.obligationlemmap
  def is_axiom = lemmatype.axiomlemmap
  def is_userlemma = lemmatype.userlemmap
  def is_copied_lemma = simpfeatures.contains("copied")

  // Keeps name, goal, type, comment, simpfeatures and histinfo, and takes validity, used lemmas,
  // SMT info, proof data, counters and flags from null_lemmainfo, so the copy starts unproved with
  // nothing saved.
  def copy_linfo = {
    val newlinfo = Lemmainfo.null_lemmainfo()
    new Lemmainfo0(lemmaname, lemmagoal=lemmagoal, lemmatype=lemmatype, lemmacomment=lemmacomment,
      newlinfo.validity,newlinfo.usedlemmas,newlinfo.smtinfos,newlinfo.maingoals,newlinfo.useractions,newlinfo.proofsteps,
      newlinfo.provedp,newlinfo.proofexistsp,newlinfo.lemmaproofbag,newlinfo.savetreep,
      newlinfo.lemmaproofinfobag,newlinfo.saveinfosp, simpfeatures=simpfeatures, histinfo=histinfo) }

  def isUnlabeledDecllemma = lemmagoal.declgoalp

  // Returns a report only when a problem is found; both a non-applicable goal and a clean lemma
  // end in Basicfuns.fail.
  def check_linfo_for_possible_typos : String =
  { //checks a lemma in the lemmadb for possible kiv-input typos
    if (!lemmagoal.seqgoalp) throw Basicfuns.fail
    val seq=lemmagoal.goalseq
    val seqvars=seq.allvars
    val m1=
      // Flexible variables are reported only when the sequent is a dynamic-logic sequent.
      if (seqvars.exists(_.flexiblep) && seq.dlseqp) {
        val flexvars=seqvars.filter(_.flexiblep)
        List(xformat("Flexible variables [~{~A~^, ~}] should better be static", flexvars))
      }
      else Nil  //flexible/static
    // only lemmas of the form |- l <-> r are checked further
    if (!(seq.ant.isEmpty && seq.suc.length == 1)) throw Basicfuns.fail
    val phi=seq.suc.head
    if (!phi.equivp) throw Basicfuns.fail
    val l=phi.fma1
    val r=phi.fma2
    val lvs=l.free
    val rvs=r.free
    // xr is reversed for the message below.
    val xr = detdifference_eq(rvs, lvs)
    val m2= 
      if (xr.isEmpty) Nil
      else List(xformat("The right hand side has free variables [~{~A~^, ~}], that are not free in the left hand side.", xr.reverse))
      //right side free vars not subset of left side
    val qs =
      // For a quantified right-hand side, qs lists bound variables that do not occur free in the
      // body, e.g. a bound y with a body that mentions only x.
      if(!r.allp && !r.exp) Nil
      else detdifference_eq(r.vl, r.fma.free)
    val m3=
      if (qs.isEmpty) Nil
      else List(xformat("The quantifier contains the following superfluous variables: [~{~A~^, ~}]", qs))
    val ms = m1:::m2:::m3
    // Callers can therefore read fail as "nothing to report".
    if (ms.isEmpty) throw Basicfuns.fail
    xformat("Axiom ~A: ~A:~%~{~A~%~}", lemmaname, seq, ms)
  }

}

object Lemmainfo {

  /**
   * Tries pref numbered from no upward until the lower-cased candidate is unused. It then records
   * the candidate in ex_downnames, stores no+1 as the next start for pref in ex_pas and continues
   * with the remaining names. Example: with numbers 1 and 2 taken, 3 is chosen and the next clash
   * with pref starts at 4.
   */
  @scala.annotation.tailrec
  def new_udnames_hh(no : Int, pref : String, ex_downnames : mutable.HashSet[String], prefix : String, for_names : List[String],
    ex_pas : mutable.HashMap[String, Int]) : List[String] = {
       val name1 = concat_prefix_zeronum(pref,no)
       if (!(ex_downnames contains name1.toLowerCase))
         // ex_downnames and ex_pas are mutated in place and shared by the whole recursion, so
         // later names see every name chosen before them.
         name1::new_udnames_h(prefix,for_names,ex_downnames += name1.toLowerCase,ex_pas += ((pref,no+1)))
          else new_udnames_hh(no+1,pref,ex_downnames,prefix,for_names,ex_pas)
  }

  /**
   * Produces exactly one name per input, in order. An empty name gets a number under prefix; a
   * name that clashes with a used one gets a number under itself; any other name is kept and
   * reserved. Example: ["a","a"] with nothing used keeps "a", then numbers the second under "a-".
   */
  def new_udnames_h(prefix : String, for_names : List[String], ex_downnames : mutable.HashSet[String],
    ex_pas : mutable.HashMap[String, Int]) : List[String] = {
  if(for_names.isEmpty) Nil
  else {
      val name = for_names.head
      val len = name.length
      if (len == 0) new_udnames_hh(ex_pas.getOrElse(prefix, 1),prefix,ex_downnames,prefix,for_names.tail,ex_pas)
        else if (ex_downnames contains name.toLowerCase) {
             // A trailing dash is reused rather than doubled: "lem-" stays "lem-", "lem" becomes
             // "lem-".
             val pref = if (name.last == '-') name else name + "-"
             new_udnames_hh(ex_pas.getOrElse(pref, 1),pref,ex_downnames,prefix,for_names.tail,ex_pas)
          } else name::new_udnames_h(prefix,for_names.tail,ex_downnames+=name.toLowerCase,ex_pas)
    }
  }

  def new_udnames(prefix : String, for_names : List[String], ex_names : List[String]) : List[String] =
  // The fast path needs at least two names, all equal, and no existing names. Here every name is
  // numbered, the first included, e.g. three "x" become numbers 1 to 3 under "x" with a dash,
  // while the general path would keep the first "x" bare.
  if(!(for_names.length < 2 || !ex_names.isEmpty || for_names.isEmpty || !for_names.forall(_==for_names.head))){
  // speedup in the common case: all names the same and no existing names.

       val pfx = if (for_names.head=="") prefix else for_names.head
       (1 to for_names.length).toList.map(concat_prefix_minus_zeronum(pfx,_))
     } else new_udnames_h(prefix,for_names,mutable.HashSet.empty[String] ++ ex_names.map(_.toLowerCase),mutable.HashMap.empty[String, Int])

  /**
   * Only the first component of each quadruple is replaced; new_udnames returns one name per
   * input, so Map2 pairs the lists one to one.
   */
  def new_names_for_quad[A, B, C](prefix : String, quads : List[(String, A, B, C)], ex_names : List[String]) : List[(String, A, B, C)] = {
    val news = new_udnames(prefix,quads.map(_._1),ex_names)
    Map2((x:String, q:(String, A, B, C)) => (x,q._2,q._3,q._4),news,quads) }

  /**
   * Default record: empty name, null sequent goal, user lemma, no proof, zero counters, all flags
   * false.
   */
  def null_lemmainfo() : Lemmainfo0 =
    Lemmainfo0(empty_name,Seqgoal(Seq.null_seq),Userlemma,"",List[Validstate](),List[String](),
               None,List[Int](),0,
               0,false,false,None,false,None,false, List[String](), List[(String, String)]())

  /**
   * These five converters turn "localsimp" and "simp" into a short code for their use and pass any
   * other word through as a one-element list; the simp and rw converters give the same codes.
   */
  def convSimptoSimp(s : String) : List[String] = s match {
    case "localsimp" => List("ls")
    case "simp" => List("s")
    case _ => List(s) }

  def convSimptoRw(s : String) : List[String] = s match {
    case "localsimp" => List("ls")
    case "simp" => List("s")
    case _ => List(s) }

  def convSimptoSuc(s : String) : List[String] = s match {
    case "localsimp" => List("lss")
    case "simp" => List("ss")
    case _ => List(s) }

  def convSimptoAnt(s : String) : List[String] = s match {
    case "localsimp" => List("las")
    case "simp" => List("as")
    case _ => List(s) }

  def convSimptoWeakSimp(s : String) : List[String] = s match {
    case "localsimp" => List("lws")
    case "simp" => List("ws")
    case _ => List(s) }

  def update_lemma_history(hi : List[(String, String)], str : String) : List[(String, String)] =
    // Only a repeat of the latest entry is suppressed, so a name that recurs after another entry
    // is appended again.
    if (hi.nonEmpty && str == hi.last._1) hi else hi :+ ((str, lemma_history_string))

  /**
   * Needs a non-empty succedent, since head fails on an empty list. If the first succedent formula
   * is an implication A -> B, it becomes A -> phi; otherwise phi replaces it outright.
   */
  def ReplFirstSuc(sequ : Seq, phi : Expr) : Seq = {
    val suc0 = sequ.suc.head
    val suc = if(suc0.impp) Imp(suc0.fma1, phi) else phi     // keep the premise of an implication
    mkseq(sequ.ant,suc :: sequ.suc.tail)}

}
