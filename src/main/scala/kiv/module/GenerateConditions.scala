package kiv.module

import kiv.expr.{All, Ap, Expr, Type, Variables, Xov}
import kiv.expr.FormulaFct.{mk_t_f_conjunction, mk_t_f_imp}
import kiv.expr.Type.mkfuntype
import kiv.fileio.Directory
import kiv.lemmabase.{AddLemma, Axiomlemma, Lemmabase, Lemmainfo0, Obligationlemma, Userlemma}
import kiv.prog.Anydeclaration
import kiv.project.Devgraph
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.{Gen, InstantiatedSpec5, Spec, Theorem}

/**
 * The proof obligations of specifications and modules, and the induction axioms of generation
 * principles.
 */
object GenerateConditions {

  /**
   * The induction axiom of a generation principle: for predicate variables P_s over the
   * generated sorts, if every constructor preserves P (its results satisfy P_s when its arguments
   * of generated sorts satisfy theirs), then all elements of the sorts satisfy P.
   */
  def generate_induction_axiom(gen: Gen, spvars: List[Xov]): Seq = {
    val sorts = gen.gensortlist
    val boolty = GlobalSig.bool_type
    val predtys = sorts.map(so => mkfuntype(List(so), boolty))
    val preds = Variables.get_new_vars_for_types(predtys, predtys.map(_ => false), spvars, spvars, true)
    def pred_of(ty: Type): Option[Xov] = sorts.indexOf(ty) match { case -1 => None; case i => Some(preds(i)) }
    val premises = (gen.genconstlist ::: gen.genfctlist).map(c => {
      val cty = c.typ
      if (!cty.funtypep) pred_of(cty).map(p => Ap(p, List(c.toInstOp)): Expr).getOrElse(GlobalSig.true_op)
      else {
        val args = Variables.get_new_vars_for_types(cty.typelist, cty.typelist.map(_ => false), spvars, preds ::: spvars, true)
        val hyps = args.flatMap(a => pred_of(a.typ).map(p => Ap(p, List(a)): Expr))
        val concl = pred_of(cty.typ).map(p => Ap(p, List(Ap(c.toInstOp, args))): Expr).getOrElse(GlobalSig.true_op)
        All(args, mk_t_f_imp(mk_t_f_conjunction(hyps), concl))
      }
    })
    val elems = Variables.get_new_vars_for_types(sorts, sorts.map(_ => false), spvars, preds ::: spvars, true)
    val conclusion = mk_t_f_conjunction(elems.zip(preds).map { case (x, p) => All(List(x), Ap(p, List(x))): Expr })
    mkseq(premises.filterNot(_.truep), List(conclusion))
  }

  /**
   * The conditions the actual specs of an instantiated or actualized spec must satisfy (the
   * parameter axioms mapped or renamed, without those that are axioms of the actual specs), named
   * vc-1, vc-2, ...
   */
  private def instantiation_conditions(spec: Spec): List[Theorem] = {
    val conds: List[Seq] = spec match {
      case s: InstantiatedSpec5 => s.export_conditions.collect { case seq: Seq => seq }
      case s: kiv.spec.ActualizedSpec5 =>
        val actualaxioms = s.actualspeclist.flatMap(_.specaxioms)
        s.parameterizedspec.specparamaxioms.map(_.ap_morphism(s.morphism)).filterNot(actualaxioms.contains)
      case _ => Nil
    }
    conds.zipWithIndex.map { case (seq, i) => Theorem("vc-" + (i + 1), seq, Nil, "") }
  }

  /**
   * The lemmas of a specification besides its axioms: the proof obligations, the theorems, and
   * the axioms that follow from the proof obligations (the derived theorems of a data ASM).
   */
  def generate_conditions_spec(spec_name: String, dvg: Devgraph): (List[Lemmainfo0], List[Lemmainfo0], List[Lemmainfo0]) = {
    val spec = dvg.get_spec_dvg(spec_name)
    val vcs = (spec.obligations ::: instantiation_conditions(spec)).map(AddLemma.create_new_theo_linfo(_, Obligationlemma))
    val thms = (spec.theoremlist ::: spec.gentheoremlist).map(AddLemma.create_new_theo_linfo(_, Userlemma))
    val axs = spec.derivedtheoremlist.map(d => AddLemma.create_new_theo_linfo(d.theorem, Axiomlemma))
    (vcs, thms, axs)
  }

  /**
   * The proof obligations of a module: the axioms of the export spec (without those of its
   * parameter, which the import provides) mapped to the implementation, named vc-1, vc-2, ...
   */
  def generate_conditions_module(module: Module, dvg: Devgraph): List[Theorem] = {
    val espec = module.exportspec
    val ispec = module.implemspec
    val mapping = module.modulespec.mapping
    val axioms = espec.specaxioms.filterNot(ax => espec.specparamaxioms.contains(ax))
    val seqs = GlobalSig.withCurrentSig(ispec.specsignature) {
      axioms.flatMap(ax => ax.apply_mapping_proofobl(mapping, espec.specvars, ispec.specvars))
    }
    seqs.zipWithIndex.map { case (seq, i) => Theorem("vc-" + (i + 1), seq, Nil, "") }
  }

  /**
   * Creates the theorem base of a module in lem_dir: the declarations of the implementation as
   * axioms, the proof obligations and the theorems of the module. Returns the saved base and the
   * declarations.
   */
  def gen_and_save_enrich_or_normal_conditions(module: Module, dvg: Devgraph, lem_dir: Directory,
                                               csig: Currentsig): (Lemmabase, List[Anydeclaration]) = {
    val decls = module.implemspec.decllist
    val conds = kiv.signature.GlobalSig.withCurrentSig(csig.toSig) { module.generate_conditions_module(dvg) }
    val linfos = decls.map(AddLemma.create_new_decl_linfo(_, Axiomlemma)) :::
                 conds.map(AddLemma.create_new_theo_linfo(_, Obligationlemma)) :::
                 module.theoremlist.map(AddLemma.create_new_theo_linfo(_, Userlemma))
    val base = kiv.lemmabase.Basicfuns.init_lemma_directory(lem_dir).add_some_linfos_fast_nocheck(linfos)
    (base.save_lemmabase(lem_dir), decls)
  }
}
