/*
 * Holds the state for one linearization run in KIVDynamicVariable cells. generateLinDecls stores
 * the procedure mappings, atomic procedures and abstract parameter lists, then linearizes each
 * imported declaration that has an entry in the linearization map. initProcdeclData loads the
 * linearization points and parameter lists of one concrete procedure, and the linrize routines
 * read these through the getters. removeLp consumes the points, and checkLps throws if any are
 * left over.
 */
package kiv.dataasm.refinement

import kiv.expr.Xov
import kiv.prog.{Fpl, Opdeclaration0, Proc}
import kiv.spec.{LinPoint, ProcMappingWithLPs}
import kiv.util.{KIVDynamicVariable, Typeerror}
import kiv.util.Primitive.detintersection_eq
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.printer.Prettyprint

object linearization {

  /**
   * Maps concrete procedures to abstract ones along with their linearization points; all lookups
   * match the concrete procedure by reference (eq).
   */
  private val procmapping = new KIVDynamicVariable[List[ProcMappingWithLPs]](List[ProcMappingWithLPs]())
  def getAtomicProcs = atomicProcs.value
  private val atomicProcs = new KIVDynamicVariable[List[Proc]](List[Proc]())

  def getAbsouts = currentAbsouts.value
  def getMixedVarparams = currentMixedVarparams.value
  def getStateVars = newStateVars.value
  def getCin = currentCin.value
  def setStateVar(newvars: List[Xov]) = newStateVars.value = newvars

  def getAin : List[Xov] = newAbsInputs.value

  private val newAbstractDecls = new KIVDynamicVariable[List[Opdeclaration0]](List[Opdeclaration0]())

  private val concProcAbstrFplMap : KIVDynamicVariable[List[(Proc, Fpl)]] = new KIVDynamicVariable[List[(Proc, Fpl)]](List())

  val LIN = GlobalSig.add_cached_entry(Xov(Symbol("LIN"), GlobalSig.bool_type, true))

  val MOD = GlobalSig.add_cached_entry(Xov(Symbol("MOD"), GlobalSig.bool_type, true))

  /**
   * Only ever set to true here, by initProcdeclData when a loaded point is readonly.
   */
  var useMod = false

  private val currentMixedVarparams = new KIVDynamicVariable[List[Xov]](List())
  private val currentAbsouts = new KIVDynamicVariable[List[Xov]]( List())
  private val newAbsInputs = new KIVDynamicVariable[List[Xov]]( List())
  private val currentMixedProc = new KIVDynamicVariable[Option[Proc]](None)
  /**
   * Holds the points not yet used for the current procedure; the buffer is mutable so removeLp can
   * delete entries.
   */
  private val lps = new KIVDynamicVariable[scala.collection.mutable.ListBuffer[LinPoint]]( scala.collection.mutable.ListBuffer[LinPoint]())
  private val currentCin =  new KIVDynamicVariable[List[Xov]](List())
  private val newStateVars = new KIVDynamicVariable[List[Xov]]( List())

  def initProcdeclData(concrProc: Proc, mixedProc: Proc, absouts: List[Xov], concrValueparams: List[Xov], forbs: List[Xov], mixedVarparams: List[Xov], concrAsgvars: List[Xov]) {
    // When no mapping matches, the procedure starts with an empty point list.
    val procmaps = procmapping.value.find (prcmap => prcmap.concreteProc eq concrProc)
    val linps : scala.collection.mutable.ListBuffer[LinPoint] =
      if (procmaps.nonEmpty)
        // toListBuffer copies the list, so removing points later leaves the mapping's own list
        // intact.
        toListBuffer (procmaps.get.linpoints)
      else
        scala.collection.mutable.ListBuffer[LinPoint]()

    lps.value = linps

    if (linps.exists(x => x.readonly))
      useMod = true

    // Take data values from each element of values that is in asgarg, and rename it.
    // These will be the new program variables (we call them rho).
    val modconcrValueparams = detintersection_eq (concrValueparams, concrAsgvars)
    // The fresh variables line up by position with modconcrValueparams, and absValueParams relies
    // on that order.
    val modabsValueparams = DefNewSig.new_xov_list(modconcrValueparams,
      concrValueparams:::forbs, concrValueparams:::forbs, true)

    // With value parameters (x, y, z) where only y is assigned, the result is (x, v, z), where v
    // is the fresh variable at y's index.
    val absValueParams = concrValueparams.map(cvalparam => {
      val ix = modconcrValueparams.indexOf(cvalparam)
      if (ix == -1) cvalparam
      else modabsValueparams(ix)
    })
    newAbsInputs.value = absValueParams

    currentAbsouts.value = absouts
    currentMixedVarparams.value = mixedVarparams

    currentMixedProc.value = Some(mixedProc)

    lps.value = linps
    // Cin keeps the unrenamed value parameters, while Ain holds the renamed ones.
    currentCin.value = concrValueparams
  }

  def generateLinDecls(concProcAbstrFpl : List[(Proc, Fpl)], newAbstrDecls: List[Opdeclaration0], importdecls: List[Opdeclaration0],
    atomicprocs: List[Proc], procmappings: List[ProcMappingWithLPs],  linearizationMap : Map[Proc,  ( Proc, List[Xov], Fpl)]): (List[(Proc, Opdeclaration0)], Xov)  = {

    procmapping.value = procmappings
    atomicProcs.value = atomicprocs
    newAbstractDecls.value = newAbstrDecls
    concProcAbstrFplMap.value = concProcAbstrFpl

    // Declarations whose procedure is missing from linearizationMap yield None and are dropped by
    // flatMap.
    val res = importdecls.flatMap ( opdecl => {
      val cproc = opdecl.declprocdecl.proc
      val crntTuple = linearizationMap.get(cproc)

      //For all declared operations, generate the linearized decls using linearizeOpdeclaration
      crntTuple.map({ case (mixedProc, absouts, mixedFpl) =>
          (cproc, opdecl.linearizeOpdeclaration(mixedProc, absouts, mixedFpl))})
    })
    (res, LIN)
  }

  /**
   * Throws a Typeerror if no mixed procedure has been set yet.
   */
  def getCurrentMixedProc: Proc = currentMixedProc.value.getOrElse(throw Typeerror(Prettyprint.xformat("Internal error: Tried to get the current mixed Proc in linrize routine but it's not set", this)))
  def getLinpoint(label: String) = lps.value.filter(lp => lp.label == label)

  implicit def toListBuffer[A](l: List[A]): scala.collection.mutable.ListBuffer[A] = new scala.collection.mutable.ListBuffer[A] ++ l

  def checkLps(proc: Proc) {
    if (!lps.value.isEmpty) throw Typeerror(Prettyprint.xformat("The following linearization points are not used in the declaration of ~A: ~A", proc.procsym.name, lps.value.toList))
  }
  def getAbstrProc(concrProc: Proc): Proc = {
    // .get throws when no mapping holds this exact procedure.
    procmapping.value.find(prcmap => prcmap.concreteProc eq concrProc).get.abstractProc
  }

  def removeLp(lp: LinPoint): Unit = {
    // -= removes only the first occurrence of lp and returns the same buffer.
    lps.value = lps.value -= lp
  }

  def getOldAbstractFpl(concProc : Proc) : Fpl = {
    concProcAbstrFplMap.value.find( tpl => tpl._1 eq concProc).get._2
  }
}
