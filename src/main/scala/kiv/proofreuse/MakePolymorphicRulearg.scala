/*
 * Converts a proof rule argument into its polymorphic counterpart, case by case over the argument
 * kinds. Lemma-based arguments take the most care. When their type substitution is empty, the
 * element name is computed from the lemma's specification instance and the lemma sequent is
 * converted, possibly with a fallback name. The variable substitution is then converted with the
 * element name the sequent actually used. A type substitution for a is added when that name ended
 * up empty and the types of variables and terms diverged. Positions, names and integers are kept,
 * and the programs in Progarg and Quantprog are not converted.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.instantiation._
import kiv.proof._
import kiv.rule._
import kiv.signature._
import kiv.simplifier._
import kiv.util._
import MakePolymorphic._

/* Conversion of rule arguments into polymorphic rule arguments. */

trait MakePolymorphicRulearg {

self: Rulearg =>

  def make_polymorphic:Rulearg = {
    // A lemma-based program abstraction converts its lemma sequent and its substitution; an
    // explicit one converts all six formulas.
    def mk_poly(prog_abs: RgProgramAbstraction): RgProgramAbstraction = prog_abs match {
      case lemma@RgProgramAbstractionLemma(lemmaseq, _, _, subst) =>
        lemma.copy(lemma = lemmaseq.make_polymorphic,
                   subst = Substlist(subst.suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]),
                                     subst.sutermlist.map(_.make_polymorphic)))
      case RgProgramAbstractionExplicit(pre, rely, guar, inv, run, post) =>
        RgProgramAbstractionExplicit(pre.make_polymorphic, rely.make_polymorphic, guar.make_polymorphic,
                                     inv.make_polymorphic, run.make_polymorphic, post.make_polymorphic)
    }
    this match {
  	case Annotationrulearg(rulename, therulearg, thefmapos) => Annotationrulearg(rulename, therulearg.make_polymorphic, thefmapos)
  	case Rewritearg(optspecinst, lemna, seq, Instlist(subst,tysubst), rot, pths) => 
            // A nonempty type substitution leads only to a weak conversion with the global
            // settings.
            if(!tysubst.isEmpty){
      System.err.println("Warning: Nonempty typesubst in Rewritearg. Weak adjust to polymorphic")
              // If refargtype is not a and the lemma comes from an instance whose specification is
              // not node, the sequent and the substituted variables are converted with refargtype
              // temporarily set to a.
              Rewritearg(optspecinst, lemna, (
            if(refargtype != GlobalSig.typevara && !optspecinst.isEmpty)
              if(optspecinst.get._1 != "node") seq.make_polymorphic_norefpair else seq.make_polymorphic
              else seq.make_polymorphic
                    ), Instlist(subst.map(v_t => 
              (
            if(refargtype != GlobalSig.typevara && !optspecinst.isEmpty)
              if(optspecinst.get._1 != "node") v_t._1.make_polymorphic_norefpair.asInstanceOf[Xov] else  v_t._1.make_polymorphic.asInstanceOf[Xov]
              else  v_t._1.make_polymorphic.asInstanceOf[Xov], v_t._2.make_polymorphic)),tysubst.map(tv_ty => (tv_ty._1,tv_ty._2.make_polymorphic))), 
                rot, pths)
            }else{
              // The element name is empty for a polymorphic top specification without an instance,
              // otherwise elemname, or, with an instance, whatever compute_elemname derives from
              // the instance's specification name.
              val elemna0 = if(optspecinst.isEmpty) { if(topspecpoly) "" else elemname} else compute_elemname(optspecinst.get._1)
              // The sequent conversion reports the element name it finally used. Example: with
              // elemna0 empty and elemname elem, a failed polymorphic attempt falls back and
              // elemna becomes elem.
              val (adjseq,elemna) = seq.make_polymorphic(elemna0)
              var changed = false              
              val polysubst = subst.map(vt => {
                  // Variables are converted with that same element name so they fit the sequent,
                  // while terms use the global make_polymorphic.
                  val newv = vt._1.mk_polymorphic(elemna).asInstanceOf[Xov]
                  val newt = vt._2.make_polymorphic
                  // changed records whether any substituted variable and its term now differ in
                  // type.
                  changed = changed || newv.typ != newt.typ
                  (newv,newt)})
              // If the sequent stayed fully polymorphic but types diverged, a is instantiated to
              // the element type: cell(a) for cell, node(a) for node, otherwise the nullary sort
              // elemname. For example, elemname elem gives a ↦ elem.
              val polytysubst = if(elemna == "" && changed) {
                  val elemty = if(elemname == "cell") cellof(GlobalSig.typevara) else
                    if(elemname == "node") nodeof(GlobalSig.typevara) else mkty0(elemname)
                    Map.empty[TyOv,Type] + (GlobalSig.typevara -> elemty)
                  } else Map.empty[TyOv,Type]
              new Rewritearg(optspecinst, lemna, adjseq, Instlist(polysubst, polytysubst), rot, pths)
            }

  	// The two lemmas are handled independently, each with its own element name, change flag and
  	// type substitution.
  	case IlvRglemmaarg(optspecinst,lemna,seq,Instlist(subst,tysubst),optspecinst2,lemna2,seq2,Instlist(subst2,tysubst2),fpos) =>
            if(tysubst.isEmpty && tysubst2.isEmpty){
              val elemna0 = if(optspecinst.isEmpty) { if(topspecpoly) "" else elemname} else compute_elemname(optspecinst.get._1)
              val (adjseq,elemna) = seq.make_polymorphic(elemna0)
              var changed = false              
              val polysubst = subst.map(vt => {
                  val newv = vt._1.mk_polymorphic(elemna).asInstanceOf[Xov]
                  val newt = vt._2.make_polymorphic
                  changed = changed || newv.typ != newt.typ
                  (newv,newt)})

              val elemna02 = if(optspecinst2.isEmpty) { if(topspecpoly) "" else elemname} else compute_elemname(optspecinst2.get._1)
              val (adjseq2,elemna2) = seq2.make_polymorphic(elemna02)
              var changed2 = false          
              val polysubst2 = subst2.map(vt => {
                  val newv = vt._1.mk_polymorphic(elemna2).asInstanceOf[Xov]
                  val newt = vt._2.make_polymorphic
                  changed2 = changed2 || newv.typ != newt.typ
                  (newv,newt)})
              val polytysubst = if(elemna == "" && changed) {
                  val elemty = if(elemname == "cell") cellof(GlobalSig.typevara) else
                    if(elemname == "node") nodeof(GlobalSig.typevara) else mkty0(elemname)
                    Map.empty[TyOv,Type] + (GlobalSig.typevara -> elemty)
                  } else Map.empty[TyOv,Type]
              val polytysubst2 = if(elemna2 == "" && changed2) {
                  val elemty = if(elemname == "cell") cellof(GlobalSig.typevara) else
                    if(elemname == "node") nodeof(GlobalSig.typevara) else mkty0(elemname)
                    Map.empty[TyOv,Type] + (GlobalSig.typevara -> elemty)
                  } else Map.empty[TyOv,Type]
                  
              new IlvRglemmaarg(optspecinst, lemna, adjseq, Instlist(polysubst, polytysubst),
                                optspecinst2, lemna2, adjseq2, Instlist(polysubst2, polytysubst2), fpos)
            }else{
              // If either type substitution is nonempty, both lemmas get the weak conversion with
              // the global settings.
              System.err.println("Warning: Nonempty typesubst in Rewritearg. Weak adjust to polymorphic")
              new IlvRglemmaarg(optspecinst, lemna, seq.make_polymorphic, Instlist(subst.map(v_t => (v_t._1.make_polymorphic.asInstanceOf[Xov], v_t._2.make_polymorphic)),tysubst.map(tv_ty => (tv_ty._1,tv_ty._2.make_polymorphic))),
                                optspecinst2, lemna2, seq2.make_polymorphic, Instlist(subst2.map(v_t => (v_t._1.make_polymorphic.asInstanceOf[Xov], v_t._2.make_polymorphic)),tysubst2.map(tv_ty => (tv_ty._1,tv_ty._2.make_polymorphic))), fpos)
            } 
  	case ACIRewritearg(optspecinst, lemna, seq, Instlist(subst,tysubst), instlhs, restlhs, simps, rot, pths) => 
            // This works as for Rewritearg. The weak path returns a plain Rewritearg, so instlhs,
            // restlhs and the simplifier rules do not appear in that result.
            if(!tysubst.isEmpty){
              System.err.println("Warning: Nonempty typesubst in Rewritearg. Weak adjust to polymorphic")
              Rewritearg(optspecinst, lemna, (
            if(refargtype != GlobalSig.typevara && !optspecinst.isEmpty)
              if(optspecinst.get._1 != "node") seq.make_polymorphic_norefpair else seq.make_polymorphic
              else seq.make_polymorphic
                    ), Instlist(subst.map(v_t => 
              (
            if(refargtype != GlobalSig.typevara && !optspecinst.isEmpty)
              if(optspecinst.get._1 != "node") v_t._1.make_polymorphic_norefpair.asInstanceOf[Xov] else  v_t._1.make_polymorphic.asInstanceOf[Xov]
              else  v_t._1.make_polymorphic.asInstanceOf[Xov], v_t._2.make_polymorphic)),tysubst.map(tv_ty => (tv_ty._1,tv_ty._2.make_polymorphic))), 
                rot, pths)
            }else{
              val elemna0 = if(optspecinst.isEmpty) { if(topspecpoly) "" else elemname} else compute_elemname(optspecinst.get._1)
              val (adjseq,elemna) = seq.make_polymorphic(elemna0)
              var changed = false              
              val polysubst = subst.map(vt => {
                  val newv = vt._1.mk_polymorphic(elemna).asInstanceOf[Xov]
                  val newt = vt._2.make_polymorphic
                  changed = changed || newv.typ != newt.typ
                  (newv,newt)})
              val polytysubst = if(elemna == "" && changed) {
                  val elemty = if(elemname == "cell") cellof(GlobalSig.typevara) else
                    if(elemname == "node") nodeof(GlobalSig.typevara) else mkty0(elemname)
                       
                    Map.empty[TyOv,Type] + (GlobalSig.typevara -> elemty)
                  } else Map.empty[TyOv,Type]

              // The instantiated left-hand side, the remaining left-hand sides and the simplifier
              // rules are converted with the global element name.
              val polyinstlhs = instlhs.make_polymorphic
              val polyrestlhs = restlhs.map(_.make_polymorphic)
              // Only simplifier rules that carry a sequent are converted; generator, declaration,
              // assertion and less-predicate entries raise a Typeerror.
              val polysimps = simps.map(_ match {
                case Csimpforward(seq) => Csimpforward(seq.make_polymorphic)   
                case Csimpelim(seq) => Csimpelim(seq.make_polymorphic)   
                case Csimpnamedforward(spec, inst, lemna, seq) => Csimpnamedforward(spec, inst, lemna, seq.make_polymorphic)   
                case Csimpseq(seq) => Csimpseq(seq.make_polymorphic)   
                case Csimpseqwithfeature(seq, feature) => Csimpseqwithfeature(seq.make_polymorphic, feature)   
                case Csimpnamedseqwithfeature(spec, inst, lemna, seq, feature) => Csimpnamedseqwithfeature(spec, inst, lemna, seq.make_polymorphic, feature)   
                case Csimpnamedseq(spec, inst, lemna, seq) => Csimpnamedseq(spec, inst, lemna, seq.make_polymorphic)   
                case _: Csimpgen | _: CsimpDeclaration | _: CsimpAssertion | _: Csimplesspred =>
                  throw Typeerror("Unexecpted non-simplifierrule in make_polymorphic")
              })
              ACIRewritearg(optspecinst, lemna, adjseq, Instlist(polysubst, polytysubst), polyinstlhs, polyrestlhs, polysimps, rot, pths)
            }

  	case ApplyLemmaarg(optspecinst,lemna,seq,Instlist(subst,tysubst),precondsp) => 
            if(!tysubst.isEmpty){
              // This is the same weak path, but it keeps the ApplyLemmaarg form and precondsp.
              System.err.println("Warning: Nonempty typesubst in Applylemmaarg. Weak adjust to polymorphic")
              ApplyLemmaarg(optspecinst, lemna, (
            if(refargtype != GlobalSig.typevara && !optspecinst.isEmpty)
              if(optspecinst.get._1 != "node") seq.make_polymorphic_norefpair else seq.make_polymorphic
              else seq.make_polymorphic
                    ), Instlist(subst.map(v_t => 
              (
            if(refargtype != GlobalSig.typevara && !optspecinst.isEmpty)
              if(optspecinst.get._1 != "node") v_t._1.make_polymorphic_norefpair.asInstanceOf[Xov] else  v_t._1.make_polymorphic.asInstanceOf[Xov]
              else  v_t._1.make_polymorphic.asInstanceOf[Xov], v_t._2.make_polymorphic)),tysubst.map(tv_ty => (tv_ty._1,tv_ty._2.make_polymorphic))), 
                precondsp)
            }else{
              val elemna0 = if(optspecinst.isEmpty) { if(topspecpoly) "" else elemname} else compute_elemname(optspecinst.get._1)
              val (adjseq,elemna) = seq.make_polymorphic(elemna0)
              var changed = false              
              val polysubst = subst.map(vt => {
                  val newv = vt._1.mk_polymorphic(elemna).asInstanceOf[Xov]
                  val newt = vt._2.make_polymorphic
                  changed = changed || newv.typ != newt.typ
                  (newv,newt)})
              val polytysubst = if(elemna == "" && changed) {
                  // Here the element type is cell(a) for cell, node(a) for node, and otherwise
                  // the nullary sort named elemname.
                  val elemty = if(elemname == "cell") cellof(GlobalSig.typevara) else
                    if(elemname == "node") nodeof(GlobalSig.typevara) else Type.mktyap(Type.mkrawtyco(Symbol(elemname), 0), Nil)
                  Map.empty[TyOv,Type] + (GlobalSig.typevara -> elemty)
                } else Map.empty[TyOv,Type]
              new ApplyLemmaarg(optspecinst, lemna, adjseq, new Instlist(polysubst, polytysubst), precondsp)
            }

  	// Positions carry no types and are returned unchanged.
  	case Fmaposarg(fmapos) => this
  	case Fmaposargarg(fmapos, rulearg) => Fmaposargarg(fmapos, rulearg.make_polymorphic)
  	case Fmafmaposarg(fma, fmapos) => Fmafmaposarg(fma.make_polymorphic,fmapos)
  	case Whileinvariantarg(fma,fmapos,whileboundopt,whileexceptionspecs) => 
          Whileinvariantarg(fma.make_polymorphic,fmapos,whileboundopt.map(_.make_polymorphic),
          whileexceptionspecs.map(_ match {
            case OpExceptionSpecification(op, phi) =>
              // Exception operations are rebuilt directly with converted type and domain, without
              // a signature lookup; numerals stay.
              val polyop = 
              if (op.numeralp) op
              else OpXovConstrs.mkcachedop(op.opsym,op.typ.make_polymorphic,op.prioint,op.optdomain.map(_.make_polymorphic))
              OpExceptionSpecification(polyop, phi.make_polymorphic)
            case DefaultExceptionSpecification(phi) =>
              DefaultExceptionSpecification(phi.make_polymorphic)
            })
          )
  	case Whileinvariantextarg(fma,fmapos,whileboundopt,whileexceptionspecs,theassumefma) => 
          Whileinvariantextarg(fma.make_polymorphic,fmapos,whileboundopt.map(_.make_polymorphic),
          whileexceptionspecs.map(_ match {
              case OpExceptionSpecification(op, phi) =>
              val polyop = 
              if (op.numeralp) op
              else OpXovConstrs.mkcachedop(op.opsym,op.typ.make_polymorphic,op.prioint,op.optdomain.map(_.make_polymorphic))
              OpExceptionSpecification(polyop, phi.make_polymorphic)
              case DefaultExceptionSpecification(phi) =>
              DefaultExceptionSpecification(phi.make_polymorphic)
            }),
          theassumefma.make_polymorphic)
  	case Termarg(theterm) => Termarg(theterm.make_polymorphic)
  	case TermGenarg(theterm, thegen) => TermGenarg(theterm.make_polymorphic, thegen.make_polymorphic)
  	case Vararg(thevar) => Vararg(thevar.make_polymorphic.asInstanceOf[Xov])
  	case Vartermarg(thevar, theterm) => Vartermarg(thevar.make_polymorphic.asInstanceOf[Xov], theterm.make_polymorphic)
  	case Varlistarg(thevarlist) => Varlistarg(thevarlist.map(_.make_polymorphic.asInstanceOf[Xov]))
  	case Rulearglist(therulearglist) => Rulearglist(therulearglist.map(_.make_polymorphic))
  	case Termlistarg(thetermlist) => Termlistarg(thetermlist.map(_.make_polymorphic))
  	case Fmalistarg(thefmalist) => Fmalistarg(thefmalist.map(_.make_polymorphic))
  	case Fmaposlistarg(fmaposlist) => this
  	case Substlistarg(Substlist(suvarlist, sutermlist)) => 
          Substlistarg(Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]),sutermlist.map(_.make_polymorphic)))
  	// The program in Progarg is passed through unconverted.
  	case Progarg(theprog) => Progarg(theprog)
  	// The precondition, postcondition, induction variable and substitution are converted; indtype
  	// and indpred stay.
  	case Indhyparg(indtype, precond, postcond, indvar, Substlist(suvarlist, sutermlist), indpred) => Indhyparg(indtype, precond.make_polymorphic, postcond.make_polymorphic, indvar.make_polymorphic, Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]),sutermlist.map(_.make_polymorphic)), indpred)
  	case Prooflemmaarg(thetreepath, Substlist(suvarlist, sutermlist)) => 
          Prooflemmaarg(thetreepath, Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]),sutermlist.map(_.make_polymorphic)))  	
  	case Fmaarg(thefma) => Fmaarg(thefma.make_polymorphic)
  	case SeqSubstarg(theseq, Substlist(suvarlist, sutermlist)) => 
          SeqSubstarg(theseq.make_polymorphic, Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]),sutermlist.map(_.make_polymorphic)))
  	case Exrarg(exrpos, exrquant) => 
          val rexrquant = 
            exrquant match 
          {
            case Extquanttermlist(thequanttermlist,abortp,discardp,computedp) =>
              Extquanttermlist(thequanttermlist.map(_.make_polymorphic),abortp,discardp,computedp)
            case Quanttermlist(thequanttermlist) =>
              Quanttermlist(thequanttermlist.map(_.make_polymorphic))
            // Quantprog keeps its program unconverted.
            case Quantprog(thequantprog) =>
              Quantprog(thequantprog)
          }
        Exrarg(exrpos,rexrquant)
  	case Casedarg(_, _) => this
  	case Namearg(name) => this
  	case Varwithvarseqsarg(v, vseqs) => 
          // Each variable/sequent pair is converted independently of the outer variable.
          val rvseqs = vseqs.map(vseq => {val (v,seq) = vseq; (v.make_polymorphic.asInstanceOf[Xov],seq.make_polymorphic)})
          Varwithvarseqsarg(v.make_polymorphic.asInstanceOf[Xov], rvseqs)
  	case VarGenwithvarseqsarg(v,gen, vseqs) => 
          val rvseqs = vseqs.map(vseq => {val (v,seq) = vseq; (v.make_polymorphic.asInstanceOf[Xov],seq.make_polymorphic)})
          VarGenwithvarseqsarg(v.make_polymorphic.asInstanceOf[Xov],gen.make_polymorphic, rvseqs)
  	case Intsarg(ints) => this
  	case Vdinductionarg(Substlist(suvarlist, sutermlist), theints) => Vdinductionarg(Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]),sutermlist.map(_.make_polymorphic)), theints)
  	case Emptyarg => this
  	case Intboolarg(_, _) => this
  	case Inserteqarg(_, _, _, _) => this
        // Both sides go through mk_poly above.
        case RgParCompLemmaArg(fmapos, left, right) =>
          RgParCompLemmaArg(fmapos, mk_poly(left), mk_poly(right))
    }
  }
}
// MakePolymorphicRulearg
