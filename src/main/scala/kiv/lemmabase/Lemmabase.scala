/*
 * Holds a lemma base as an immutable value: its lemma infos in `thelemmas`, plus directory, save
 * flag, base time stamp, modified/added/locked name lists and an extra base. Queries filter
 * `thelemmas` by goal kind or derive constructor rewrites from sequent lemmas. Every transforming
 * method rebuilds only `thelemmas` through `copy` and returns a new base, leaving the receiver
 * unchanged. The companion supplies an empty default base.
 */
package kiv.lemmabase

import kiv.command._
import kiv.expr.Expr
import kiv.expr.Op
import kiv.fileio.Directory
import kiv.gui.EditLemmabase
import kiv.heuristic.CutFctLemmabase
import kiv.latex.LatexHistoryLemmabase
import kiv.latex.LatexUsedPropertiesLemmabase
import kiv.project.DevprovedLemmabase
import kiv.project.ModreloadLemmabase
import kiv.project.ReloadLemmabase
import kiv.project.ReloadUnitLemmabase
import kiv.proof.Seq
import kiv.proof._
import kiv.rule.ElimFctLemmabase
import kiv.signature.CurrentsigLemmabase
import kiv.simplifier.Csimpseq
import kiv.spec.MorphismFctLemmabase
import kiv.spec.SpecFctLemmabase
import kiv.util.KivType
import kiv.util.StatisticLemmabase


/**
 * Because the transformers below copy only `thelemmas`, the modified, added and locked name lists
 * stay as they were, even for names of lemmas that get dropped.
 */
case class Lemmabase(private val lemmaversion: Int,val lemmadir: Directory,val savelemmasp: Boolean,val basedate: Long,
                     val modifiedlemmas: List[String],val addedlemmas: List[String],
                     private val ownlockedlemmas: List[String],private val otherlockedlemmas: List[String],val thelemmas: List[Lemmainfo0],
                     val extralemmabase: Extralemmabase) 
  extends KivType with CurrentsigLemmabase with LemmabaseFctLemmabase 
  with TreeFctLemmabase with SpecFctLemmabase with DetectCycleLemmabase with BasicfunsLemmabase
  with TocosiLemmabase with CutFctLemmabase with ElimFctLemmabase with EditLemmabase
  with SaveLemmasLemmabase with MorphismFctLemmabase with SpeclemmabaseFctLemmabase 
  with DeleteLemmaLemmabase with RenameLemmasLemmabase with ChangeLemmabase
  with AddLemmaLemmabase with CheckLemmabaseLemmabase with StatisticLemmabase 
  with BeginProofLemmabase with ShowLemmasLemmabase with ModreloadLemmabase 
  with DevprovedLemmabase with SimplifierCmdLemmabase with CheckProofsLemmabase 
  with CutRulesLemmabase with ElimLemmabase with ForwardLemmabase with HtmlLemmabase 
  with LatexHistoryLemmabase with CopyLemmaLemmabase with ReloadLemmabase with ReloadUnitLemmabase with LatexUsedPropertiesLemmabase{

      override def toString = "Lemmabase in directory " + lemmadir.truename

    
      /**
       * Each of these four queries keeps the lemmas whose goal passes one kind test, in their
       * original order.
       */
      def theseqlemmas = 
         thelemmas.filter(_.lemmagoal.seqgoalp)   
      def thegenlemmas = 
         thelemmas.filter(_.lemmagoal.gengoalp)   
      def thedecllemmas = 
         thelemmas.filter(_.lemmagoal.declgoalp)   
      def thenoethlemmas = 
         thelemmas.filter(_.lemmagoal.noethgoalp)   
      def thelemmagoals = 
         thelemmas.map(_.lemmagoal)

      // constructor rewrites taken from sequent lemmas of the form |- phi
      def constr_rewrites(constrs: List[Op]) : List[((Expr, Expr), Csimpseq)] = {
        theseqlemmas.flatMap (_ match {
          case x => x.thelemma match {
            // Only a sequent with an empty antecedent and exactly one succedent formula
            // contributes, yielding one pair per rewrite `phi` offers, each tagged with that
            // lemma's `Csimpseq`; for example, a lemma `a |- b` or `|- b, c` falls to `None` and
            // adds nothing.
            case Seq(Nil, List(phi)) => for (crw <- phi.constr_rewrite(constrs)) yield (crw, Csimpseq(x.thelemma))
            case _ => None
          } })
      }
      
      /**
       * The predicate maps each lemma to a one-element or empty list, so survivors keep their
       * order.
       */
      def filterLinfos (pred: Lemmainfo0 => Boolean) : Lemmabase =
         flatMapLinfos(x => {if(pred(x)) List(x) else List()})

      /**
       * With `true`, all lemmas are dropped but every other field, including directory and name
       * lists, is kept.
       */
      def filterBase(removelems: Boolean) = {
        if(removelems) this.copy(thelemmas = Nil)
        else this
      }
      
      def flatMapLinfos(f: Lemmainfo0 => List[Lemmainfo0]): Lemmabase = {
        val newlemmas = thelemmas.flatMap(f)
        this.copy(thelemmas = newlemmas)
      }
      
      def mapLinfos(f: Lemmainfo0 => Lemmainfo0) : Lemmabase = {
        val newlemmas = thelemmas.map(f)
        this.copy(thelemmas = newlemmas)
      }
      
      /**
       * Curried: the spec and instance names arrive only when the returned function is applied,
       * and the same pair is passed for every lemma.
       */
      def flatMapBase(f: (Lemmainfo0, String, String) => List[Lemmainfo0]) : (String, String) => Lemmabase =
	(specname: String, instname: String) => {
	  val newlemmas = thelemmas.flatMap((x:Lemmainfo0) => f(x, specname, instname))
	  this.copy(thelemmas = newlemmas)
        }
      
      // The same `specname` and `instname` are handed to `f` for each lemma.
      def mapBase(f: (Lemmainfo0, String, String) => Lemmainfo0, specname: String, instname: String) : Lemmabase = {
	val newlemmas = thelemmas.map((x:Lemmainfo0) => f(x, specname, instname))
	this.copy(thelemmas = newlemmas)
      }
      
      def mapBase(f: Lemmainfo0 => Lemmainfo0) : Lemmabase = {
	val newlemmas = thelemmas.map((x:Lemmainfo0) => f(x))
	this.copy(thelemmas = newlemmas)
      }
      
      def flatMapBase(f: Lemmainfo0 => List[Lemmainfo0]) : Lemmabase = {
	val newlemmas = thelemmas.flatMap((x:Lemmainfo0) => f(x))
	this.copy(thelemmas = newlemmas)
      }
      
      // Returns exactly one result per lemma, in lemma order; the base itself is not changed.
      def extract[A](f: (Lemmainfo0, String, String) => A, specname: String, instname: String) : List[A] = thelemmas.map((x:Lemmainfo0) => f(x, specname, instname))
}

object Lemmabase {
  /**
   * Version 1, the null directory, saving off, base time 0, all lists empty and no extra base.
   */
  def default_lemmabase = Lemmabase(1,Directory.null_directory,false,0,Nil,Nil,Nil,Nil,Nil,Noextralemmabase)
}
