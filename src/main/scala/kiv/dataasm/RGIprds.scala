/*
 * Builds and hands out the boolean predicate operations behind the rely, guarantee and invariant
 * formulas of a data ASM. genRGIprds creates thirteen predicates when the RelyGuarInv option is
 * present, and returns NoRGIprds otherwise. Each predicate is named from the ASM name and typed
 * over the optional thread id plus the full state. Callers choose a variant with a
 * POFormulasOptions value through the get...Prd methods. The ...Fma methods then apply that
 * predicate to the thread id and state variables in plain, primed, double-primed or old form.
 * NoRGIprds overrides none of the getters, so all of them throw on it and formula builders should
 * only run when nonEmpty holds.
 */
package kiv.dataasm

import kiv.expr.{ExprConstrs, Op, OpXovConstrs, Prime, Type, Xov, Dprime, OldXov}
import kiv.spec.{DataASMOptions, DataASMOption}
import kiv.util.{Typeerror, Primitive}

abstract sealed class OptRGIprds extends kiv.util.KivType {
  def isEmpty: Boolean
  def nonEmpty: Boolean = !isEmpty
  def allops : List[Op]
  def relevantOps(nothingEstablished: Boolean, isConcurrent: Boolean): List[Op]
  /**
   * These defaults throw a Typeerror; only RGIprds overrides them.
   */
  def getRely : Op = throw Typeerror(List("NoRGIprds.getRely undefined"))
  def getGuar : Op = throw Typeerror(List("NoRGIprds.getGuar undefined"))
  def getGuarh : Op = throw Typeerror(List("NoRGIprds.getGuarh undefined"))
  def getInv : Op = throw Typeerror(List("NoRGIprds.getInv undefined"))

  def getERely : Op = throw Typeerror(List("NoRGIprds.getERely undefined"))
  def getEGuar : Op = throw Typeerror(List("NoRGIprds.getEGuar undefined"))
  def getEGuarh : Op = throw Typeerror(List("NoRGIprds.getEGuarh undefined"))
  def getEInv : Op = throw Typeerror(List("NoRGIprds.getEInv undefined"))

  def getARely : Op = throw Typeerror(List("NoRGIprds.getARely undefined"))
  def getAGuar : Op = throw Typeerror(List("NoRGIprds.getAGuar undefined"))
  def getAGuarh : Op = throw Typeerror(List("NoRGIprds.getAGuarh undefined"))
  def getAInv : Op = throw Typeerror(List("NoRGIprds.getAInv undefined"))

  def getSGuar : Op = throw Typeerror(List("NoRGIprds.getSGuar undefined"))
  
  /**
   * EstablishedFormulas picks ERely and StrengthenedFormulas picks Rely. AllFormulas picks ARely,
   * but falls back to plain Rely when nothingEstablished is set. The three methods below follow
   * the same scheme for Guar, Guarh and Inv.
   */
  def getRelyPrd(rgioption: POFormulasOptions, nothingEstablished : Boolean = false) : Op = rgioption match {
    case kiv.dataasm.EstablishedFormulas => getERely
    case kiv.dataasm.StrengthenedFormulas => getRely
    case kiv.dataasm.AllFormulas =>
      if(nothingEstablished) getRely
      else getARely
  }
  
  def getGuarPrd(rgioption: POFormulasOptions, nothingEstablished : Boolean = false) : Op = rgioption match {
    case kiv.dataasm.EstablishedFormulas => getEGuar
    case kiv.dataasm.StrengthenedFormulas => getGuar
    case kiv.dataasm.AllFormulas =>
      if(nothingEstablished) getGuar
      else getAGuar
  }

  def getGuarhPrd(rgioption: POFormulasOptions, nothingEstablished : Boolean = false) : Op = rgioption match {
    case kiv.dataasm.EstablishedFormulas => getEGuarh
    case kiv.dataasm.StrengthenedFormulas => getGuarh
    case kiv.dataasm.AllFormulas =>
      if(nothingEstablished) getGuarh
      else getAGuarh

  }

  def getInvPrd(rgioption: POFormulasOptions, nothingEstablished : Boolean = false) : Op = rgioption match {
    case kiv.dataasm.EstablishedFormulas => getEInv
    case kiv.dataasm.StrengthenedFormulas => getInv
    case kiv.dataasm.AllFormulas =>
      if(nothingEstablished) getInv
      else getAInv

  }

  /**
   * The unprimed tuple is followed by its primed copy, matching the doubled argument types of a
   * step predicate. For example, thread t and state x, y give Guar(t, x, y, t', x', y').
   */
  def guarFma(rgioption: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean) = {
    val guarprd = getGuarPrd(rgioption, nothingEstablished)
    val args0 = threadid :: state
    val args = args0 ::: args0.map(Prime)
    ExprConstrs.OpAp(guarprd, args)
  }

  def guarhFma(rgioption: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean) = {
    val guarhprd = getGuarhPrd(rgioption, nothingEstablished)
    val args0 = threadid :: state
    val args = args0 ::: args0.map(Prime)
    ExprConstrs.OpAp(guarhprd, args)
  }

  /**
   * This always uses the single SGuar predicate, whatever the formula option. The old copies come
   * first and the current values second, so thread t and state x give SGuar(old t, old x, t, x).
   * With no thread id, only the state appears.
   */
  def sguarFma(threadid : Option[Xov], state: List[Xov]) = {
    val args0 = threadid.toList ::: state
    val args = args0.map(OldXov) ::: args0
    ExprConstrs.OpAp(getSGuar, args)
  }

  /**
   * Unlike the guarantee, rely relates primed to double-primed values. Thread t and state x give
   * Rely(t', x', t'', x'').
   */
  def relyFma(rgioption: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean) = {
    val relyprd = getRelyPrd(rgioption, nothingEstablished)
    val args0 = threadid :: state
    val args1 = args0.map(Prime)
    val args = args1 ::: args0.map(Dprime)
    ExprConstrs.OpAp(relyprd, args)

  }
  /**
   * The invariant is a state predicate, so it takes one unprimed tuple, and a None thread id is
   * simply left out.
   */
  def invFma(rgioption: POFormulasOptions, threadid: Option[Xov], state: List[Xov], nothingEstablished: Boolean) = {
    val invprd = getInvPrd(rgioption, nothingEstablished)
    ExprConstrs.OpAp(invprd, threadid.toList ::: state)  }
}

case object NoRGIprds extends OptRGIprds {
  def isEmpty = true
  def NoRGIprds = this
  def allops: List[Op] = List()
  def relevantOps(nothingEstablished: Boolean, isConcurrent: Boolean): List[Op] = List()
}

case class RGIprds(private val rely: Op, private val guar: Op,  private val guarh: Op, private val inv: Op,  //the pure state transition predicates
                   private val erely: Op, private val eguar: Op,  private val eguarh: Op, private val einv: Op,
                   private val arely: Op, private val aguar: Op,  private val aguarh: Op, private val ainv: Op,
                   private val sguar : Op
                  ) extends OptRGIprds {
  def isEmpty = false
  /**
   * allops holds all thirteen predicates. establishedOps holds the eight E and A variants, and
   * sequentialOps holds the three invariants plus sguar.
   */
  override val allops = List(rely, guar,  guarh, inv, erely, eguar,  eguarh, einv, arely, aguar,  aguarh, ainv, sguar)
  private val establishedOps = List(erely, eguar,  eguarh, einv, arely, aguar,  aguarh, ainv)
  private val sequentialOps = List(inv, einv, ainv, sguar)

  /**
   * Only sequentialOps is offered for a non-concurrent ASM. When nothingEstablished is set, the E
   * and A variants are removed, so a sequential ASM with nothing established keeps inv and sguar.
   */
  override def relevantOps(nothingEstablished: Boolean, isConcurrent: Boolean): List[Op] = {
    val opsASMType = if (isConcurrent) allops else sequentialOps

    if (nothingEstablished)
      Primitive.detdifference_eq(opsASMType, establishedOps)
    else opsASMType
  }

  override def getRely = rely
  override def getGuar = guar
  override def getGuarh = guarh
  override def getInv = inv
  override def getERely = erely
  override def getEGuar = eguar
  override def getEGuarh = eguarh
  override def getEInv = einv
  override def getARely = arely
  override def getAGuar = aguar
  override def getAGuarh = aguarh
  override def getAInv = ainv
  override def getSGuar = sguar
  
}

object RGIprds {
  /**
   * The list patterns in genRGIprds depend on the order and length of these lists. Changing a list
   * without its pattern fails with a MatchError at runtime.
   */
  val relyNames = List("Rely", "ERely", "ARely")
  val guarNames = List("Guar", "Guarh", "SGuar", "EGuar", "EGuarh", "AGuar", "AGuarh")
  val invNames = List("Inv", "EInv", "AInv")

  def genRGIprds(asmname: Symbol, options: List[DataASMOption], threadid : Option[Xov], fullstate: List[Xov]) : OptRGIprds =
    if(options.contains(DataASMOptions.RelyGuarInv)) {

      // Every predicate is built from this single list of types: the thread id's type, if there is
      // one, followed by the full state's types.
      val tys = (threadid.toList ::: fullstate).map (_.typ)
      val List(relyprd,erelyprd,arelyprd) = relyNames.map(n => makeStepPred(asmname, n, tys))
      val List(guarprd,guarhprd,sguarprd,eguarprd,eguarhprd,aguarprd,aguarhprd) = guarNames.map(n => makeStepPred(asmname, n, tys))
      val List(invprd,einvprd,ainvprd) = invNames.map(n => makeStatePred(asmname, n, tys))
      RGIprds(relyprd,guarprd,guarhprd,invprd,erelyprd,eguarprd,eguarhprd,einvprd,arelyprd,aguarprd,aguarhprd,ainvprd,sguarprd)
    } else NoRGIprds

  // predicate over one copy of the state
  private def makeStatePred(asmname: Symbol, predname : String, statetypes: List[Type]) =
    // The name is the ASM name followed by the suffix, so an ASM named Foo with "Inv" gives
    // FooInv. The result is a boolean over one copy of the state types.
    OpXovConstrs.mkcachedop(Symbol(asmname.name+predname),
      Type.mkfuntype(statetypes, kiv.signature.GlobalSig.bool_type),0,None)

  // predicate over two copies of the state
  private def makeStepPred(asmname: Symbol, predname : String, statetypes: List[Type]) =
    // The state types are doubled, so the predicate relates a before tuple to an after tuple,
    // matching the argument lists built by guarFma and relyFma.
    OpXovConstrs.mkcachedop(Symbol(asmname.name+predname),
      Type.mkfuntype(statetypes:::statetypes, kiv.signature.GlobalSig.bool_type),0,None)
}
