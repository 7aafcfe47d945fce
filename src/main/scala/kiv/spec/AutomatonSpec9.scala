/*
 * Holds an automaton specification: its state variable lists, thread id, labelled operation
 * declarations with assertions, and seven sub-specifications for base, program counter, global
 * state, local state, state, action and step. The methods derive state partitions and sort types
 * from these fields. Sort names are built by appending fixed suffixes from AutomatonSpecUtils to
 * the automaton's name. Renaming goes through setSpecname, which also rewrites the label
 * assertions, and printing is handed to the Prepenv.
 */
package kiv.spec

import kiv.automaton._
import kiv.expr._
import kiv.parser.{AuxiliaryLabOperation, Machine, NormalLabOperation}
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Anydeclaration, LabOpdecl, LabOpdeclsWithAssertions, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.util.Primitive

case class AutomatonSpec9(override val specname: String,
                          name: Symbol,
                          override val speclist: List[Spec],
                          override val availablesubmachines_direct: List[Machine],
                          override val csignature: Csignature,
                          override val cgenlist: List[Cgen],
                          override val axiomlist: List[Theorem],
                          override val theoremlist: List[Theorem],
                          automatonoptions: List[AutomatonOption],
                          override val state: List[Xov],
                          localstate: List[Xov],
                          ghoststate: List[Xov],
                          threadid: Xov,
                          externalLabels: List[String],
                          specialActions: List[Constructordef],
                          override val initpred: Expr,
                          labopdeclswithassertionslist: List[LabOpdeclsWithAssertions],
                          override val decllist: List[LabOpdecl],
                          optrely: Option[Expr],
                          override val speccomment: String,
                          basespec: Spec,
                          programcounterspec: Spec,
                          globalstatespec: Spec,
                          localstatespec: Spec,
                          statespec: Spec,
                          actionspec: Spec,
                          automatonstepspec: Spec,
                          override val obligations: List[Theorem],
                          theoremsfromobligations: List[Theorem],
                          override val freeaxiomlist: List[Theorem],
                          override val specparamsignature: Signature,
                          override val specparamaxioms: List[Seq],
                          override val specparamdecls: List[Anydeclaration],
                          override val specsignature: Signature,
                          override val specgens: List[Gen],
                          override val specaxioms: List[Seq],
                          override val specdecls: List[Anydeclaration],
                          override val speclabels: List[LabelVars1],
                          override val annotations: List[LabelAssertions2],
                          refinementData: (Expr, List[(String, Expr)], Expr, List[(String, String, Boolean)])) extends Spec {

  /**
   * Flattens the operation declarations of every assertion group into one list, keeping group
   * order; labinvariants below does the same for invariants.
   */
  def labopdecllist = labopdeclswithassertionslist.flatMap(x => x.labopdecllist)
  def labinvariants = labopdeclswithassertionslist.flatMap(x => x.labinvariants)

  /**
   * Inside the copy arguments, specname is still the old name, so the annotations are renamed from
   * the old name to the new one.
   */
  override def setSpecname(name: String): Spec = copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  /**
   * Data sort definitions come only from the pc, global state, local state and state sub-specs;
   * base, action and step add none here.
   */
  override def datasortdeflist = programcounterspec.datasortdeflist ::: globalstatespec.datasortdeflist :::
                        localstatespec.datasortdeflist ::: statespec.datasortdeflist
  override def automatonspecp = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_automatonspec(container, pos, this)

  /**
   * Pairs each of the seven internal sub-specs with a short tag.
   */
  def intern_sub_specs = List((basespec, "base"), (programcounterspec, "pc"),
    (globalstatespec, "globalstate"), (localstatespec, "localstate"), (statespec, "state"),
    (actionspec, "action"), (automatonstepspec, "step"))

  /*
   * Local state: the declared local variables, the parameters of normal and
   * auxiliary operations that are not part of the full state, and the
   * variables allocated in the operation bodies.
   */
  def localState = {
    // Only normal and auxiliary operations contribute. From each, it takes the value parameters
    // not already in fullState plus all out parameters. A value parameter that shares a state
    // variable's name is therefore not local, but out parameters are always taken.
    val fplLocalXovs = labopdecllist.filter(d => (d.labdecltype == NormalLabOperation || d.labdecltype == AuxiliaryLabOperation))
      .flatMap(decl => Primitive.detdifference_eq(decl.declprocdecl.fpl.fvalueparams, fullState) ::: decl.declprocdecl.fpl.foutparams)
    // Adds the variables allocated inside operation bodies; the distinct below removes overlaps
    // with the declared local state and parameters.
    val localProgXovs = AutomatonSpecUtils.allocatedVarsDecls(labopdecllist)
    (localstate ::: fplLocalXovs ::: localProgXovs).distinct
  }
  def globalState = state ::: ghoststate
  /**
   * Uses only the declared localstate. completeState uses the derived localState, which also holds
   * parameters and allocated variables.
   */
  def fullState = globalState ::: localstate
  def completeState = globalState ::: localState
  /**
   * The sort symbol is the automaton name followed by the pc suffix, and the four methods after
   * this one follow the same pattern. The same name therefore always gives the same sort.
   */
  def pcType = Type.mksort(Symbol(name.name + AutomatonSpecUtils.pcSortString)).toType
  def lstateType = Type.mksort(Symbol(name.name + AutomatonSpecUtils.lstateSortString)).toType
  def gstateType = Type.mksort(Symbol(name.name + AutomatonSpecUtils.gstateSortString)).toType
  def stateType = Type.mksort(Symbol(name.name + AutomatonSpecUtils.stateSortString)).toType
  def actionType = Type.mksort(Symbol(name.name + AutomatonSpecUtils.actionSortString)).toType
  def tidType = threadid.typ
  /**
   * Local state and program counter are modelled as functions from the thread id type, giving each
   * thread its own value.
   */
  def lsfType = Type.mkfuntype(List(tidType), lstateType)
  def pcfType = Type.mkfuntype(List(tidType), pcType)
}
