/*
 * Pushes a morphism through each form of rule argument, rebuilding the case with its formulas,
 * terms, sequents, programs and substitutions renamed while positions, names, paths, integers and
 * flags pass through. A local helper handles both kinds of program abstraction, and nested rule
 * arguments recurse through ap_morphism itself. Instantiation lists are treated alike: each
 * substitution pair renames its variable with ap_morphism_xov and its term with ap_morphism, while
 * type substitution maps keep their keys and rename their values.
 */
package kiv.spec

import kiv.expr.{DefaultExceptionSpecification, OpExceptionSpecification}
import kiv.instantiation.{Instlist, Substlist}
import kiv.rule._
import kiv.simplifier._

trait ApplyMorphismRulearg { this:Rulearg =>
  def ap_morphism(morphism: Morphism): Rulearg = {
    // applies the morphism to the parts of a program abstraction
    def ap_morphism_abs(prog_abs: RgProgramAbstraction): RgProgramAbstraction = prog_abs match {
      // Only the lemma sequent and both halves of the substitution change, and copy keeps
      // lemmaname and modifiespec.
      case emb@RgProgramAbstractionLemma(lemma, lemmaname, modifiespec, subst) =>
        emb.copy(lemma=lemma.ap_morphism(morphism),
          subst=Substlist(subst.suvarlist.map(_.ap_morphism_xov(morphism)),subst.sutermlist.map(_.ap_morphism(morphism))))
      // Each of the six formulas is renamed, and copy keeps any other field as it is.
      case prog_abs: RgProgramAbstractionExplicit => prog_abs.copy(
        pre = prog_abs.pre.ap_morphism(morphism),
        rely = prog_abs.rely.ap_morphism(morphism),
        guar = prog_abs.guar.ap_morphism(morphism),
        inv = prog_abs.inv.ap_morphism(morphism),
        run = prog_abs.run.ap_morphism(morphism),
        post = prog_abs.post.ap_morphism(morphism))
    }

    this match {
     // Recurses into the wrapped rule argument, keeping name and pos.
     case Annotationrulearg(name,rulearg,pos) => Annotationrulearg(name,rulearg.ap_morphism(morphism),pos)
     case Fmaarg(phi) => Fmaarg(phi.ap_morphism(morphism))
     // Only the sequent and the instantiation change, while optspecinst, lemna, rot and pths carry
     // over.
     case Rewritearg(optspecinst,lemna,seq,Instlist(subst,tysubst),rot,pths) =>
       val mapsubst = subst.map({kv => (kv._1.ap_morphism_xov(morphism),kv._2.ap_morphism(morphism))})
       // transform keeps every key of the type substitution and renames only its values, so an
       // entry k to t becomes k to t renamed.
       val maptysubst = tysubst.transform( (k,v) => v.ap_morphism(morphism) )
       Rewritearg(optspecinst,lemna,seq.ap_morphism(morphism),Instlist(mapsubst,maptysubst),rot,pths)
     // Both lemma sequents and both instantiation lists are renamed, while names, specification
     // instances and fpos stay.
     case IlvRglemmaarg(optspecinst_l,lemmaname_l,lemmaseq_l,Instlist(subst_l,tysubst_l),optspecinst_r,lemmaname_r,lemmaseq_r,Instlist(subst_r,tysubst_r),fpos) =>
       val mapsubst_l = subst_l.map({kv => (kv._1.ap_morphism_xov(morphism),kv._2.ap_morphism(morphism))})
       val maptysubst_l = tysubst_l.transform( (k,v) => v.ap_morphism(morphism) )
       // The right-hand substitution renames its keys and its terms, like the left-hand one.
       val mapsubst_r = subst_r.map({kv => (kv._1.ap_morphism_xov(morphism),kv._2.ap_morphism(morphism))})
       val maptysubst_r = tysubst_r.transform( (k,v) => v.ap_morphism(morphism) )
       IlvRglemmaarg(optspecinst_l,lemmaname_l,lemmaseq_l.ap_morphism(morphism),
         Instlist(mapsubst_l,maptysubst_l),optspecinst_r,lemmaname_r,lemmaseq_r.ap_morphism(morphism),
         Instlist(mapsubst_r,maptysubst_r),fpos)
     // Besides sequent and instantiation, instlhs, each restlhs entry and each simplifier entry
     // are renamed.
     case ACIRewritearg(opt,lemna,seq,Instlist(subst,tysubst),instlhs,restlhs,simps,rot,pths) =>
       val mapsubst = subst.map({kv => (kv._1.ap_morphism_xov(morphism),kv._2.ap_morphism(morphism))})
       val maptysubst = tysubst.transform( (k,v) => v.ap_morphism(morphism) )
       // Each simplifier entry keeps its sp, in, na and feature fields and renames only the
       // sequent, generator, declaration or assertion it carries.
       val nsimps = simps.map({
         case Csimpforward(thecsimpseq) => Csimpforward(thecsimpseq.ap_morphism(morphism))
         case Csimpelim(thecsimpseq) => Csimpelim(thecsimpseq.ap_morphism(morphism))
         case Csimpnamedforward(sp,in,na,thecsimpseq) => Csimpnamedforward(sp,in,na,thecsimpseq.ap_morphism(morphism))
         case Csimpseqwithfeature(seq,f) => Csimpseqwithfeature(seq.ap_morphism(morphism),f)
         case Csimpnamedseqwithfeature(sp,in,na,seq,f) => Csimpnamedseqwithfeature(sp,in,na,seq.ap_morphism(morphism),f)
         case Csimpseq(thecsimpseq) => Csimpseq(thecsimpseq.ap_morphism(morphism))
         case Csimpnamedseq(sp,in,na,thecsimpseq) => Csimpnamedseq(sp,in,na,thecsimpseq.ap_morphism(morphism))
         case Csimpgen(thecsimpgen) => Csimpgen(thecsimpgen.ap_morphism(morphism))
         case CsimpDeclaration(thecsimppre,thecsimpdecl) => CsimpDeclaration(thecsimppre.ap_morphism(morphism),thecsimpdecl.ap_morphism(morphism))
         // ap_morphism_op throws a Typeerror if this operator is renamed to a non-operation.
         case Csimplesspred(thecsimplesspred) => Csimplesspred(thecsimplesspred.ap_morphism_op(morphism))
         // The label stays, and the procedure goes through its procrenlist lookup.
         case CsimpAssertion(lab,proc,thecsimpassertion) => CsimpAssertion(lab,proc.ap_morphism(morphism),thecsimpassertion.ap_morphism(morphism)) })
       ACIRewritearg(opt,lemna,seq.ap_morphism(morphism),Instlist(mapsubst,maptysubst),instlhs.ap_morphism(morphism),
         restlhs.map(_.ap_morphism(morphism)),nsimps,rot,pths)
     // precondsp passes through unchanged.
     case ApplyLemmaarg(optspecinst,lemna,seq,Instlist(subst,tysubst),precondsp) =>
       val mapsubst = subst.map({kv => (kv._1.ap_morphism_xov(morphism),kv._2.ap_morphism(morphism))})
       val maptysubst = tysubst.transform( (k,v) => v.ap_morphism(morphism) )
       ApplyLemmaarg(optspecinst,lemna,seq.ap_morphism(morphism),Instlist(mapsubst,maptysubst),precondsp)
     // A position alone holds no symbols to rename, so the argument itself is returned.
     case Fmaposarg(pos) => this
     case Fmaposargarg(pos,rarg) => Fmaposargarg(pos,rarg.ap_morphism(morphism))
     case Fmafmaposarg(phi,pos) => Fmafmaposarg(phi.ap_morphism(morphism),pos)
     // The optional bound is renamed only when present. For each exception specification the op
     // stays and only the formula is renamed.
     case Whileinvariantarg(thefma,pos,optbd,excspecs) => Whileinvariantarg(thefma.ap_morphism(morphism),pos,optbd.map({x=>x.ap_morphism(morphism)}),
       excspecs.map( {
         case OpExceptionSpecification(op,phi) => OpExceptionSpecification(op,phi.ap_morphism(morphism))
         case DefaultExceptionSpecification(phi) => DefaultExceptionSpecification(phi.ap_morphism(morphism)) } ))
     case Whileinvariantextarg(thefma,pos,optbd,excspecs,theassumefma) =>
       // Built like Whileinvariantarg, with the extra assumption formula renamed as well.
       Whileinvariantextarg(thefma.ap_morphism(morphism),pos,optbd.map({x=>x.ap_morphism(morphism)}),
       excspecs.map( {
         case OpExceptionSpecification(op,phi) => OpExceptionSpecification(op,phi.ap_morphism(morphism))
         case DefaultExceptionSpecification(phi) => DefaultExceptionSpecification(phi.ap_morphism(morphism)) }),theassumefma.ap_morphism(morphism))

     case Termarg(ter) => Termarg(ter.ap_morphism(morphism))
     case TermGenarg(ter,gen) => TermGenarg(ter.ap_morphism(morphism),gen.ap_morphism(morphism))
     // A variable held directly by Vararg or Varlistarg is returned without renaming.
     case Vararg(v) => this
     // Only the term is renamed, and x stays as given.
     case Vartermarg(x,ter) => Vartermarg(x,ter.ap_morphism(morphism))
     case Varlistarg(vs) => this
     case Rulearglist(rargs) => Rulearglist(rargs.map(_.ap_morphism(morphism)))
     case Termlistarg(ters) => Termlistarg(ters.map(_.ap_morphism(morphism)))
     case Fmalistarg(fmas) => Fmalistarg(fmas.map(_.ap_morphism(morphism)))
     case Fmaposlistarg(fmapos) => this
     // Only the terms are renamed and suvarlist is kept as given, as in Vdinductionarg.
     case Substlistarg(Substlist(suvarlist,sutermlist)) =>
       Substlistarg(Substlist(suvarlist,sutermlist.map(_.ap_morphism(morphism))))
     case Progarg(p) => Progarg(p.ap_morphism(morphism))
     // indtyp and indpred stay, indvar goes through ap_morphism, and the substitution renames both
     // variables and terms.
     case Indhyparg(indtyp,precond,postcond,indvar,Substlist(suvarlist,sutermlist),indpred) =>
       Indhyparg(indtyp,precond.ap_morphism(morphism),postcond.ap_morphism(morphism),indvar.ap_morphism(morphism),
         Substlist(suvarlist.map(_.ap_morphism_xov(morphism)),sutermlist.map(_.ap_morphism(morphism))),indpred)
     case Prooflemmaarg(thetreepath,Substlist(suvarlist,sutermlist)) =>
       Prooflemmaarg(thetreepath,
         Substlist(suvarlist.map(_.ap_morphism_xov(morphism)),sutermlist.map(_.ap_morphism(morphism))))
     case SeqSubstarg(theseq,Substlist(suvarlist,sutermlist)) =>
       SeqSubstarg(theseq.ap_morphism(morphism),
         Substlist(suvarlist.map(_.ap_morphism_xov(morphism)),sutermlist.map(_.ap_morphism(morphism))))
     // Three shapes of quantifier instance are handled, and the flags abortp, discardp and
     // computedp are copied unchanged.
     case Exrarg(pos,Extquanttermlist(ters,abortp,discardp,computedp)) =>
       Exrarg(pos,Extquanttermlist(ters.map(_.ap_morphism(morphism)),abortp,discardp,computedp))
     case Exrarg(pos,Quanttermlist(ters)) =>
       Exrarg(pos,Quanttermlist(ters.map(_.ap_morphism(morphism))))
     case Exrarg(pos,Quantprog(p)) =>
       Exrarg(pos,Quantprog(p.ap_morphism(morphism)))
     case Casedarg(pos,ints) => this
     case Namearg(name) => this
     // In each pair only the second component is renamed.
     case Varwithvarseqsarg(v,vseqs) =>
       val rvseqs = vseqs.map({vseq => (vseq._1,vseq._2.ap_morphism(morphism))})
       Varwithvarseqsarg(v,rvseqs)
     case VarGenwithvarseqsarg(v,gen,vseqs) =>
       val rvseqs = vseqs.map({vseq => (vseq._1,vseq._2.ap_morphism(morphism))})
       VarGenwithvarseqsarg(v,gen.ap_morphism(morphism),rvseqs)
     case Intsarg(ints) => this
     case Vdinductionarg(Substlist(suvarlist,sutermlist),theints) =>
       Vdinductionarg(Substlist(suvarlist,sutermlist.map(_.ap_morphism(morphism))),theints)
     case Emptyarg => this
     case Intboolarg(i,b) => this
     case Inserteqarg(fmapos,rot,drop,paths) => this
     // Both program abstractions go through ap_morphism_abs, and fmapos stays.
     case RgParCompLemmaArg(fmapos,left,right) => RgParCompLemmaArg(fmapos,ap_morphism_abs(left),ap_morphism_abs(right))
   } }

}
