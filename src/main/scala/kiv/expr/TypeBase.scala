package kiv.expr

import java.util.concurrent.ConcurrentHashMap

import kiv.latex.LatexSpecificationType
import kiv.proofreuse.MakePolymorphicType
import kiv.signature.GlobalSig
import kiv.spec.{ApplyMappingType, Morphism, MorphismFctType, Symren}
import kiv.util.{KivType, Primitive, Typeerror}

/**
 * Types: type variables (TyOv) and type constructors applied to types (TyAp), which include sorts,
 * function types (argument types, then the result type) and tuple types. Types are built through
 * the constructors of object Type, which share equal types, so types may be compared with eq.
 * (Type.scala holds the extractors Sorttype, Funtype and Tupletype.)
 */
abstract class Type extends KivType with TypeSubstType with LatexSpecificationType with MakePolymorphicType
    with ApplyMappingType with MorphismFctType {
  def tyapp: Boolean = false
  def tyovp: Boolean = false
  def tyco: TyCo = throw Typeerror(List(simpleClassName + ".tyco undefined"))
  def typeargs: List[Type] = throw Typeerror(List(simpleClassName + ".typeargs undefined"))

  def funtypep: Boolean = tyapp && tyco == GlobalSig.FunTyCo
  def tupletypep: Boolean = tyapp && tyco.tycosym == GlobalSig.tuptycosym
  /** A sort: a type constructor without arguments. */
  def sortp: Boolean = tyapp && typeargs.isEmpty && !funtypep
  /** A (possibly polymorphic) sort: a type constructor other than function and tuple applied to type variables. */
  def polysortp(): Boolean = tyapp && !funtypep && !tupletypep && typeargs.forall(_.tyovp)

  /** The argument types of a function type. */
  def typelist: List[Type] =
    if (funtypep) typeargs.init else throw Typeerror(List(simpleClassName + ".typelist undefined for " + pp_type))
  /** The result type of a function type. */
  def typ: Type =
    if (funtypep) typeargs.last else throw Typeerror(List(simpleClassName + ".typ undefined for " + pp_type))
  /** The target type: the result type of a function type, the type itself otherwise. */
  def tarsort_type: Type = if (funtypep) typ else this

  /**
   * The type constructors (other than the function and tuple constructors) that occur in the type,
   * each once, in the order of their first occurrence.
   */
  def sorts_of_type: List[TyCo] = {
    def collect(ty: Type, acc: List[TyCo]): List[TyCo] =
      if (!ty.tyapp) acc
      else {
        val acc1 = if (ty.funtypep || ty.tupletypep || acc.contains(ty.tyco)) acc else ty.tyco :: acc
        ty.typeargs.foldLeft(acc1)((res, aty) => collect(aty, res))
      }
    collect(this, Nil).reverse
  }

  /** The type of the domain of a partial operation of this type: the argument types to bool. */
  def todomaintype: Type =
    if (funtypep) Type.mkfuntype(typelist, GlobalSig.bool_type)
    else throw Typeerror(List("todomaintype: " + pp_type + " is no function type"))
  /** The type constructor of a sort. */
  def toSort: TyCo =
    if (sortp) tyco else throw Typeerror(List(simpleClassName + ".toSort undefined for " + pp_type))
  /** The type variables that are the arguments of a polymorphic sort. */
  def polysortvars: List[TyOv] =
    if (polysortp()) typeargs.map(_.asInstanceOf[TyOv]) else throw Typeerror(List("polysortvars: " + pp_type + " is no polymorphic sort"))
  /** The same as typematch: the instance of this type that gives ty, if there is one. */
  def match_type(ty: Type): Option[(List[TyOv], List[Type])] = typematch(ty)
  /** The type variables of the type, each once (the same as tyovs). */
  def typevars: List[TyOv] = tyovs

  /**
   * Renames the sorts by the morphism: a renamed polymorphic sort is replaced by its image with
   * the type variables instantiated by the (renamed) arguments.
   */
  def ap_morphism(morphism: Morphism): Type = this match {
    case _: TyOv => this
    case TyAp(co, args) =>
      val nargs = Primitive.smapcar((t: Type) => t.ap_morphism(morphism), args)
      val optsortren: Option[Symren] = morphism.symrenlist.collectFirst { case sr: Symren if sr.sortrenp && sr.sort == co => sr }
      optsortren match {
        case Some(sr) => sr.rentype.typesubst(sr.typevars.zip(nargs).toMap)
        case None => if (nargs eq args) this else Type.mktyap(co, nargs)
      }
  }
  /** The same as ap_morphism. */
  def apply_morphism(morphism: Morphism): Type = ap_morphism(morphism)

  /** The type variables of the type, each once. */
  def tyovs: List[TyOv] = this match {
    case tyv: TyOv => List(tyv)
    case TyAp(_, tys) => tys.foldLeft(List[TyOv]())((res, ty) => res ++ ty.tyovs.filterNot(res.contains))
  }

  /**
   * The printed form: sorts and type variables by their name, function types as
   * "t1 × t2 → t", tuple types in parentheses with "×", other applications as "c(t1, t2)".
   */
  def pp_type: String = this match {
    case TyOv(sym) => sym.name
    case Funtype(tys, ty) => tys.map(_.pp_argtype).mkString(" × ") + " → " + ty.pp_type
    case Tupletype(tys) => tys.map(_.pp_argtype).mkString("(", " × ", ")")
    case TyAp(co, Nil) => co.tycosym.name
    case TyAp(co, tys) => co.tycosym.name + tys.map(_.pp_type).mkString("(", ", ", ")")
  }
  private def pp_argtype: String = if (funtypep) "(" + pp_type + ")" else pp_type

  /** The string that identifies the type, e.g. for hashing. */
  def typestring: String = pp_type

  override def toString: String = pp_type
}

object Type {
  private val tyaps = new ConcurrentHashMap[(TyCo, List[Type]), TyAp]()
  private val tycos = new ConcurrentHashMap[(Symbol, Int), TyCo]()
  private val tyovs = new ConcurrentHashMap[Symbol, TyOv]()

  /** The shared application of tyco to typeargs. */
  def mktyap(tyco: TyCo, typeargs: List[Type]): Type = {
    val key = (tyco, typeargs)
    val old = tyaps.get(key)
    if (old != null) old
    else {
      val nty = TyAp(tyco, typeargs)
      val prev = tyaps.putIfAbsent(key, nty)
      if (prev != null) prev else nty
    }
  }
  /**
   * As mktyap(tyco, typeargs); a given optbase is a type already equal to the result, which is
   * then shared instead of a new one.
   */
  def mktyap(tyco: TyCo, typeargs: List[Type], optbase: Option[Type]): Type = optbase match {
    case Some(ty: TyAp) if ty.tyco == tyco && ty.typeargs == typeargs =>
      tyaps.putIfAbsent((tyco, typeargs), ty)
      tyaps.get((tyco, typeargs))
    case _ => mktyap(tyco, typeargs)
  }

  /** The shared type constructor with the symbol and arity. */
  def mkrawtyco(sym: Symbol, arity: Int): TyCo = {
    val key = (sym, arity)
    val old = tycos.get(key)
    if (old != null) old
    else {
      val prev = tycos.putIfAbsent(key, TyCo(sym, arity))
      if (prev != null) prev else tycos.get(key)
    }
  }

  /** The shared type variable with the symbol. */
  def mktyov(sym: Symbol): TyOv = {
    val old = tyovs.get(sym)
    if (old != null) old
    else {
      val prev = tyovs.putIfAbsent(sym, TyOv(sym))
      if (prev != null) prev else tyovs.get(sym)
    }
  }

  /** The (shared) type constructor of the sort with the symbol: arity 0. */
  def mksort(sym: Symbol): TyCo = mkrawtyco(sym, 0)

  /** The function type from argtypes to restype; argtypes must not be empty. */
  def mkfuntype(argtypes: List[Type], restype: Type): Type =
    if (argtypes.isEmpty) throw Typeerror(List("mkfuntype called with an empty list of argument types"))
    else mktyap(GlobalSig.FunTyCo, argtypes :+ restype)

  /** The tuple type of the types; a single type stays as it is. */
  def mktupty(types: List[Type]): Type = types match {
    case Nil => throw Typeerror(List("mktupty called with an empty list of types"))
    case List(ty) => ty
    case _ => mktyap(mkrawtyco(GlobalSig.tuptycosym, types.length), types)
  }
}
