package kiv.proofreuse

import kiv.expr._
import kiv.instantiation.Substlist
import kiv.printer.Prettyprint.xpp
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * The settings and helpers of the conversion of a specification library into its polymorphic
 * form (the MakePolymorphic* traits of types, expressions, programs, sequents and rule
 * arguments): the element name that replaces the element sort, the type constructors of the
 * polymorphic library, and the conversion of the program parts that are no expressions.
 */
object MakePolymorphic {

  /* ---------------- settings of a conversion run ---------------- */

  /** The name of the element sort ("" converts fully polymorphic: the element becomes a). */
  var elemname: String = "elem"

  /** Try the fully polymorphic conversion first (for the top specifications). */
  var topspecpoly: Boolean = false

  /** Look the converted operations up in the current signature (and check them there). */
  var withcurrentsig: Boolean = true

  /** The type the references of the address sort point to. */
  var refargtype: Type = GlobalSig.typevara

  /** The project the converted proofs are copied to. */
  var targetdir: String = "?/lib/polyseparation"

  /** Operation symbols of the heap-aux sorts renamed to those of the polymorphic heaps. */
  var heapauxmap: Map[Symbol, Symbol] = Map()

  /** Nullary sorts that become the container of the same name applied to the element type. */
  var containerofelemtype: List[String] = List("list", "set", "stream", "array")

  /** Nullary sorts that become a container of one, two or three fixed argument types. */
  var container1types: List[(String, String, Type)] = Nil
  var container2types: List[(String, String, Type, Type)] = Nil
  var container3types: List[(String, String, Type, Type, Type)] = Nil

  /* ---------------- types of the polymorphic library ---------------- */

  /** the type variables of the abstract, concrete and plain states */
  val typevaras: TyOv = Type.mktyov(Symbol("as"))
  val typevarcs: TyOv = Type.mktyov(Symbol("cs"))
  val typevars: TyOv = Type.mktyov(Symbol("s"))

  def mkty0(name: String): Type = Type.mktyap(Type.mkrawtyco(Symbol(name), 0), Nil)
  def mkty1(name: String, ty: Type): Type = Type.mktyap(Type.mkrawtyco(Symbol(name), 1), List(ty))
  def mkty2(name: String, ty1: Type, ty2: Type): Type = Type.mktyap(Type.mkrawtyco(Symbol(name), 2), List(ty1, ty2))
  def mkty3(name: String, ty1: Type, ty2: Type, ty3: Type): Type =
    Type.mktyap(Type.mkrawtyco(Symbol(name), 3), List(ty1, ty2, ty3))

  def listof(ty: Type): Type = mkty1("list", ty)
  def streamof(ty: Type): Type = mkty1("stream", ty)
  def arrayof(ty: Type): Type = mkty1("array", ty)
  def graphof(ty: Type): Type = mkty1("graph", ty)
  def heapof(ty: Type): Type = mkty1("heap", ty)
  def refof(ty: Type): Type = mkty1("ref", ty)
  def nodeof(ty: Type): Type = mkty1("node", ty)
  def cellof(ty: Type): Type = mkty1("cell", ty)
  def treeof(ty: Type): Type = mkty1("tree", ty)
  def storeof(keyty: Type, valty: Type): Type = mkty2("store", keyty, valty)
  /** pairs are tuples */
  def pairof(ty1: Type, ty2: Type): Type = Type.mktupty(List(ty1, ty2))

  /** the addresses: references to refargtype */
  def adrtype: Type = refof(refargtype)

  /** "cell" elements exist only in heaps: elsewhere the conversion is fully polymorphic. */
  def nocell(elemna: String): String = if (elemna == "cell") "" else elemna

  /**
   * The element name for a lemma of the specification (instance) of the given name: the nodes
   * and cells of node and cell specifications, otherwise the one of the run.
   */
  def compute_elemname(specname: String): String =
    if (specname.contains("node")) "node"
    else if (specname.contains("cell")) "cell"
    else if (topspecpoly) "" else elemname

  /** The error about an object that does not fit the polymorphic signature. */
  def check_error(obj: Any, msg: String): Typeerror = Typeerror(List(xpp(obj) + msg))

  /* ---------------- program parts ---------------- */

  def mk_polymorphic_excs(excs: List[ExceptionSpecification], elemna: String): List[ExceptionSpecification] =
    excs.map(_ match {
      case exc@OpExceptionSpecification(op, fma) =>
        val sop = op.make_polymorphic(elemna).asInstanceOf[Op]
        val sfma = fma.mk_polymorphic(elemna)
        if ((sop == op) && (sfma eq fma)) exc else OpExceptionSpecification(sop, sfma)
      case exc@DefaultExceptionSpecification(fma) =>
        val sfma = fma.mk_polymorphic(elemna)
        if (sfma eq fma) exc else DefaultExceptionSpecification(sfma)
    })

  def mk_polymorphic_xov(x: Xov, elemna: String): Xov = x.mk_polymorphic(elemna).asInstanceOf[Xov]

  def mk_polymorphic_assign(assign: Assign, elemna: String): Assign = assign match {
    case asg@Asg(vari, term) =>
      val svari = mk_polymorphic_xov(vari, elemna)
      val sterm = term.mk_polymorphic(elemna)
      if ((svari eq vari) && (sterm eq term)) asg else Asg(svari, sterm)
    case rasg@Rasg(vari) =>
      val svari = mk_polymorphic_xov(vari, elemna)
      if (svari eq vari) rasg else Rasg(svari)
    case casg@Casg(vari, chooseterm) =>
      val svari = mk_polymorphic_xov(vari, elemna)
      val sterm = chooseterm.mk_polymorphic(elemna)
      if ((svari eq vari) && (sterm eq chooseterm)) casg else Casg(svari, sterm)
  }

  def mk_polymorphic_vdecl(vdecl: Vdecl, elemna: String): Vdecl = vdecl match {
    case vd@Vardecl(vari, term) =>
      val svari = mk_polymorphic_xov(vari, elemna)
      val sterm = term.mk_polymorphic(elemna)
      if ((svari eq vari) && (sterm eq term)) vd else Vardecl(svari, sterm)
    case rvd@Rvardecl(vari) =>
      val svari = mk_polymorphic_xov(vari, elemna)
      if (svari eq vari) rvd else Rvardecl(svari)
  }

  def mk_polymorphic_apl(apl: Apl, elemna: String): Apl =
    Apl(apl.avalueparams.map(_.mk_polymorphic(elemna)), apl.avarparams.map(_.mk_polymorphic(elemna)),
        apl.aoutparams.map(_.mk_polymorphic(elemna)))

  /** The procedure with the types of its parameters and result converted. */
  def mk_polymorphic_proc(proc: Proc, elemna: String): Proc = {
    val mt = proc.proctype
    val smt = mt.copy(mvalueparams = mt.mvalueparams.map(_.make_polymorphic(elemna)),
                      mvarparams = mt.mvarparams.map(_.make_polymorphic(elemna)),
                      moutparams = mt.moutparams.map(_.make_polymorphic(elemna)),
                      resulttype = mt.resulttype.make_polymorphic(elemna))
    if (smt == mt) proc else proc.copy(proctype = smt)
  }

  def mk_polymorphic_subst(substlist: Substlist, elemna: String): Substlist =
    Substlist(substlist.suvarlist.map(mk_polymorphic_xov(_, elemna)), substlist.sutermlist.map(_.mk_polymorphic(elemna)))
}
